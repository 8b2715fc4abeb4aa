package za.co.weldedor.nerosecurity.menu.monitor;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.audit.AnonymousEvent;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.LockdownSource;
import za.co.weldedor.nerosecurity.menu.SnapshotMessages;

/**
 * Point-in-time, server-authored view of one installation for a security monitor screen.
 *
 * <p>It carries <b>no actor identity</b>: the event list is the {@link AnonymousEvent}
 * projection, never raw audit rows, and there is no field for a last-lockdown actor.
 *
 * <p>Device rows are capped at {@link #MAX_DEVICES} and events at {@link #MAX_EVENTS}, both on
 * construction and on decode.
 *
 * @param pos                  the monitor block the screen is addressed at
 * @param installationName     the installation's display name (capped to 32 chars)
 * @param lockdown             whether the installation is currently in active lockdown
 * @param source               what raised lockdown; {@link LockdownSource#MANUAL} when none is given
 * @param lockdownSinceSeconds seconds since lockdown was raised, 0 when not locked down
 * @param autoReleaseInSeconds seconds until an alarm lockdown auto-releases, rounded up; 0 when
 *                             no countdown applies
 * @param camerasDisabled      whether cameras are turned off by config
 * @param auditDisabled        whether the audit log (and so the event feed) is turned off by config
 * @param devices              bounded, server-authored device status rows
 * @param events               newest-first anonymous actor-free event rows
 * @param ok                   whether the request succeeded
 * @param message              the refusal, {@code null} when {@code ok}
 */
