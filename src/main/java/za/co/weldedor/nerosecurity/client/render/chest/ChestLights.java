package za.co.weldedor.nerosecurity.client.render.chest;

import za.co.weldedor.nerosecurity.client.render.door.DoorLeds;

/**
 * Pure derivation of a secure chest's lights: the latch plate colour and the
 * face LED state.
 */
public final class ChestLights {

    private ChestLights() {
    }

    /**
     * The latch plate's tint: the device's level colour when linked, a steady
     * grey when bare, and flat red while a swipe flashes (precedence over
     * everything else).
     */
    public static int plate(boolean linked, int levelRgb, boolean flashOn) {
        // The flash is checked first, so a swipe flash turns the plate red even when the chest is
        // linked or bare.
        if (flashOn) {
            return 0xE04545;
        }
        // The mask drops any alpha byte from the level colour, so the plate is always plain RGB.
        return linked ? levelRgb & 0x00FFFFFF : 0x6A7280;
    }

    /**
     * The face LED by precedence: a swipe flash paints flat red (or nothing in the
     * flash's off half); an unlinked chest is dark; otherwise the lockdown blink
     * while locked down, else the recording blink.
     */
    public static int led(boolean linked, boolean lockdown, boolean recording,
            boolean flashing, boolean flashOn, long gameTime, boolean animate) {
        // Checked before linking, so an unlinked chest still shows a swipe flash.
        if (flashing) {
            return flashOn ? 0xE04545 : DoorLeds.OFF;
        }
        if (!linked) {
            return DoorLeds.OFF;
        }
        // Lockdown is already known to be active here, so true is passed and only the blink phase
        // decides.
        return lockdown
                ? DoorLeds.lockdown(true, gameTime, animate)
                : DoorLeds.recording(recording, gameTime, animate);
    }
}
