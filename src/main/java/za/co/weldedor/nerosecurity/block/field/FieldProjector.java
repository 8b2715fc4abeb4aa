package za.co.weldedor.nerosecurity.block.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.compat.claims.ClaimsCompat;
import za.co.weldedor.nerosecurity.field.FieldGeometry;
import za.co.weldedor.nerosecurity.field.FieldState;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;

/**
 * Server-side projection placement, reconciliation and repaint — the writer of an emitter's
 * projected block set.
 */
public final class FieldProjector {
    private FieldProjector() {
    }

    /** Solid/fluid/BE blocks fields must not displace or carve through. */
    static boolean isFree(BlockState state) {
        // Air is always free.
        if (state.isAir()) return true;
        // A replaceable block counts only when it holds no fluid, has no block entity and is not a
        // field of any emitter, so one emitter never takes another's cell.
        return state.canBeReplaced()
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && !(state.getBlock() instanceof ForceFieldBlock);
    }

    /**
     * Diff the projected set against the desired grid: strip owned fields no longer wanted, forget
     * positions the emitter no longer owns, and place the missing wanted cells. Unless the emitter is
     * {@code PROJECTING} with an installation, the grid is empty and every owned field is stripped.
     * Returns whether the set changed.
     */
    public static boolean reconcile(ServerLevel level, ForceFieldEmitterBlockEntity emitter, @Nullable Installation installation) {
        // This is the emitter's live set; entries are removed and added in place.
        Set<BlockPos> projected = emitter.projectedMutable();
        // A full reconcile re-places every missing cell, so the hold set is dropped first.
        emitter.heldMutable().clear();
        // Insertion order follows the geometry, so missing cells are placed in a stable order.
        Set<BlockPos> wanted = emitter.fieldState() == FieldState.PROJECTING && installation != null
                ? new LinkedHashSet<>(FieldGeometry.positions(emitter.getBlockPos(), emitter.facing(), emitter.settings()))
                : Set.of();

        boolean changed = false;
        for (Iterator<BlockPos> it = projected.iterator(); it.hasNext(); ) {
            BlockPos p = it.next();
            boolean loaded = level.isLoaded(p);
            if (!wanted.contains(p)) {
                // No longer wanted: strip it only if it is loaded and still ours, and forget it either way.
                if (loaded && ownedBy(level, p, emitter)) level.removeBlock(p, false);
                it.remove();
                changed = true;
            } else if (loaded && !ownedBy(level, p, emitter)) {
                // The cell no longer holds our field: forget our record and leave the occupant untouched.
                it.remove();
                changed = true;
            }
            // Otherwise it stays recorded; an unloaded cell is kept as is.
        }
        // Nothing is wanted, so only the strip above applies.
        if (wanted.isEmpty()) return changed;

        // Place the wanted positions not already recorded for this emitter.
        List<BlockPos> missing = new ArrayList<>();
        // Recorded cells are skipped even when unloaded; they are not re-placed until forgotten.
        for (BlockPos p : wanted) if (!projected.contains(p)) missing.add(p);
        if (missing.isEmpty()) return changed;

        // place is evaluated first so it runs even when changed is already true.
        return place(level, emitter, installation, missing) || changed;
    }

    /**
     * Re-place the blocks withheld for occupancy — one retry that consumes the held set, so nothing
     * is re-scanned the next tick. No-op once drained.
     */
    public static boolean retryHeld(ServerLevel level, ForceFieldEmitterBlockEntity emitter, @Nullable Installation installation) {
        Set<BlockPos> held = emitter.heldMutable();
        if (held.isEmpty()) return false;
        if (emitter.fieldState() != FieldState.PROJECTING || installation == null) {
            held.clear(); // not projecting; nothing to retry
            return false;
        }
        Set<BlockPos> projected = emitter.projectedMutable();
        List<BlockPos> candidates = new ArrayList<>(held.size());
        // Cells that became projected since being held are dropped.
        for (BlockPos p : held) if (!projected.contains(p)) candidates.add(p);
        held.clear(); // consume the backlog; cells still occupied are held again by place
        return !candidates.isEmpty() && place(level, emitter, installation, candidates);
    }

