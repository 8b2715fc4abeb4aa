package za.co.weldedor.nerosecurity.alarm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.block.DeviceIds;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.block.alarm.AlarmRules;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.lockdown.LockdownHooks;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Routes installation events to the alarms protecting an installation.
 *
 * <p>A subscriber on the {@link SecurityEventBus}. {@link #onEvent} may run on
 * whatever thread published, so it only offers the event to the coalescer and
 * queues the resulting firing; it samples no world state.
 *
 * <h2>Which thread sounds an alarm</h2>
 *
 * The server tick drains the queue and fires the alarms. The coalescer hands
 * out a window's leading event at once, so it is heard on the next tick;
 * follow-up firings for windows that ran out are collected every
 * {@link #DRAIN_INTERVAL_TICKS} ticks.
 *
 * <p>Alarm placements are read from the installation's device index, not by
 * scanning the world: only a recorded, loaded alarm block is fired.
 */
public final class AlarmDispatcher {

    /** Ticks between collections of windows that have run out. */
    public static final int DRAIN_INTERVAL_TICKS = 20;

    /**
     * Firings queued between ticks, so bursty publishers cannot grow this
     * without bound.
     */
    static final int MAX_PENDING = AlarmCoalescer.DEFAULT_MAX_WINDOWS;

    /**
     * Set by the first init() call so the subscriptions below are registered once.
     */
    private static final AtomicBoolean INITIALISED = new AtomicBoolean();

    /** The window length is read from the config per call. */
    private static final za.co.weldedor.nerosecurity.alarm.AlarmCoalescer COALESCER =
            new za.co.weldedor.nerosecurity.alarm.AlarmCoalescer(
                    () -> NeroSecurityConfig.alarmCoalesceSeconds() * 1000L,
                    MAX_PENDING);

    /**
     * Coalesced firings awaiting the next tick, as published from any thread.
     *
     * <p>Bounded: this is the buffer off-thread publishers write into, so a
     * burst with no server ticking to clear it must not grow it without limit.
     */
    private static final Deque<za.co.weldedor.nerosecurity.alarm.AlarmCoalescer.Emit> PENDING =
            new ArrayDeque<>();

    private AlarmDispatcher() {}

    /**
     * Wires the alarm into the event bus, the server tick and the lockdown
     * hooks. Idempotent.
     */
    public static void init() {
        // compareAndSet lets only one of several concurrent callers pass.
        if (!INITIALISED.compareAndSet(false, true)) {
            return;
        }
        SecurityEventBus.subscribe(AlarmDispatcher::onEvent);
        ServerHooks.onTick(AlarmDispatcher::tick);
        ServerHooks.onStopping(server -> reset());
        // REARM is assigned during class initialisation, before any call to init() can run, so it
        // is never null here.
        LockdownHooks.register(REARM);
    }

    /** Re-arms every alarm of an installation when the lockdown hook reports it active. */
    private static final za.co.weldedor.nerosecurity.lockdown.LockdownHooks.LockdownHook REARM =
            (server, installation, active) -> {
                // When a lockdown ends, the alarms are left as they are.
                if (active) {
                    armAll(server, installation);
                }
            };

    /** Whether this event type could wake an alarm at all, as decided by {@link AlarmRules}. */
    public static boolean feeds(SecurityEventType type) {
        return AlarmRules.isSubscribable(type);
    }

    /**
     * Offers an event to the coalescer and queues any firing it hands back.
     * Everything else is deferred to the tick (see the class doc).
     */
    static void onEvent(SecurityEvent event) {
        // Unsubscribable types are filtered before the coalescer, so they never open or extend a
        // window.
        if (event == null || !feeds(event.type())) {
            return;
        }
        // Wall-clock milliseconds, matching the window length the coalescer computes from the
        // config.
        AlarmFiring leading = COALESCER.offer(
                event.installationId(), event.type(), event.severity(),
                System.currentTimeMillis());
        if (leading != null) {
            // ArrayDeque is not thread-safe; every access to PENDING holds its monitor.
            synchronized (PENDING) {
                if (PENDING.size() < MAX_PENDING) {
                    PENDING.add(new za.co.weldedor.nerosecurity.alarm.AlarmCoalescer.Emit(
                            event.installationId(), leading));
                }
                // Else the firing is dropped silently, so a burst cannot flood
                // the log either.
            }
        }
    }

    private static void tick(MinecraftServer server) {
        List<za.co.weldedor.nerosecurity.alarm.AlarmCoalescer.Emit> due;
        synchronized (PENDING) {
            // Copy and clear under the lock, then dispatch outside it, so publishers on other
            // threads are not blocked during world work.
            due = PENDING.isEmpty() ? new ArrayList<>() : new ArrayList<>(PENDING);
            PENDING.clear();
        }
        // Close windows that have simply run out, with the wall clock the
        // coalescer uses rather than the tick counter.
        if (server.getTickCount() % DRAIN_INTERVAL_TICKS == 0) {
            // Every 20 ticks, about a second at the normal tick rate, so a follow-up can arrive up
            // to that much after its window ends.
            due.addAll(COALESCER.drain(System.currentTimeMillis()));
        }
        if (due.isEmpty()) {
            return;
        }
        // Resolve dimensions once for the whole batch: dispatching per firing
        // would walk server.getAllLevels() for every one of them.
        Map<Identifier, ServerLevel> levels = levels(server);
        // Entries run in queue order: leading firings first, then drained follow-ups.
        for (var entry : due) {
            try {
                dispatch(server, levels, entry.installationId(), entry.firing());
            } catch (RuntimeException | LinkageError e) {
                // One failed firing must not starve the rest of the queue.
                NeroSecurityCommon.LOGGER.warn(
                        "[NeroSecurity] alarm firing for {} failed ({}); other firings still ran.",
                        entry.firing().type(), e.getClass().getName());
            }
        }
    }

    private static Map<Identifier, ServerLevel> levels(MinecraftServer server) {
        Map<Identifier, ServerLevel> out = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            // Keyed by dimension identifier to match DevicePos.dimension() in loadedAlarms.
            out.put(level.dimension().identifier(), level);
        }
        return out;
    }

    /** An alarm that is loaded and recorded in the installation being fired for. */
    private record Loaded(ServerLevel level, AlarmBlockEntity alarm) {}

    private static void dispatch(MinecraftServer server,
            Map<Identifier, ServerLevel> levels,
            UUID installationId,
            AlarmFiring firing) {
        // An installation removed since the event was queued makes the firing a no-op.
        Installation installation = SecurityInstallations.get(server)
                .byId(installationId).orElse(null);
        if (installation == null) {
            return;
        }
        long now = System.currentTimeMillis();

        // Decide first, before anything is published: ALARM_TRIGGERED means "an
        // alarm fired", and a firing that triggered nothing must not claim that
        // it did.
        List<Loaded> armed = new ArrayList<>();
        // wouldFire only decides; nothing is fired until ALARM_TRIGGERED has been published.
        for (Loaded loaded : loadedAlarms(levels, installation)) {
            if (loaded.alarm().wouldFire(installation, firing, now)) {
                armed.add(loaded);
            }
        }
        if (armed.isEmpty()) {
            return;
        }

        // No actor or position is attached to this event.
        SecurityEventBus.publish(SecurityEvent.of(
                SecurityEventType.ALARM_TRIGGERED, installation.id(), null, null, now));

        boolean chat = false;
        for (Loaded a : armed) {
            try {
                // The non-short-circuit |= calls fire() on every armed alarm, even after one has
                // already asked for chat.
                chat |= a.alarm().fire(a.level(), installation, firing, now);
            } catch (RuntimeException | LinkageError e) {
                // One failing alarm must not stop the others.
                NeroSecurityCommon.LOGGER.warn(
                        "[NeroSecurity] an alarm failed to respond to {} ({}); others still ran.",
                        firing.type(), e.getClass().getName());
            }
        }
        // Chat only when at least one alarm asked for it.
        if (chat) {
            za.co.weldedor.nerosecurity.alarm.AlarmChat.send(server, installation, firing);
        }
    }

    /**
     * Every loaded alarm recorded in this installation's device index, with the
     * walk bounded by the configured device limit.
     */
    private static List<Loaded> loadedAlarms(
            Map<Identifier, ServerLevel> levels,
            Installation installation) {
        List<Loaded> out = new ArrayList<>();
        // The budget counts every device entry, alarms or not. With a limit of 64 and 100 devices,
        // only the first 64 entries in iteration order are checked.
        int budget = Math.max(1, NeroSecurityConfig.maxDevicesPerInstallation());
        int visited = 0;
        for (Map.Entry<DevicePos, Identifier> device : installation.devices().entrySet()) {
            if (++visited > budget) {
                break; // bound the world access independent of a corrupt save
            }
            if (!DeviceIds.ALARM.equals(device.getValue())) {
                continue;
            }
            DevicePos at = device.getKey();
            ServerLevel level = levels.get(at.dimension());
            // Checked before getBlockEntity so the lookup never loads a chunk.
            if (level == null || !level.isLoaded(at.pos())) {
                continue; // unloaded is not reachable, and never read from disk
            }
            // A removed block entity can still be returned for a moment, so it is excluded.
            if (level.getBlockEntity(at.pos()) instanceof AlarmBlockEntity alarm
                    && !alarm.isRemoved()) {
                out.add(new Loaded(level, alarm));
            }
        }
        return out;
    }

    /**
     * Clears an installation's alarm silence and re-arms every loaded alarm
     * protecting it.
     */
    public static void armAll(MinecraftServer server, Installation installation) {
        if (server == null || installation == null) {
            return;
        }
        SecurityInstallations store = SecurityInstallations.get(server);
        // 0 clears the stored silence.
        store.setAlarmSilencedUntil(installation.id(), 0L);
        // Re-read the installation we just mutated rather than trusting the
        // snapshot the caller holds: the update may have copied it.
        Installation current = store.byId(installation.id()).orElse(installation);
        for (Loaded loaded : loadedAlarms(levels(server), current)) {
            loaded.alarm().rearm();
        }
    }

    /**
     * Silences every alarm belonging to an installation until {@code until}.
     *
     * <p>The silence is written to the installation itself, not only to the
     * blocks found just now: an alarm placed, or loaded, a moment later must
     * stay quiet too.
     *
     * @return alarms present and loaded right now that were silenced
     */
    public static int silenceAll(@Nullable MinecraftServer server, SecurityInstallations store,
                                 Installation installation, long until) {
        if (store == null || installation == null) {
            return 0;
        }
        // If the store did not record the silence, no block is touched and 0 is returned.
        if (!store.setAlarmSilencedUntil(installation.id(), until)) {
            return 0;
        }
        // With no server the stored silence still takes effect, but no loaded block is counted.
        if (server == null) {
            return 0;
        }
        // The update can copy, so read back rather than trust the snapshot.
        Installation current = store.byId(installation.id()).orElse(installation);
        int silenced = 0;
        for (Loaded loaded : loadedAlarms(levels(server), current)) {
            // Every loaded alarm counts, including those that were already silenced.
            loaded.alarm().silenceUntil(until);
            silenced++;
        }
        return silenced;
    }

    /** Drops any open windows and queued firings, on server stop. */
    static void reset() {
        // Both open windows and queued firings are dropped, so nothing from before the stop fires
        // after a restart.
        COALESCER.clear();
        synchronized (PENDING) {
            PENDING.clear();
        }
    }
}
