package za.co.weldedor.nerosecurity.sound;

import org.jetbrains.annotations.Nullable;

/**
 * A pure, engine-free view of the alarm cadence: for a given tick it answers whether the alarm
 * sounds, and if so, which tone.
 */
public final class AlarmTones {

    /** Ticks between successive tones. */
    public static final int PERIOD_TICKS = 15;

    private AlarmTones() {
    }

    /**
     * The tone that sounds on {@code elapsedTicks}, or {@code null} when nothing sounds on that
     * tick. A negative position is never an alarm tick.
     */
    @Nullable
    public static SecuritySounds toneAt(int elapsedTicks) {
        // Only multiples of 15 sound. The sign check is needed because -15 % 15 is 0. For example,
        // tick 30 is beat 2 and plays tone A, and tick 45 is beat 3 and plays tone B.
        if (elapsedTicks < 0 || elapsedTicks % PERIOD_TICKS != 0) {
            return null;
        }
        // Alternate the two tones beat by beat: even beats play tone A, odd beats tone B.
        return ((elapsedTicks / PERIOD_TICKS) % 2 == 0)
                ? SecuritySounds.ALARM_TONE_A
                : SecuritySounds.ALARM_TONE_B;
    }
}
