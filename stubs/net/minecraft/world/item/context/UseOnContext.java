// Stand-in for Minecraft's UseOnContext: only the members this mod calls, plus the constructor the host uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A use of a held item on a block: who used what, with which hand, on which face of which block. */
public class UseOnContext {
    private final Level level;
    @Nullable
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemInHand;
    private final BlockPos clickedPos;
    private final Direction clickedFace;

    /** {@code player} (null when no player used it) used {@code itemInHand} on {@code clickedFace} of {@code clickedPos}. */
    public UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack itemInHand,
            BlockPos clickedPos, Direction clickedFace) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemInHand = itemInHand;
        this.clickedPos = clickedPos.immutable();
        this.clickedFace = clickedFace;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** The stack being used (the live stack in the hand, not a copy). */
    public ItemStack getItemInHand() {
        return itemInHand;
    }

    /** The block that was clicked. */
    public BlockPos getClickedPos() {
        return clickedPos;
    }

    /** The face of the clicked block that was clicked. */
    public Direction getClickedFace() {
        return clickedFace;
    }

    /**
     * The horizontal direction the user faces: the main horizontal direction from the user to
     * the clicked block's centre, or NORTH with no user (or a user standing right above it).
     */
    public Direction getHorizontalDirection() {
        if (player == null) {
            return Direction.NORTH;
        }
        double dx = clickedPos.getX() + 0.5 - player.position().x;
        double dz = clickedPos.getZ() + 0.5 - player.position().z;
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        if (dz == 0) {
            return Direction.NORTH;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
