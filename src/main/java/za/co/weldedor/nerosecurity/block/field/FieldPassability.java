package za.co.weldedor.nerosecurity.block.field;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-authoritative passability query: asks the emitter at a position whether it lets an
 * actor through. The generation counter lets callers cache a resolved field and re-verify only
 * when it changed.
 */
public final class FieldPassability {
    /** Bumped to invalidate cached field resolutions. */
    public static volatile long GENERATION;

    private FieldPassability() {
    }

    /** Invalidates cached field resolutions. */
    public static void bump() {
        // Callers compare against the value they remembered; only a change matters, not its size.
        GENERATION++;
    }

    /**
     * Does the field emitted by {@code emitterPos} pass {@code actor}?
     * Missing arguments, a non-emitter block entity, or any failure → false:
     * the gate fails closed.
     */
    public static boolean isPassable(ServerLevel level, BlockPos emitterPos, UUID actor) {
        // Any null argument denies passage.
        if (level == null || emitterPos == null || actor == null) return false;
        try {
            // No block entity, or one that is not an Emitter, fails the instanceof and denies
            // passage.
            return level.getBlockEntity(emitterPos) instanceof Emitter emitter && emitter.isPassableFor(level, actor);
        } catch (RuntimeException ignored) {
            return false; // gate must fail closed
        }
    }

    /** Narrow view of the emitter this subsystem needs. */
    public interface Emitter {
        boolean isPassableFor(ServerLevel level, UUID actor);
    }
}
