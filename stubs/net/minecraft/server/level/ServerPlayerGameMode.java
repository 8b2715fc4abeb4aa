// Stand-in for Minecraft's ServerPlayerGameMode: a player's right-click on a block, left-click and break, as the game runs them.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * What happens when a player uses, hits or breaks a block. The host calls these for its
 * players' actions. Breaking works as for a player who may break anything (no tools, no drops).
 */
public final class ServerPlayerGameMode {
    /** A check asked before a player breaks a block; false refuses the break. */
    @FunctionalInterface
    public interface BeforeBreak {
        boolean allow(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }

    /**
     * Checks asked, in order, before every player break; the first false refuses it. A loader's
     * block-break event adds its own check here.
     */
    public static final List<BeforeBreak> BEFORE_BREAK = new CopyOnWriteArrayList<>();

    private ServerPlayerGameMode() {
    }

    /**
     * A right-click on the block {@code hit} names, with {@code stack} in {@code hand}. Unless the
     * player sneaks with something in a hand, the block's {@code useItemOn} runs first, then (when
     * it answers TRY_WITH_EMPTY_HAND for the main hand) its {@code useWithoutItem}; when neither
     * took the action, the held item's {@code useOn} runs.
     */
    public static InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                              BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean handsEmpty = player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
        if (!player.isShiftKeyDown() || handsEmpty) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) {
                return result;
            }
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(level, player, hit);
                if (withoutItem.consumesAction()) {
                    return withoutItem;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit.getBlockPos(), hit.getDirection()));
    }

    /** A left-click on the block at {@code pos}: the block's {@code attack} runs. */
    public static void attack(ServerPlayer player, BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (!state.isAir()) {
            state.attack(level, pos, player);
        }
    }

    /**
     * The player breaks the block at {@code pos}: every {@link #BEFORE_BREAK} check must allow it
     * (a refusal re-sends the block to the client), then the block's {@code playerWillDestroy}
     * runs and the block is removed. False when there was nothing to break or the break was refused.
     */
    public static boolean destroyBlock(ServerPlayer player, BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        for (BeforeBreak check : BEFORE_BREAK) {
            if (!check.allow(level, player, pos, state, blockEntity)) {
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
                return false;
            }
        }
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.removeBlock(pos, false);
    }
}
