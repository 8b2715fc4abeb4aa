package za.co.weldedor.nerosecurity.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.KeycardSource;

/**
 * Per-device access rules.
 *
 * <ul>
 *   <li>{@code minLevel} - the lowest access level that passes the check;</li>
 *   <li>{@code keycardOnly} - when {@code true} only the keycard source grants.</li>
 * </ul>
 */
public record DeviceAccessSettings(AccessLevel minLevel, boolean keycardOnly) {

	/** Defaults: {@code Member} access, no source restriction. */
	public static final DeviceAccessSettings DEFAULT =
			new DeviceAccessSettings(AccessLevel.MEMBER, false);

	/**
	 * These NBT keys differ from the codec's "min_level" and "keycard_only" names. Renaming either
	 * set stops previously saved data from being read.
	 */
	public static final String KEY_MIN_LEVEL = "MinLevel";
	public static final String KEY_KEYCARD_ONLY = "KeycardOnly";

	public static final Codec<DeviceAccessSettings> CODEC = RecordCodecBuilder.create(inst -> inst
			.group(
					AccessLevel.CODEC.optionalFieldOf("min_level", AccessLevel.MEMBER)
							.forGetter(DeviceAccessSettings::minLevel),
					Codec.BOOL.optionalFieldOf("keycard_only", false)
							.forGetter(DeviceAccessSettings::keycardOnly))
			.apply(inst, DeviceAccessSettings::new));

	/**
	 * Encodes min level, then keycard-only. Both ends read in this order.
	 */
	public static final StreamCodec<ByteBuf, DeviceAccessSettings> STREAM_CODEC = StreamCodec.composite(
			AccessLevel.STREAM_CODEC, DeviceAccessSettings::minLevel,
			ByteBufCodecs.BOOL, DeviceAccessSettings::keycardOnly,
			DeviceAccessSettings::new);

	/**
	 * A null min level becomes MEMBER, so no instance ever holds null. withMinLevel(null) and
	 * decoded nulls both end up as MEMBER.
	 */
	public DeviceAccessSettings {
		if (minLevel == null) {
			minLevel = AccessLevel.MEMBER;
		}
	}

	/**
	 * The sources allowed to grant access: only the keycard when {@code keycardOnly},
	 * otherwise {@code null} (no restriction).
	 */
	public @Nullable Set<Identifier> grantingSources() {
		// Callers must treat null as "any source grants", which is different from an empty set.
		return keycardOnly ? Set.of(KeycardSource.ID) : null;
	}

	public DeviceAccessSettings withMinLevel(AccessLevel level) {
		return new DeviceAccessSettings(level, keycardOnly);
	}

	public DeviceAccessSettings withKeycardOnly(boolean value) {
		return new DeviceAccessSettings(minLevel, value);
	}

	public void save(ValueOutput out) {
		out.putString(KEY_MIN_LEVEL, minLevel.jsonName());
		out.putBoolean(KEY_KEYCARD_ONLY, keycardOnly);
	}

	/** Loads settings; a missing or unknown min level falls back to {@link #DEFAULT}. */
	public static DeviceAccessSettings load(ValueInput in) {
		Optional<AccessLevel> level = AccessLevel.byName(in.getStringOr(KEY_MIN_LEVEL, ""));
		if (level.isEmpty()) {
			// An unreadable level also drops a saved KeycardOnly=true, because the whole record
			// falls back to DEFAULT.
			return DEFAULT;
		}
		return new DeviceAccessSettings(level.get(), in.getBooleanOr(KEY_KEYCARD_ONLY, false));
	}
}
