/*
 * Plays an accept or deny sound at a device when the feedback hook reports a result, and tracks
 * timed flashes for denials. init makes onFeedback the hook's listener; each denial records an
 * expiry tick per block position in a shared concurrent map, which flashing and flashOn read,
 * flashOn also gated by the deny blink.
 */
package za.co.weldedor.nerosecurity.client.feedback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;

import za.co.weldedor.nerosecurity.client.anim.Blink;
import za.co.weldedor.nerosecurity.feedback.ClientFeedbackHook;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;

public final class ClientDeviceFeedback {

    public static final int FLASH_TICKS = 10;
    private static final int PURGE_THRESHOLD = 64;
    /**
     * Keyed by BlockPos.asLong; values are the absolute game tick at which the flash ends.
     */
    private static final Map<Long, Long> FLASH_UNTIL = new ConcurrentHashMap<>();

    private ClientDeviceFeedback() {}

    public static void init() {
        ClientFeedbackHook.setListener(ClientDeviceFeedback::onFeedback);
    }

    static void onFeedback(BlockPos device, boolean denied) {
        if (device == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a loaded client level there is nowhere to play the sound or read game time, so
        // the event is dropped.
        if (level == null) {
            return;
        }

        SecuritySounds cue = denied ? SecuritySounds.DENY : SecuritySounds.ACCEPT;
        level.playLocalSound(device, cue.event(), SoundSource.BLOCKS, cue.volume(), cue.pitch(), false);

        if (denied) {
            flash(device, level.getGameTime(), FLASH_TICKS);
        }
    }

    public static void flash(BlockPos device, long now, int ticks) {
        if (device == null || ticks <= 0) {
            return;
        }
        // Expired entries are swept only once the map exceeds 64, bounding growth without scanning
        // on every flash.
        if (FLASH_UNTIL.size() > PURGE_THRESHOLD) {
            FLASH_UNTIL.values().removeIf(until -> until <= now);
        }
        // Max keeps the later expiry, so a shorter new flash never cuts an existing one: stored
        // 120, now 105 with 10 ticks gives 115, and 120 stays.
        FLASH_UNTIL.merge(device.asLong(), now + ticks, Math::max);
    }

    public static boolean flashing(BlockPos device, long now) {
        if (device == null || FLASH_UNTIL.isEmpty()) {
            return false;
        }
        Long until = FLASH_UNTIL.get(device.asLong());
        // Expiry is exclusive: a flash started at tick 100 for 10 ticks is active on ticks 100
        // through 109.
        return until != null && now < until;
    }

    public static boolean flashOn(BlockPos device, long now, float partialTick) {
        return flashing(device, now) && Blink.deny(now, partialTick);
    }

    public static void clear() {
        FLASH_UNTIL.clear();
    }
}
