/*
 * Maps game time to on/off blink states: a pattern is on while the tick's position in its period
 * is below its on count, so recording is on 15 of every 20 ticks, warning 5 of 10 and lockdown 3
 * of 5.
 */
package za.co.weldedor.nerosecurity.client.anim;

public final class Blink {
    public static final int RECORDING_PERIOD = 20, RECORDING_ON = 15;
    public static final int WARNING_PERIOD = 10, WARNING_ON = 5;
    public static final int LOCKDOWN_PERIOD = 5, LOCKDOWN_ON = 3;
    public static final float DENY_PERIOD = 2.5f;

    private Blink() {}

    public static boolean recording(long gameTime) {
        return Math.floorMod(gameTime, RECORDING_PERIOD) < RECORDING_ON;
    }

    public static boolean warning(long gameTime) {
        return Math.floorMod(gameTime, WARNING_PERIOD) < WARNING_ON;
    }

    public static boolean lockdown(long gameTime) {
        return Math.floorMod(gameTime, LOCKDOWN_PERIOD) < LOCKDOWN_ON;
    }

    public static boolean deny(long gameTime, float partialTick) {
        double time = (double) gameTime + partialTick;
        // Floor-based remainder over a fractional 2.5-tick period that includes the partial tick;
        // time 3.7 gives 1.2, under the 1.25 half period, so the deny blink is on.
        double inPeriod = time - Math.floor(time / DENY_PERIOD) * DENY_PERIOD;
        return inPeriod < DENY_PERIOD / 2f;
    }
}
