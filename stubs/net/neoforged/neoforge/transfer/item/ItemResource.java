// Stand-in for NeoForge's ItemResource: an item together with its data components, without a count.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

/** Two resources are equal when they hold the same item with the same components. */
public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    /** One of the item with its components; never changed, only copied. */
    private final ItemStack template;

    private ItemResource(ItemStack template) {
        this.template = template;
    }

    /** The resource of {@code stack}'s item and components; {@link #EMPTY} for an empty stack. */
    public static ItemResource of(ItemStack stack) {
        if (stack.isEmpty()) {
            return EMPTY;
        }
        ItemStack template = stack.copy();
        template.setCount(1);
        return new ItemResource(template);
    }

    public boolean isEmpty() {
        return template.isEmpty();
    }

    /** Whether {@code stack} holds this resource's item with exactly its components. */
    public boolean matches(ItemStack stack) {
        return ItemStack.isSameItemSameComponents(template, stack);
    }

    /** A new stack of {@code count} of this resource; empty for {@link #EMPTY} or a count below 1. */
    public ItemStack toStack(int count) {
        if (isEmpty() || count < 1) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = template.copy();
        stack.setCount(count);
        return stack;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ItemResource resource && matches(resource.template);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : template.getItem().hashCode();
    }
}
