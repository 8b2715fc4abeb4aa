// Stand-in for Fabric API's ItemVariant: an item together with its data components, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Two variants are equal when they hold the same item with the same components. */
public final class ItemVariant {
    private static final ItemVariant BLANK = new ItemVariant(ItemStack.EMPTY);

    /** One of the item with the components; never changed, only copied. */
    private final ItemStack template;

    private ItemVariant(ItemStack template) {
        this.template = template;
    }

    /** The variant of {@code stack}'s item and components; blank for an empty stack. */
    public static ItemVariant of(ItemStack stack) {
        if (stack.isEmpty()) {
            return BLANK;
        }
        ItemStack template = stack.copy();
        template.setCount(1);
        return new ItemVariant(template);
    }

    public boolean isBlank() {
        return template.isEmpty();
    }

    public Item getItem() {
        return template.getItem();
    }

    /** Whether {@code stack} holds this variant's item with exactly its components. */
    public boolean matches(ItemStack stack) {
        return ItemStack.isSameItemSameComponents(template, stack);
    }

    /** A new stack of {@code count} of this variant; empty for the blank variant or a count below 1. */
    public ItemStack toStack(int count) {
        if (isBlank() || count < 1) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = template.copy();
        stack.setCount(count);
        return stack;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ItemVariant variant && matches(variant.template);
    }

    @Override
    public int hashCode() {
        return isBlank() ? 0 : getItem().hashCode();
    }

    @Override
    public String toString() {
        return isBlank() ? "ItemVariant[blank]" : "ItemVariant[" + template + "]";
    }
}