    /**
     * Place field blocks at the given candidates that are in bounds, loaded, free and not
     * claim-denied. Cells touched by a living entity are added to the held set for a later retry.
     * Returns whether any block was placed.
     */
    private static boolean place(ServerLevel level, ForceFieldEmitterBlockEntity emitter, Installation installation, List<BlockPos> candidates) {
        Set<BlockPos> projected = emitter.projectedMutable();
        Set<BlockPos> held = emitter.heldMutable();
        boolean changed = false;

        // Living occupants are gathered once for the whole candidate area.
        List<AABB> occupied = occupants(level, candidates);
        Identifier dimension = level.dimension().identifier();
        // Claim checks are memoised per chunk for this pass.
        Map<Long, Boolean> claimOk = new HashMap<>();

        // Build the state once — LOCKDOWN matches the emitter's current boost — and the emitter
        // anchor a single time.
        BlockState fieldState = FieldRegistrations.FIELD_BLOCK.get().defaultBlockState()
                .setValue(ForceFieldBlock.LOCKDOWN, emitter.lockdownBoost());
        BlockPos emitterPos = emitter.getBlockPos().immutable();

        for (BlockPos p : candidates) {
            // Out-of-bounds, unloaded, blocked and claim-denied cells are skipped without being
            // held; only a later full reconcile tries them again.
            if (!level.isInWorldBounds(p) || !level.isLoaded(p)) continue;
            if (!isFree(level.getBlockState(p))) continue;

            // The arithmetic shift rounds toward negative infinity: x = -1 gives chunk -1, x = 17
            // gives chunk 1.
            int chunkX = p.getX() >> 4;
            int chunkZ = p.getZ() >> 4;
            // Parsed as (chunkX << 32) ^ (chunkZ & 0xffffffffL); the mask stops a negative Z from
            // sign-extending over X. Example: chunk (1, -1) gives 0x1FFFFFFFF.
            long chunkKey = (long) chunkX << 32 ^ chunkZ & 0xffffffffL;
            Boolean ok = claimOk.get(chunkKey);
            if (ok == null) {
                ok = mayBuild(level, dimension, chunkX, chunkZ, installation);
                claimOk.put(chunkKey, ok);
            }
            if (!ok) continue;

            // Held cells get one retry through retryHeld.
            if (touchesEntity(occupied, p)) {
                held.add(p.immutable());
                continue; // never place into someone standing on the cell; retried later
            }
            if (!level.setBlock(p, fieldState, Block.UPDATE_ALL)) continue;
            // If the placed block lacks a field block entity it is removed again, so no unanchored
            // field is left behind.
            if (level.getBlockEntity(p) instanceof ForceFieldBlockEntity field) {
                field.setEmitterPos(emitterPos);
                // Stored via immutable() so the set never keys on a mutable position.
                projected.add(p.immutable());
                changed = true;
            } else {
                level.removeBlock(p, false);
            }
        }
        return changed;
    }

    /**
     * Strip every loaded block this emitter still owns and clear its projected and held sets.
     */
    public static void collapse(ServerLevel level, ForceFieldEmitterBlockEntity emitter) {
        // The held set is drained even when nothing is projected.
        emitter.heldMutable().clear();
        Set<BlockPos> projected = emitter.projectedMutable();
        if (projected.isEmpty()) return;
        // Strip from a snapshot so the set can be cleared up front.
        List<BlockPos> owned = new ArrayList<>(projected);
        // Every record is forgotten, but only loaded cells this emitter still owns are stripped.
        projected.clear();
        for (BlockPos p : owned) {
            if (!level.isLoaded(p) || !ownedBy(level, p, emitter)) continue;
            level.removeBlock(p, false);
        }
    }

