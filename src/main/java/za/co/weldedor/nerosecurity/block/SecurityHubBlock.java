package za.co.weldedor.nerosecurity.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.entity.SecurityHubBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.ServiceResult;
import za.co.weldedor.nerosecurity.menu.HubPayloadHandlers;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.NeroSecurityBlockEntities;

/**
 * The security hub: placing it creates an installation, using it opens the installation's
 * console, and breaking it dissolves the installation. A hub whose installation could not be
 * created stays inert.
 */
public class SecurityHubBlock extends BaseEntityBlock {

    public static final MapCodec<SecurityHubBlock> CODEC = BlockCodecs.simple(SecurityHubBlock::new);

    /** The side the console front faces; horizontal only. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    /** Set true while the installation is shown in lockdown. */
    public static final BooleanProperty LOCKDOWN = BooleanProperty.create("lockdown");

    public SecurityHubBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LOCKDOWN, false));
    }

    @Override
    protected MapCodec<SecurityHubBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LOCKDOWN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityHubBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only the server refreshes the lockdown property and the recording flag.
        return level.isClientSide() ? null : createTickerHelper(type, NeroSecurityBlockEntities.SECURITY_HUB.get(),
                (tickLevel, pos, tickState, hub) -> hub.visualTick(tickLevel, pos));
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The console front faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** A player placing the hub creates its installation; a refused creation leaves the hub inert. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel serverLevel) || !(placer instanceof ServerPlayer player)
                || !(serverLevel.getBlockEntity(pos) instanceof SecurityHubBlockEntity hub)) {
            return;
        }
        InstallationService.CreateOutcome outcome = InstallationService.createForHub(player, serverLevel, pos);
        VersionCompat.overlay(player, outcome.result().message());
        if (outcome.result().ok() && outcome.installation() != null) {
            hub.bind(outcome.installation().id());
        }
    }

    /** Opens the hub console for a player with {@link AccessAction#OPEN_HUB} access. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)
                || !(serverLevel.getBlockEntity(pos) instanceof SecurityHubBlockEntity hub)) {
            return InteractionResult.SUCCESS;
        }
        // A hub whose installation is gone, or has been orphaned from this block, is inert.
        Installation installation = boundHere(serverLevel, pos);
        if (installation == null) {
            VersionCompat.overlay(serverPlayer, Component.translatable("hub.nerosecurity.inert"));
            return InteractionResult.SUCCESS;
        }
        AccessDecision decision = AccessResolver.DEFAULT.resolve(serverPlayer, installation,
                AccessAction.OPEN_HUB, installation.hubPos());
        if (!decision.allowed()) {
            VersionCompat.overlay(serverPlayer, decision.message());
            SecurityDevice.denyFeedback(serverPlayer, pos);
            return InteractionResult.SUCCESS;
        }
        // The snapshot goes out before the menu opens, so the screen has data to show at once.
        HubPayloadHandlers.sendSnapshot(serverPlayer, installation, decision);
        MenuOpener.open(serverPlayer, hub);
        return InteractionResult.SUCCESS;
    }

    /**
     * Whether {@code player} may break the hub at {@code pos}. Inert hubs, and stale hubs whose
     * installation now has its hub elsewhere, break freely; otherwise the player needs
     * {@link AccessAction#DISSOLVE} and must sneak unless the grant is an admin's (see
     * {@link HubBreakRule}). Missing arguments or a failing lookup refuse the break.
     */
    public static boolean mayBreak(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (level == null || pos == null || player == null) {
            return false;
        }
        try {
            Installation installation = boundHere(level, pos);
            if (installation == null) {
                return true;
            }
            return HubBreakRule.mayBreak(player.isShiftKeyDown(), AccessResolver.DEFAULT.resolve(player,
                    installation, AccessAction.DISSOLVE, installation.hubPos()));
        } catch (RuntimeException | LinkageError e) {
            // A failing lookup keeps the hub standing.
            return false;
        }
    }

    /** Shows the refusal message for a refused break as an overlay. */
    public static void refuseBreak(ServerPlayer player) {
        VersionCompat.overlay(player, Component.translatable("hub.nerosecurity.break_refused"));
    }

    /**
     * A player breaking the hub dissolves its installation. Once the dissolve succeeds the block
     * entity is told so that its removal does not orphan the installation as a lost hub.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                && serverLevel.getBlockEntity(pos) instanceof SecurityHubBlockEntity hub) {
            Installation installation = boundHere(serverLevel, pos);
            if (installation != null) {
                ServiceResult result = InstallationService.dissolveByBreak(serverPlayer, installation);
                VersionCompat.overlay(serverPlayer, result.message());
                if (result.ok()) {
                    hub.markDissolving();
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * The installation of the hub at {@code pos}, or null when the hub is inert or the
     * installation's hub is no longer this block.
     */
    @Nullable
    private static Installation boundHere(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof SecurityHubBlockEntity hub)) {
            return null;
        }
        Installation installation = hub.installation(level.getServer());
        if (installation == null || !DevicePos.of(level, pos).equals(installation.hubPos())) {
            return null;
        }
        return installation;
    }
}
