// Stand-in for Minecraft's Container: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A fixed number of item slots that a menu or block can read and write. */
public interface Container {
    /** How far, squared, from a block's centre a player may stand and still use it (8 blocks). */
    double MAX_USE_DISTANCE_SQR = 64.0;
    /** The most items one slot holds unless the container says otherwise. */
    int DEFAULT_MAX_STACK_SIZE = 64;

    int getContainerSize();

    boolean isEmpty();

    /** The stack in {@code slot}; never null. */
    ItemStack getItem(int slot);

    /** Takes up to {@code count} items out of {@code slot} and returns them. */
    ItemStack removeItem(int slot, int count);

    /** Takes the whole stack out of {@code slot} without signalling a change. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    /** The most items one slot of this container holds; 64 unless the container says otherwise. */
    default int getMaxStackSize() {
        return DEFAULT_MAX_STACK_SIZE;
    }

    /** The most of {@code stack} one slot holds: the container's limit or the item's, whichever is lower. */
    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Whether {@code stack} may be placed into {@code slot}; any stack may unless the container says otherwise. */
    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    /** Signals that the contents changed. */
    void setChanged();

    boolean stillValid(Player player);

    /** Empties every slot. */
    void clearContent();

    /** Told when {@code user} opens a menu over this container. Does nothing by default. */
    default void startOpen(ContainerUser user) {
    }

    /** Told when {@code user} closes a menu over this container. Does nothing by default. */
    default void stopOpen(ContainerUser user) {
    }

    /**
     * Whether {@code player} may keep using the container of {@code blockEntity}: the block entity
     * is not removed, is still the one at its position in its level, and the player stands
     * within 8 blocks of the block's centre.
     */
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) {
        if (blockEntity.isRemoved() || blockEntity.getLevel() == null) {
            return false;
        }
        BlockPos pos = blockEntity.getBlockPos();
        if (blockEntity.getLevel().getBlockEntity(pos) != blockEntity) {
            return false;
        }
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= MAX_USE_DISTANCE_SQR;
    }
}
