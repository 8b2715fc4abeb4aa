// Stand-in for Minecraft's SoundEvents: only the sounds this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** The vanilla sounds the mod uses, each under its own id. */
public final class SoundEvents {
    public static final SoundEvent IRON_DOOR_OPEN = register("block.iron_door.open");
    public static final SoundEvent IRON_DOOR_CLOSE = register("block.iron_door.close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = register("block.iron_trapdoor.open");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("block.iron_trapdoor.close");
    public static final SoundEvent PISTON_EXTEND = register("block.piston.extend");
    public static final SoundEvent PISTON_CONTRACT = register("block.piston.contract");
    public static final SoundEvent ANVIL_LAND = register("block.anvil.land");
    public static final SoundEvent DISPENSER_FAIL = register("block.dispenser.fail");
    public static final SoundEvent BEACON_ACTIVATE = register("block.beacon.activate");
    public static final SoundEvent BEACON_AMBIENT = register("block.beacon.ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("block.beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("block.beacon.power_select");
    public static final SoundEvent BELL_BLOCK = register("block.bell.use");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent ARROW_HIT_PLAYER = register("entity.arrow.hit_player");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = holder("block.note_block.bit");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = holder("block.note_block.pling");

    private SoundEvents() {
    }

    /**
     * Only builds the event under the minecraft namespace and registers nothing, unlike Minecraft,
     * which also adds each sound to its built-in sound registry; the holder from holder is just a
     * lambda.
     */
    private static SoundEvent register(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }

    private static Holder<SoundEvent> holder(String path) {
        SoundEvent event = register(path);
        return () -> event;
    }
}
