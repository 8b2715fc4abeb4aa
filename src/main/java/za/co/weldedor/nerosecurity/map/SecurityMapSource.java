package za.co.weldedor.nerosecurity.map;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.access.AccessSources;
import za.co.weldedor.nerosecurity.access.AdminCheck;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.field.FieldShape;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The live NeroSecurity state the map polls on demand for
 * {@link SecurityMapLayers}: the server, the installation store, the access
 * resolver and the force-field footprints. The map only reads; every
 * accessor degrades to empty rather than fabricating data.
 */
public interface SecurityMapSource {

    /** The resolver the map trims with: every access source, no admin check. */
    AccessResolver NO_OPERATOR = new AccessResolver(AccessSources::all, AdminCheck.NONE,
            NeroSecurityConfig::isLockdownEnabled);

    /** The live server, or {@code null}. */
    @Nullable
    MinecraftServer server();

    /** The installation store the installations layer enumerates, or {@code null}. */
    @Nullable
    SecurityInstallations installations();

    /**
     * The access resolver the layers trim with; see
     * {@link SecurityMapAccess#visible}.
     */
    AccessResolver resolver();

    /**
     * The top-down footprint of the enabled force field at an emitter, as
     * inclusive block bounds, or empty when no loaded, valid and enabled
     * emitter stands there.
     */
    Optional<Footprint> field(ResourceKey<Level> dimension, DevicePos emitter);

    /** The source bound to {@code server}, or {@code null} when there is no server. */
    @Nullable
    static SecurityMapSource of(@Nullable MinecraftServer server) {
        // The map layers treat a null source as nothing to draw.
        if (server == null) {
            return null;
        }
        return new SecurityMapSource() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public SecurityInstallations installations() {
                // The store is looked up on each call rather than captured when the source is
                // created.
                return SecurityInstallations.get(server);
            }

            @Override
            public AccessResolver resolver() {
                return NO_OPERATOR;
            }

            @Override
            public Optional<Footprint> field(ResourceKey<Level> dimension, DevicePos emitter) {
                // An unknown dimension yields no footprint.
                ServerLevel level = server.getLevel(dimension);
                if (level == null) {
                    return Optional.empty();
                }
                BlockPos pos = emitter.pos();
                // Only read an already-loaded chunk; never load one for the map.
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                BlockEntity be = chunk == null ? null : chunk.getBlockEntity(pos);
                // No block entity, or a different type, at the enrolled position yields no
                // footprint.
                if (!(be instanceof ForceFieldEmitterBlockEntity field)) {
                    return Optional.empty();
                }
                // Only a valid, enabled field has a footprint.
                if (!field.settingsValid() || !field.settings().enabled()) {
                    return Optional.empty();
                }
                Direction facing = field.facing();
                // Each step component of a facing is -1, 0 or 1.
                return Optional.of(footprint(pos.getX(), pos.getZ(),
                        facing.getStepX(), facing.getStepY(), facing.getStepZ(), field.settings()));
            }
        };
    }

    /**
     * The footprint as block-aligned X/Z bounds, for an emitter at
     * ({@code ex}, {@code ez}) facing ({@code fx}, {@code fy}, {@code fz}).
     * Height is not part of the footprint.
     */
    static Footprint footprint(int ex, int ez, int fx, int fy, int fz, FieldSettings s) {
        int hw = half(s.width());
        int hh = half(s.height());
        // Non-box shapes have no depth, so they are flat along the facing axis.
        int hd = s.shape() == FieldShape.BOX ? half(s.depth()) : 0;

        // The field is centred `offset` blocks along the facing from the emitter.
        int cx = ex + fx * s.offset();
        int cz = ez + fz * s.offset();
        if (fy != 0) {
            // Vertical facing: width spans X, height spans Z.
            return new Footprint(cx - hw, cz - hh, cx + hw, cz + hh);
        }
        // Horizontal: the width spans the axis perpendicular to the facing, the
        // depth (boxes only) the axis along it. Summing both axes' terms covers
        // every cardinal without branching.
        int spanX = Math.abs(fz) * hw + Math.abs(fx) * hd;
        int spanZ = Math.abs(fx) * hw + Math.abs(fz) * hd;
        return new Footprint(cx - spanX, cz - spanZ, cx + spanX, cz + spanZ);
    }

    /** Half-extent of a size around its centre block, never negative. */
    private static int half(int n) {
        // Integer division truncates. 5 gives 2 and 4 gives 1, so an even size covers one block
        // less. 1, 0 and any negative size give 0.
        return Math.max(0, (n - 1) / 2);
    }

    /**
     * A north-west / south-east corner pair, inclusive.
     *
     * <p>Height is deliberately absent: the layer paints a top-down rectangle. See {@link #footprint}.
     */
    record Footprint(int minX, int minZ, int maxX, int maxZ) {
    }
}
