// Stand-in for Minecraft's ServerExplosion: an explosion run on a server level (blocks hit, entities hurt).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An explosion of a given radius. A simple model: the blast loses one unit of power per block
 * travelled, plus {@code (resistance + 0.3) * 0.3} for each block it passes through. A block is hit
 * (its {@code onExplosionHit} runs; by default it is removed) when the power left on reaching it
 * beats its own share. Entities within twice the radius take damage falling off with distance.
 */
public final class ServerExplosion implements Explosion {
    private static final DamageType EXPLOSION = new DamageType("explosion", 0.1F);

    private final ServerLevel level;
    private final @Nullable Entity source;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> hitBlocks = new ArrayList<>();
    private final List<Entity> hurtEntities = new ArrayList<>();

    public ServerExplosion(ServerLevel level, @Nullable Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public @Nullable Entity getDirectSourceEntity() {
        return source;
    }

    /** The blocks this explosion hit, in the order they were hit. */
    public List<BlockPos> hitBlocks() {
        return List.copyOf(hitBlocks);
    }

    /** The entities this explosion hurt. */
    public List<Entity> hurtEntities() {
        return List.copyOf(hurtEntities);
    }

    /** Runs the explosion: decides every hit block first, then hits them, then hurts entities. */
    public void explode() {
        List<BlockPos> toHit = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        BlockPos middle = new BlockPos((int) Math.floor(center.x), (int) Math.floor(center.y), (int) Math.floor(center.z));
        // Only the positions that hold blocks within the cube, in the order of a sweep of it (x, y, z).
        List<BlockPos> held = new ArrayList<>();
        for (LevelChunk chunk : level.chunks()) {
            for (BlockPos pos : chunk.getBlockStates().keySet()) {
                if (Math.abs(pos.getX() - middle.getX()) <= reach && Math.abs(pos.getY() - middle.getY()) <= reach
                        && Math.abs(pos.getZ() - middle.getZ()) <= reach) {
                    held.add(pos);
                }
            }
        }
        held.sort(Comparator.comparingInt(BlockPos::getX).thenComparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ));
        for (BlockPos pos : held) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && reaches(pos, state)) {
                toHit.add(pos);
            }
        }
        for (BlockPos pos : toHit) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                hitBlocks.add(pos);
                state.onExplosionHit(level, pos, this, (stack, at) -> { });
            }
        }
        double entityReach = radius * 2.0;
        AABB box = new AABB(center.x - entityReach, center.y - entityReach, center.z - entityReach,
                center.x + entityReach, center.y + entityReach, center.z + entityReach);
        DamageSource damage = new DamageSource(() -> EXPLOSION, source);
        for (Entity entity : level.getEntities(source, box, Entity::isAlive)) {
            double distance = Math.sqrt(entity.position().distanceToSqr(center));
            double impact = 1.0 - distance / entityReach;
            if (impact > 0.0 && entity.hurtServer(level, damage, (float) (1.0 + 7.0 * radius * impact))) {
                hurtEntities.add(entity);
            }
        }
    }

    /** Whether the blast, after the blocks between, still has the power to hit {@code pos}. */
    private boolean reaches(BlockPos pos, BlockState state) {
        Vec3 target = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        double distance = Math.sqrt(target.distanceToSqr(center));
        double power = radius - distance;
        Set<BlockPos> between = new LinkedHashSet<>();
        int steps = (int) Math.ceil(distance / 0.3);
        for (int i = 0; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos at = new BlockPos((int) Math.floor(center.x + (target.x - center.x) * t),
                    (int) Math.floor(center.y + (target.y - center.y) * t),
                    (int) Math.floor(center.z + (target.z - center.z) * t));
            if (!at.equals(pos)) {
                between.add(at);
            }
        }
        for (BlockPos at : between) {
            BlockState passed = level.getBlockState(at);
            if (!passed.isAir()) {
                power -= share(at, passed);
            }
        }
        return power > share(pos, state);
    }

    private double share(BlockPos pos, BlockState state) {
        return (state.getBlock().getExplosionResistance(state, level, pos, this) + 0.3) * 0.3;
    }
}
