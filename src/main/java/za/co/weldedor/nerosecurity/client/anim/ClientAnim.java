/*
 * Computes a 0 to 1 animation progress by extrapolating from the last synced tick count in the
 * sign of the direction, over the client ticks elapsed since that sync. The short overload reads
 * the config flag, and with animations off the synced count is used without extrapolation.
 */
package za.co.weldedor.nerosecurity.client.anim;

import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

public final class ClientAnim {
    private ClientAnim() {}

    public static float progress(int syncedTicks, int direction, long syncedGameTime,
            long clientGameTime, float partialTick, int duration) {
        return progress(syncedTicks, direction, syncedGameTime, clientGameTime,
                partialTick, duration, animationsEnabled());
    }

    public static float progress(int syncedTicks, int direction, long syncedGameTime,
            long clientGameTime, float partialTick, int duration, boolean animationsEnabled) {
        if (duration <= 0) {
            // With no duration the result snaps to an end: 1 when direction is positive, or zero
            // with ticks already counted, otherwise 0.
            return direction >= 0 && syncedTicks > 0 ? 1f : (direction > 0 ? 1f : 0f);
        }
        if (!animationsEnabled) {
            return Easing.clamp01((float) syncedTicks / duration);
        }

        // Extrapolate from the last synced state, capped to keep the value bounded.
        int dir = Integer.signum(direction);
        // Elapsed client time clamps to 0 and 1,000,000, so a client clock behind the sync never
        // moves backwards; synced 4, direction +1, elapsed 2.5, duration 10 gives 0.65.
        double render = Math.max(0d, Math.min((double) (clientGameTime - syncedGameTime) + partialTick, 1_000_000d));
        double projected = (syncedTicks + dir * render) / duration;
        return (float) Easing.clamp01(projected);
    }

    public static boolean animationsEnabled() {
        try {
            return NeroSecurityConfig.renderAnimationsEnabled();
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }
}
