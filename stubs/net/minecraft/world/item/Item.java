// Stand-in for Minecraft's Item: only the members this mod calls or overrides.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of item. Items are compared by identity; an item built from properties carrying an id
 * can be found again by that id, which is how saved stacks name their item.
 */
public class Item implements ItemLike {
    /** How many of an item one stack holds when its properties do not say. */
    private static final int DEFAULT_MAX_STACK_SIZE = 64;
    private static final Map<Identifier, Item> BY_ID = new ConcurrentHashMap<>();

    @Nullable
    private final Identifier id;
    private final int maxStackSize;
    private final boolean blockDescriptionPrefix;

    public Item(Properties properties) {
        this.id = properties.id == null ? null : properties.id.identifier();
        this.maxStackSize = properties.maxStackSize;
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
        if (id != null) {
            BY_ID.put(id, this);
        }
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Adds lines to this stack's tooltip. The base item adds none. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    /** Using this item on a block. The base item does nothing and lets the next handler try. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * The translation key of the item's name: {@code item.<namespace>.<path>}, or
     * {@code block.<namespace>.<path>} when built with {@link Properties#useBlockDescriptionPrefix}.
     */
    public String getDescriptionId() {
        String name = id == null ? "unregistered" : id.getNamespace() + "." + id.getPath();
        return (blockDescriptionPrefix ? "block." : "item.") + name;
    }

    /** The most of this item one stack holds. */
    int maxStackSize() {
        return maxStackSize;
    }

    /** The id this item was built with, or null. */
    @Nullable
    Identifier id() {
        return id;
    }

    /** The item built with {@code id}, or null. */
    @Nullable
    static Item byId(Identifier id) {
        return BY_ID.get(id);
    }

    @Override
    public String toString() {
        return id != null ? id.toString() : "Item@" + Integer.toHexString(hashCode());
    }

    /** What a tooltip is being built for; the mod only passes it through to the base item. */
    public interface TooltipContext {
    }

    /** Settings an item is built from. */
    public static class Properties {
        @Nullable
        private ResourceKey<Item> id;
        private int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        private boolean blockDescriptionPrefix;

        /** The registry key the item is registered under. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** The most of this item one stack holds (at least 1). */
        public Properties stacksTo(int maxStackSize) {
            if (maxStackSize < 1) {
                throw new IllegalArgumentException("An item must stack to at least 1, got " + maxStackSize);
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Names the item like the block it places ({@code block.…} rather than {@code item.…}). */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
