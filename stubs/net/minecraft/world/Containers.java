// Stand-in for Minecraft's Containers: only the members this mod calls, plus the drop log the host prints.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Drops the contents of containers into the world. The stand-in world has no item entities, so
 * a dropped stack is recorded in a drop log (dimension, position, stack) that the host reads
 * with {@link #takeDrops}. Dropping moves the items out: the dropped stacks are left empty.
 */
public final class Containers {
    /** One stack dropped at a block position of a dimension. */
    public record Drop(ResourceKey<Level> dimension, BlockPos pos, ItemStack stack) {
    }

    private static final List<Drop> DROPS = new ArrayList<>();

    private Containers() {
    }

    /** Drops every stack of {@code container} at {@code pos}. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            drop(level, pos, container.getItem(slot));
        }
    }

    /** Drops every stack of {@code items} at {@code pos}. */
    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> items) {
        for (ItemStack stack : items) {
            drop(level, pos, stack);
        }
    }

    /** Every drop since the last call, oldest first; the log is emptied. */
    public static synchronized List<Drop> takeDrops() {
        List<Drop> taken = List.copyOf(DROPS);
        DROPS.clear();
        return taken;
    }

    private static synchronized void drop(Level level, BlockPos pos, ItemStack stack) {
        if (!stack.isEmpty()) {
            DROPS.add(new Drop(level.dimension(), pos.immutable(), stack.split(stack.getCount())));
        }
    }
}