public record MonitorSnapshot(
	BlockPos pos,
	String installationName,
	boolean lockdown,
	LockdownSource source,
	int lockdownSinceSeconds,
	int autoReleaseInSeconds,
	boolean camerasDisabled,
	boolean auditDisabled,
	List<DeviceRow> devices,
	List<AnonymousEvent> events,
	boolean ok,
	@Nullable Component message
) implements CustomPacketPayload {

	/** Maximum device rows carried by one snapshot. */
	public static final int MAX_DEVICES = 256;
	/** Maximum event rows; {@code count} rejects counts above this so a corrupt packet can't allocate unboundedly. */
	public static final int MAX_EVENTS = 50;
	/**
	 * Wire bound on the name string. It is well above the 32-char cap the constructor applies, so
	 * any name that passed construction fits, and read uses the same bound.
	 */
	private static final int NAME_MAX_BYTES = 128;

	public static final CustomPacketPayload.Type<MonitorSnapshot> TYPE =
		new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("nerosecurity", "monitor_snapshot"));

	public static final StreamCodec<RegistryFriendlyByteBuf, MonitorSnapshot> STREAM_CODEC =
		StreamCodec.of(MonitorSnapshot::write, MonitorSnapshot::read);

	/**
	 * Runs for decoded packets too, since read ends in this constructor, so the clamping and
	 * defaults hold on both sides. A null pos, device list or event list throws here.
	 */
	public MonitorSnapshot {
		pos = pos.immutable();
		installationName = installationName == null ? "" : installationName;
		if (installationName.length() > Installation.NAME_MAX) installationName = installationName.substring(0, Installation.NAME_MAX);
		source = source == null ? LockdownSource.MANUAL : source;
		lockdownSinceSeconds = Math.max(0, lockdownSinceSeconds);
		autoReleaseInSeconds = Math.max(0, autoReleaseInSeconds);
		// Keeps the first rows in list order. List.copyOf makes the stored list unmodifiable and
		// independent of the caller's list, and it rejects null rows.
		devices = List.copyOf(devices.size() > MAX_DEVICES ? devices.subList(0, MAX_DEVICES) : devices);
		events = List.copyOf(events.size() > MAX_EVENTS ? events.subList(0, MAX_EVENTS) : events);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Wire coder. Enums are written as ordinals and each list is preceded by its count. */
	private static void write(RegistryFriendlyByteBuf buf, MonitorSnapshot v) {
		buf.writeBlockPos(v.pos);
		buf.writeUtf(v.installationName, NAME_MAX_BYTES);
		buf.writeBoolean(v.lockdown);
		// Ordinals go on the wire, so reordering or inserting LockdownSource, DeviceKind or
		// DeviceState constants changes what both sides read.
		buf.writeVarInt(v.source.ordinal());
		buf.writeVarInt(v.lockdownSinceSeconds);
		buf.writeVarInt(v.autoReleaseInSeconds);
		buf.writeBoolean(v.camerasDisabled);
		buf.writeBoolean(v.auditDisabled);
		// Field order here must match read exactly; each list count comes right before its rows.
		buf.writeVarInt(v.devices.size());
		for (DeviceRow row : v.devices) {
			buf.writeBlockPos(row.pos());
			buf.writeVarInt(row.kind().ordinal());
			buf.writeVarInt(row.state().ordinal());
		}
		buf.writeVarInt(v.events.size());
		for (AnonymousEvent e : v.events) {
			AnonymousEvent.STREAM_CODEC.encode(buf, e);
		}
		// The ok flag and message go last, matching readOk then readMessage in read.
		SnapshotMessages.write(buf, v.ok, v.message);
	}

	private static MonitorSnapshot read(RegistryFriendlyByteBuf buf) {
		BlockPos pos = buf.readBlockPos();
		String name = buf.readUtf(NAME_MAX_BYTES);
		boolean lockdown = buf.readBoolean();
		LockdownSource source = byOrdinal(LockdownSource.values(), buf.readVarInt());
		int since = buf.readVarInt();
		int release = buf.readVarInt();
		boolean camerasDisabled = buf.readBoolean();
		boolean auditDisabled = buf.readBoolean();
		// The count is checked before the ArrayList is sized, so a corrupt count can't force a
		// large allocation.
		int deviceCount = count(buf, MAX_DEVICES);
		List<DeviceRow> devices = new ArrayList<>(deviceCount);
		for (int i = 0; i < deviceCount; i++) {
			devices.add(new DeviceRow(
				buf.readBlockPos(),
				byOrdinal(DeviceKind.values(), buf.readVarInt()),
				byOrdinal(DeviceState.values(), buf.readVarInt())
			));
		}
		int eventCount = count(buf, MAX_EVENTS);
		List<AnonymousEvent> events = new ArrayList<>(eventCount);
		for (int i = 0; i < eventCount; i++) {
			events.add(AnonymousEvent.STREAM_CODEC.decode(buf));
		}
		boolean ok = SnapshotMessages.readOk(buf);
		Component m = SnapshotMessages.readMessage(buf);
		// Going through the constructor re-applies the name cap, non-negative times and the MANUAL
		// default to received data.
		return new MonitorSnapshot(pos, name, lockdown, source, since, release,
			camerasDisabled, auditDisabled, devices, events, ok, m);
	}

	private static int count(FriendlyByteBuf buf, int max) {
		int n = buf.readVarInt();
		// A negative varint is refused as well as an oversized one.
		if (n < 0 || n > max) {
			throw new DecoderException("monitor snapshot list too long");
		}
		return n;
	}

	/**
	 * Ordinal lookup wrapped into range instead of indexing {@code values()} directly: an
	 * out-of-range ordinal decodes to a (wrong) member rather than throwing on a bounds-checked
	 * read. {@code floorMod} guards a corrupt negative the same way.
	 */
	private static <E extends Enum<E>> E byOrdinal(E[] values, int ordinal) {
		// For example, with the four DeviceState values, ordinal 5 decodes to UNPOWERED and -1
		// decodes to UNLOADED.
		return values[Math.floorMod(ordinal, values.length)];
	}

	/** Kind of a monitored device, derived from its block id. */
	public enum DeviceKind { CAMERA, LASER }

	/** Operational state of a device row, plus an explicit unloaded state. */
	public enum DeviceState {
		ARMED,
		UNPOWERED,
		/** A powered laser node that is not armed. */
		UNPAIRED,
		UNLOADED;

		/** {@code monitor.nerosecurity.device.<state>} — one copy, every row renderer. */
		public String translationKey() {
			// Locale.ROOT keeps the lowercasing the same on every default locale. Renaming a
			// constant changes its key, e.g. UNPAIRED gives monitor.nerosecurity.device.unpaired.
			return "monitor.nerosecurity.device." + name().toLowerCase(Locale.ROOT);
		}
	}

	/** One server-observed installation device: position, kind and state only. */
	public record DeviceRow(BlockPos pos, DeviceKind kind, DeviceState state) {
		public DeviceRow {
			// Stores an immutable position so a mutable one passed in can't change the row later.
			pos = pos.immutable();
		}
	}

	@Nullable
	public Component message() {
		return message;
	}
}
