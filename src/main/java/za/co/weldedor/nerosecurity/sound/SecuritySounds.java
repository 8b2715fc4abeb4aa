package za.co.weldedor.nerosecurity.sound;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * The sounds wired onto the mod's actions, one constant per event, each a vanilla sound event with
 * its own volume and pitch.
 */
public enum SecuritySounds {

    // -- door ------------------------------------------------------------------------------
    DOOR_OPEN(() -> SoundEvents.IRON_DOOR_OPEN, 0.8F, 1.15F),
    DOOR_CLOSE(() -> SoundEvents.IRON_DOOR_CLOSE, 0.8F, 1.15F),
    /** The door coming to rest at the end of its stroke. */
    DOOR_SETTLE(() -> SoundEvents.IRON_TRAPDOOR_CLOSE, 0.35F, 0.7F),

    // -- blast door ------------------------------------------------------------------------
    /** Pitched down so the heavy panel sounds heavy. */
    BLAST_OPEN(() -> SoundEvents.PISTON_EXTEND, 1.0F, 0.55F),
    BLAST_CLOSE(() -> SoundEvents.PISTON_CONTRACT, 1.0F, 0.55F),
    /** The whole panel coming to rest. */
    BLAST_SETTLE(() -> SoundEvents.ANVIL_LAND, 0.3F, 1.6F),

    // -- clamps ----------------------------------------------------------------------------
    CLAMP(() -> SoundEvents.ANVIL_LAND, 0.4F, 1.4F),
    UNCLAMP(() -> SoundEvents.IRON_TRAPDOOR_OPEN, 0.4F, 0.8F),

    // -- credential feedback ---------------------------------------------------------------
    DENY(() -> SoundEvents.DISPENSER_FAIL, 0.7F, 0.6F),
    /**
     * The note block sounds need value() because they are held as registry holders, not plain
     * sound events.
     */
    ACCEPT(() -> SoundEvents.NOTE_BLOCK_BIT.value(), 0.4F, 1.8F),

    // -- the lockdown latch ----------------------------------------------------------------
    LOCKDOWN_ON(() -> SoundEvents.BEACON_POWER_SELECT, 1.0F, 0.5F),
    LOCKDOWN_OFF(() -> SoundEvents.BEACON_DEACTIVATE, 1.0F, 1.2F),

    // -- alarm: two tones, alternated while the alarm sounds -------------------------------
    ALARM_TONE_A(() -> SoundEvents.BELL_BLOCK, 2.0F, 0.5F),
    /**
     * This uses the same bell event as tone A, so only the pitch tells the two alternating beats
     * apart.
     */
    ALARM_TONE_B(() -> SoundEvents.BELL_BLOCK, 2.0F, 0.7F),

    // -- misc ------------------------------------------------------------------------------
    LASER_TRIP(() -> SoundEvents.ARROW_HIT_PLAYER, 0.9F, 0.5F),
    CARD_WRITE(() -> SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, 1.5F),
    CARD_WIPE(() -> SoundEvents.NOTE_BLOCK_BASS.value(), 0.6F, 0.8F),
    CHEST_OPEN(() -> SoundEvents.IRON_TRAPDOOR_OPEN, 0.6F, 1.3F),
    CHEST_CLOSE(() -> SoundEvents.IRON_TRAPDOOR_CLOSE, 0.6F, 1.3F),
    /** The force field's standing hum. */
    FIELD_HUM(() -> SoundEvents.BEACON_AMBIENT, 0.25F, 1.4F),
    FIELD_COLLAPSE(() -> SoundEvents.GLASS_BREAK, 1.0F, 0.6F),
    FIELD_RESTORE(() -> SoundEvents.BEACON_ACTIVATE, 0.8F, 1.3F),
    LINK(() -> SoundEvents.NOTE_BLOCK_BIT.value(), 0.6F, 1.6F);

    /**
     * The supplier runs on each call to event(), not when the enum constants are built.
     */
    private final Supplier<SoundEvent> event;
    private final float volume;
    private final float pitch;

    /**
     * Volume and pitch go to playSound unchanged, so the figures above are the final values heard.
     */
    SecuritySounds(Supplier<SoundEvent> event, float volume, float pitch) {
        this.event = event;
        this.volume = volume;
        this.pitch = pitch;
    }

    public SoundEvent event() {
        return event.get();
    }

    public float volume() {
        return volume;
    }

    public float pitch() {
        return pitch;
    }

    /** Whether this sound is played on the client rather than broadcast by the server. */
    public boolean clientOnly() {
        // play() does not consult this flag, so keeping these three off the server broadcast is up
        // to the caller.
        return this == DENY || this == ACCEPT || this == FIELD_HUM;
    }

    /**
     * Plays this sound at the block, server-side.
     *
     * <p>A non-server level or a missing position is a no-op, and any failure while playing is
     * swallowed rather than propagated to the caller.
     */
    public void play(Level level, BlockPos pos) {
        // A client level returns here, so this method only ever starts sounds from the server.
        if (!(level instanceof ServerLevel server) || pos == null) {
            return;
        }
        try {
            // A null player excludes nobody, so everyone in range hears it, including whoever
            // triggered it.
            server.playSound(null, pos, event(), SoundSource.BLOCKS, volume, pitch);
        } catch (RuntimeException | LinkageError ignored) {
            // Cosmetic: never propagate a sound failure to the caller.
        }
    }
}
