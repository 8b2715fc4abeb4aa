package za.co.weldedor.nerosecurity.block.field;

import com.mojang.serialization.MapCodec;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.access.MembershipSource;
import za.co.weldedor.nerosecurity.client.ClientFieldPassability;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;

/**
 * A selectively-passable force-field cell. Players the emitter lets through meet no collision;
 * everything else meets a solid block. Hits on the cell are reported to its emitter as load.
 */
public class ForceFieldBlock extends BaseEntityBlock {

    public static final MapCodec<ForceFieldBlock> CODEC = BlockCodecs.simple(ForceFieldBlock::new);

    /** Set true while a lockdown is in effect. */
    public static final BooleanProperty LOCKDOWN = BooleanProperty.create("lockdown");

    /** Explosion resistance of a field that cannot be breached. */
    public static final float UNBREACHABLE_RESISTANCE = 3.6E06F;

    public ForceFieldBlock(BlockBehaviour.Properties props) {
        super(props);
        // LOCKDOWN is already registered by createBlockStateDefinition during the super
        // constructor, so setValue here is valid; new cells start outside lockdown.
        registerDefaultState(stateDefinition.any().setValue(LOCKDOWN, false));
    }

    @Override
    protected MapCodec<ForceFieldBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LOCKDOWN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ForceFieldBlockEntity(FieldRegistrations.FIELD_BE.get(), pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The selection outline must stay visible so a panel can be targeted and destroyed.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Players allowed through get an empty collision shape; everything else meets a full block.
        return passes(level, pos, ctx) ? Shapes.empty() : Shapes.block();
    }

    /**
     * Whether {@code ctx}'s entity is a player that may pass this cell, judged by the cell's emitter.
     *
     * <p>On the client only the local player is checked, against the client-side passability data;
     * on the server the emitter must be loaded and the authoritative verdict is used.
     */
    private static boolean passes(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Contexts without an entity, and every non-player entity (mobs, items, projectiles),
        // never pass and so always collide.
        if (!(ctx instanceof EntityCollisionContext ec) || !(ec.getEntity() instanceof Player player)) {
            return false;
        }
        try {
            if (!(level.getBlockEntity(pos) instanceof ForceFieldBlockEntity be)) {
                return false;
            }
            BlockPos emitterPos = be.emitterPos();
            Level playerLevel = player.level();
            // A cell not yet stamped by an emitter is solid for everyone.
            if (emitterPos == null || playerLevel == null) {
                return false;
            }
            if (playerLevel.isClientSide()) {
                // Only the local player's own movement uses the client data; every other player is
                // treated as solid on the client.
                return player.isLocalPlayer() && ClientFieldPassability.isPassable(playerLevel, emitterPos);
            }
            // An emitter in an unloaded chunk yields a solid cell rather than a verdict.
            return playerLevel instanceof ServerLevel server && server.isLoaded(emitterPos)
                    && FieldPassability.isPassable(server, emitterPos, player.getUUID());
        } catch (RuntimeException e) {
            // A failing lookup degrades to a solid wall.
            return false;
        }
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
        // The field is one continuous shell — drop every face shared with another force-field cell.
        return adjacent.is(this) || super.skipRendering(state, adjacent, side);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs route around the field, matching the movement barrier.
        return false;
    }

    @Override
    public float getExplosionResistance() {
        // A breachable field uses the configured blast resistance; otherwise it is effectively unbreakable.
        return NeroSecurityConfig.isForceFieldBreachable()
                ? (float) NeroSecurityConfig.fieldBlastResistance() : UNBREACHABLE_RESISTANCE;
    }

    /** Hitting a panel feeds a melee load to its emitter; a panel without an emitter is removed. */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        // Vanilla attack handling runs on both sides; emitter reporting happens only on the
        // server.
        super.attack(state, level, pos, player);
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        var emitter = FieldProjector.emitterFor(server, pos);
        if (emitter == null) {
            // A hit on an orphaned panel removes it at once instead of waiting for randomTick.
            server.removeBlock(pos, false);
            return;
        }
        // Melee loads carry no size (0) and no explosion key (0); only the attacker's UUID
        // distinguishes them.
        emitter.absorb(LoadSource.MELEE, player.getUUID(), 0D, 0);
    }

    /** Whether {@code player} may break the panel at {@code pos}. Requires owner-level device
     *  configuration access through ID membership; a refusal feeds a melee load to the emitter.
     *  Panels with no emitter or no installation break freely; missing arguments or a failing
     *  lookup refuse the break. */
    public static boolean mayBreak(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Missing arguments refuse the break rather than let it through.
        if (level == null || pos == null || player == null) {
            return false;
        }
        try {
            var emitter = FieldProjector.emitterFor(level, pos);
            if (emitter == null) {
                // Orphaned panels, and panels whose emitter has no installation, break without any
                // access check.
                return true;
            }
            Installation installation = emitter.installationNow(level);
            if (installation == null) {
                return true;
            }
            // Only ID membership is considered, and owner level is required; other membership
            // sources grant nothing here.
            boolean trusted = AccessResolver.DEFAULT.resolve(player, installation,
                    AccessAction.CONFIGURE_DEVICE, AccessLevel.OWNER,
                    emitter.devicePos(level), Set.of(MembershipSource.ID)).allowed();
            if (!trusted) {
                // A refused break attempt is reported as a melee hit attributed to the player.
                emitter.absorb(LoadSource.MELEE, player.getUUID(), 0D, 0);
            }
            return trusted;
        } catch (RuntimeException e) {
            // A failing lookup keeps the field locked.
            return false;
        }
    }

    /** Shows the refusal message for a refused break as an overlay. */
    public static void refuseBreak(ServerPlayer player) {
        VersionCompat.overlay(player, Component.translatable("field.nerosecurity.break_refused"));
    }

    /** A projectile hitting a panel feeds a projectile load to its emitter, attributed to the player
     *  who shot it, if any. */
    @Override
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        super.onProjectileHit(level, state, hit, projectile);
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        var emitter = FieldProjector.emitterFor(server, hit.getBlockPos());
        if (emitter == null) {
            return;
        }
        Entity owner = projectile.getOwner();
        // Projectiles with no owner or a non-player owner are reported with a null source.
        UUID source = owner instanceof Player thrower ? thrower.getUUID() : null;
        emitter.absorb(LoadSource.PROJECTILE, source, 0D, 0);
    }

    /** An explosion hitting a panel is absorbed by its emitter, sized by the explosion radius. */
    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
            BiConsumer<ItemStack, BlockPos> onHit) {
        // The load equals the explosion radius, e.g. a radius-4 blast feeds 4.0. Super is not
        // called, so this hook itself neither drops nor removes the panel.
        absorbExplosion(level, pos, explosion, explosion.radius());
    }

    /** Shared blast-absorb hook: feeds an explosion load of {@code impact} to the panel's emitter,
     *  keyed by the explosion's identity. A missing emitter absorbs nothing. */
    public static void absorbExplosion(ServerLevel level, BlockPos pos,
            Explosion explosion, float impact) {
        var emitter = FieldProjector.emitterFor(level, pos);
        if (emitter != null) {
            // The identity hash lets the emitter tell the panels hit by one explosion from those
            // hit by another; distinct explosions can still share a hash.
            emitter.absorb(LoadSource.EXPLOSION, null, impact, System.identityHashCode(explosion));
        }
    }

    /** Removes panels whose emitter is gone. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Cleanup runs only when a random tick reaches this cell, so orphans disappear gradually.
        if (FieldProjector.emitterFor(level, pos) == null) {
            level.removeBlock(pos, false);
        }
    }

}