    /**
     * Write the given lockdown flag onto every loaded block this emitter still owns, using a
     * client-only update.
     */
    public static void repaint(ServerLevel level, ForceFieldEmitterBlockEntity emitter, boolean lockdown) {
        BlockPos emitterPos = emitter.getBlockPos().immutable();
        for (BlockPos p : emitter.projectedMutable()) {
            if (!level.isLoaded(p) || !ownedBy(level, p, emitter)) continue;
            BlockState state = level.getBlockState(p);
            // Cells already showing the wanted flag are not rewritten.
            if (state.getValue(ForceFieldBlock.LOCKDOWN) != lockdown) {
                // UPDATE_CLIENTS only re-syncs clients and sends no neighbour updates.
                level.setBlock(p, state.setValue(ForceFieldBlock.LOCKDOWN, lockdown), Block.UPDATE_CLIENTS);
                // Re-stamp the anchor if the block entity no longer points at this emitter.
                if (level.getBlockEntity(p) instanceof ForceFieldBlockEntity newField && !emitterPos.equals(newField.emitterPos())) {
                    newField.setEmitterPos(emitterPos);
                }
            }
        }
    }

    /**
     * The emitter that owns the field at {@code fieldPos}, if it is loaded, not removed and still
     * projects that position.
     */
    @Nullable
    public static ForceFieldEmitterBlockEntity emitterFor(ServerLevel level, BlockPos fieldPos) {
        if (!(level.getBlockEntity(fieldPos) instanceof ForceFieldBlockEntity field)) return null;
        BlockPos emitterPos = field.emitterPos();
        if (emitterPos == null) return null; // unowned
        // Loaded is checked before looking at the emitter's block entity.
        if (!level.isLoaded(emitterPos)) return null;
        if (!(level.getBlockEntity(emitterPos) instanceof ForceFieldEmitterBlockEntity emitter)
                || emitter.isRemoved() || !emitter.projects(fieldPos)) return null;
        return emitter;
    }

    /** Whether {@code p} currently holds the field that this {@code emitter} projected. */
    static boolean ownedBy(ServerLevel level, BlockPos p, ForceFieldEmitterBlockEntity emitter) {
        // All three must hold: a field block, a field block entity and an anchor equal to this
        // emitter's position.
        return level.getBlockState(p).getBlock() instanceof ForceFieldBlock
                && level.getBlockEntity(p) instanceof ForceFieldBlockEntity field
                && emitter.getBlockPos().equals(field.emitterPos());
    }

    // --- internals -----------------------------------------------------------------------------

    private static boolean mayBuild(ServerLevel level, Identifier dimension, int chunkX, int chunkZ, Installation installation) {
        // LinkageError is caught as well, so a claims integration that fails to link denies the
        // cell instead of propagating.
        try {
            return ClaimsCompat.mayBuild(level.getServer(), dimension, chunkX, chunkZ, installation.owners());
        } catch (RuntimeException | LinkageError e) {
            // A failing claim check skips the position.
            NeroSecurityCommon.LOGGER.debug(
                    "[NeroSecurity] claim check failed ({}); field position skipped",
                    e.getClass().getName());
            return false;
        }
    }

    private static List<AABB> occupants(ServerLevel level, List<BlockPos> positions) {
        // Assumes positions is non-empty; otherwise the box would span the integer extremes.
        int minX = Integer.MAX_VALUE; int minY = Integer.MAX_VALUE; int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE; int maxY = Integer.MIN_VALUE; int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : positions) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
        }
        // +1 to cover the last block on every axis, plus a pad so entities just outside the cells are found.
        AABB bounds = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0).inflate(0.5);
        // No entity is excluded from the search.
        List<Entity> found = level.getEntities((Entity) null, bounds, FieldProjector::isLivingOccupant);
        List<AABB> boxes = new ArrayList<>(found.size());
        for (Entity e : found) boxes.add(e.getBoundingBox());
        return boxes;
    }

    private static boolean isLivingOccupant(Entity candidate) {
        // Spectators and non-living entities never hold a cell.
        return candidate instanceof LivingEntity && !candidate.isSpectator();
    }

    private static boolean touchesEntity(List<AABB> occupied, BlockPos p) {
        if (occupied.isEmpty()) return false;
        // A box that only shares a face with the cell, such as feet resting on its top, does not
        // count as intersecting.
        AABB cell = new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + 1.0, p.getY() + 1.0, p.getZ() + 1.0);
        for (AABB box : occupied) if (box.intersects(cell)) return true;
        return false;
    }
}
