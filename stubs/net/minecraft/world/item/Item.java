// Stand-in for Minecraft's Item: only the members this mod calls.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of item. Items are compared by identity; an item built from properties carrying an id
 * can be found again by that id, which is how saved stacks name their item.
 */
public class Item {
    private static final Map<Identifier, Item> BY_ID = new ConcurrentHashMap<>();

    @Nullable
    private final Identifier id;

    public Item(Properties properties) {
        this.id = properties.id == null ? null : properties.id.identifier();
        if (id != null) {
            BY_ID.put(id, this);
        }
    }

    /** Adds lines to this stack's tooltip. The base item adds none. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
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

        /** The registry key the item is registered under. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
