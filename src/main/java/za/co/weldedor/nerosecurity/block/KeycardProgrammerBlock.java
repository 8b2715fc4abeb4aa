package za.co.weldedor.nerosecurity.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.block.entity.KeycardProgrammerBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloadHandlers;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/**
 * The keycard programmer. Using a linked programmer opens its menu for players who may view the
 * installation; an unlinked one only says so.
 */
public class KeycardProgrammerBlock extends BaseEntityBlock implements SecurityDevice {

    public static final MapCodec<KeycardProgrammerBlock> CODEC = BlockCodecs.simple(KeycardProgrammerBlock::new);

    public KeycardProgrammerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<KeycardProgrammerBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KeycardProgrammerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The linking tool links and unlinks through its own use.
        if (stack.is(NeroSecurityItems.LINKING_TOOL.get())) {
            return InteractionResult.PASS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)
                || !(serverLevel.getBlockEntity(pos) instanceof KeycardProgrammerBlockEntity programmer)) {
            return InteractionResult.SUCCESS;
        }
        DevicePos at = DevicePos.of(serverLevel, pos);
        Installation installation = SecurityInstallations.get(serverLevel.getServer()).atDevice(at).orElse(null);
        if (installation == null) {
            VersionCompat.overlay(serverPlayer, Component.translatable("programmer.nerosecurity.unlinked"));
            return InteractionResult.SUCCESS;
        }
        AccessDecision decision = ProgrammerPayloadHandlers.resolveView(serverPlayer, installation, at);
        if (!decision.allowed()) {
            VersionCompat.overlay(serverPlayer, decision.message());
            SecurityDevice.denyFeedback(serverPlayer, pos);
            return InteractionResult.SUCCESS;
        }
        // The snapshot goes out before the menu opens; the screen shows nothing useful without it.
        ProgrammerPayloadHandlers.sendSnapshot(serverPlayer, programmer, installation, decision, null);
        MenuOpener.open(serverPlayer, programmer);
        return InteractionResult.SUCCESS;
    }
}
