package za.co.weldedor.nerosecurity.lockdown;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;

/**
 * Publishes installation lockdown transitions as threshold crossings through
 * {@code nerolandcore}'s {@link ThresholdEvents}.
 *
 * <h2>The crossing model</h2>
 *
 * <p>Lockdown is binary, so each installation is a metric {@code
 * inst:<uuid>} walking between {@code 0} and {@code 1}:
 * <ul>
 *   <li>entering lockdown is a RISING crossing;</li>
 *   <li>leaving it (exit, admin unlock or auto-release) is a FALLING
 *       crossing.</li>
 * </ul>
 *
 * <p>A failed publish is logged and swallowed; lockdown itself never
 * depends on this channel.
 */
public final class LockdownChannel {

        /** Channel id the lockdown crossings are published on. */
        public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("nerosecurity", "lockdown");

        /**
         * Set once by init and never cleared; the synchronized init keeps two concurrent calls
         * from subscribing twice.
         */
        private static SecurityEventBus.Subscription subscription;

        private LockdownChannel() {}

        /**
         * Subscribe the channel to the event bus. Idempotent. Config gating
         * happens per event in {@link #listener}.
         */
        public static synchronized void init() {
                if (subscription == null) {
                        subscription = SecurityEventBus.subscribe(listener(
                                        NeroSecurityConfig::isLockdownChannelEnabled,
                                        NeroSecurityConfig::isLockdownEnabled));
                }
        }

        /**
         * Build the bus listener from config suppliers; a crossing is
         * published only while both are enabled.
         */
        public static SecurityEventBus.Listener listener(BooleanSupplier channelEnabled,
                        BooleanSupplier lockdownEnabled) {
                return event -> {
                        Optional<ThresholdEvents.ThresholdCrossing> crossing = crossingFor(event);
                        // The crossing is worked out before either switch is read, so config is
                        // only consulted for lockdown transitions. Both switches are read per
                        // event, so toggling either takes effect without resubscribing.
                        if (crossing.isEmpty() || !channelEnabled.getAsBoolean()
                                        || !lockdownEnabled.getAsBoolean()) {
                                return;
                        }
                        try {
                                // LinkageError is caught alongside RuntimeException, so a
                                // ThresholdEvents that fails to link is logged here and never
                                // reaches the bus.
                                ThresholdEvents.fire("nerosecurity", crossing.get());
                        } catch (RuntimeException | LinkageError e) {
                                // Only the exception class name is logged, with no message or
                                // stack trace.
                                NeroSecurityCommon.LOGGER.warn(
                                                "[NeroSecurity] lockdown channel publish failed ({}).",
                                                e.getClass().getName());
                        }
                };
        }

        /**
         * The crossing a security event maps to, or empty if it is not a
         * lockdown transition.
         */
        public static Optional<ThresholdEvents.ThresholdCrossing> crossingFor(SecurityEvent event) {
                // A boxed Boolean lets null mean "not a lockdown transition", separate from true
                // for rising and false for falling.
                Boolean rising = switch (event.type()) {
                        case LOCKDOWN_ENTERED -> true;
                        case LOCKDOWN_EXITED, ADMIN_UNLOCK, LOCKDOWN_AUTO_RELEASED -> false;
                        default -> {
                                yield null;
                        }
                };
                if (rising == null) {
                        return Optional.empty();
                }
                // The metric key is "inst:" plus the installation id. Entry carries value 1 and
                // release carries value 0, both against the fixed 1.
                return Optional.of(new ThresholdEvents.ThresholdCrossing(CHANNEL, "inst:" + event.installationId(),
                                rising ? 1L : 0L, 1L, rising));
        }
}
