package za.co.weldedor.nerosecurity.client.render.door;

import za.co.weldedor.nerosecurity.client.anim.Blink;

/**
 * The door's LED state machine as a pure decision.
 *
 * <p>Precedence, highest first: a transient swipe <b>flash</b> (red), then the sealed
 * <b>lockdown</b> blink (red), then the <b>warning</b> blink (amber) while power is
 * low, else the device's level colour. With animations disabled the blinks settle to
 * their solid colour.
 */
public final class DoorLeds {

    /** "Render nothing" from a colour producer that must return an int. */
    public static final int OFF = -1;

    private DoorLeds() {
    }

    /** The status-LED colour (RGB), or {@link #OFF} in a blink's off half. */
    public static int status(int levelRgb, boolean sealed, boolean powerLow,
            boolean flashing, boolean flashOn, long gameTime, boolean animate) {
        if (flashing) {
            // Unlike the chest, with animations off a flash shows solid red regardless of flashOn.
            return animate && !flashOn ? OFF : 0xE04545;
        }
        if (sealed) {
            // In the off half of the blink this returns OFF. With animations off it holds solid
            // red.
            return animate && !Blink.lockdown(gameTime) ? OFF : 0xE04545;
        }
        if (powerLow) {
            return animate && !Blink.warning(gameTime) ? OFF : 0xE0A526;
        }
        // The mask drops alpha so the result is RGB and never equals OFF.
        return levelRgb & 0x00FFFFFF;
    }

    /** The recording blink colour, or {@link #OFF} when not recording or in the off half. */
    public static int recording(boolean recording, long gameTime, boolean animate) {
        if (!recording) {
            return OFF;
        }
        // Recording uses a brighter red than lockdown and flash, so the two can be told apart.
        return animate && !Blink.recording(gameTime) ? OFF : 0xFF2020;
    }

    /**
     * The lockdown glow; {@link #OFF} when inactive. Static while animations are
     * disabled.
     */
    public static int lockdown(boolean active, long gameTime, boolean animate) {
        if (!active) {
            return OFF;
        }
        // This uses the same blink and red as the sealed status LED, so the two stay in step.
        return animate && !Blink.lockdown(gameTime) ? OFF : 0xE04545;
    }
}
