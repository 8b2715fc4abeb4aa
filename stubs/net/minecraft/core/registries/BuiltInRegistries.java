// Stand-in for Minecraft's BuiltInRegistries: the game registries that registration code fills.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * One id-to-value registry per kind. Values are registered once under one id and are found again
 * by id ({@link SimpleRegistry#get}) or by value ({@link SimpleRegistry#getKey}, by identity).
 * Tag membership comes from the tag data files, matched by registered id ({@link TagLoader}).
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, SimpleRegistry<?>> BY_KEY = new ConcurrentHashMap<>();

    public static final SimpleRegistry<Block> BLOCK = create("block");
    public static final SimpleRegistry<Item> ITEM = create("item");
    public static final SimpleRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create("block_entity_type");
    public static final SimpleRegistry<MenuType<?>> MENU = create("menu");
    public static final SimpleRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = create("data_component_type");
    public static final SimpleRegistry<CreativeModeTab> CREATIVE_MODE_TAB = create("creative_mode_tab");
    public static final SimpleRegistry<EntityType<?>> ENTITY_TYPE = create("entity_type");

    static {
        // The vanilla entity types the stand-in world knows, under their own ids.
        for (EntityType<?> type : List.of(EntityType.PLAYER, EntityType.VILLAGER, EntityType.IRON_GOLEM,
                EntityType.ZOMBIE, EntityType.ARROW)) {
            ENTITY_TYPE.register(type.id(), type);
        }
    }

    private BuiltInRegistries() {
    }

    /** The registry named by {@code key} (for example Registries.BLOCK), or null when there is none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> SimpleRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (SimpleRegistry<T>) BY_KEY.get(key);
    }

    private static <T> SimpleRegistry<T> create(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        SimpleRegistry<T> registry = new SimpleRegistry<>(id);
        BY_KEY.put(ResourceKey.createRegistryKey(id), registry);
        return registry;
    }

    /** Values of one kind by id, in registration order, with tags over them. */
    public static final class SimpleRegistry<T> {
        private final Identifier name;
        private final Map<Identifier, T> byId = new LinkedHashMap<>();
        private final Map<T, Identifier> byValue = new IdentityHashMap<>();

        private SimpleRegistry(Identifier name) {
            this.name = name;
        }

        /** Registers {@code value} under {@code id}; an id or a value may be registered once. */
        public synchronized <V extends T> V register(Identifier id, V value) {
            if (byId.containsKey(id)) {
                throw new IllegalStateException("Duplicate id " + id + " in registry " + name);
            }
            if (byValue.containsKey(value)) {
                throw new IllegalStateException(value + " is already registered in " + name + " as " + byValue.get(value));
            }
            byId.put(id, value);
            byValue.put(value, id);
            return value;
        }

        /** The id {@code value} is registered under, or null. */
        @Nullable
        public synchronized Identifier getKey(T value) {
            return byValue.get(value);
        }

        /** Host: the value registered under {@code id}, or null. */
        @Nullable
        public synchronized T get(Identifier id) {
            return byId.get(id);
        }

        /** Host: every registered id, in registration order (a snapshot). */
        public synchronized Set<Identifier> keySet() {
            return new LinkedHashSet<>(byId.keySet());
        }

        /** The registered entries of {@code tag}, as its data files list them (see {@link TagLoader}). */
        public synchronized Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
            List<Holder<T>> holders = new ArrayList<>();
            for (Identifier id : TagLoader.entries(tag)) {
                T value = byId.get(id);
                if (value != null) {
                    holders.add(new Reference<>(this, value));
                }
            }
            return holders;
        }

        /** {@code value} as a holder that can be asked for its tags. */
        public Reference<T> wrapAsHolder(T value) {
            return new Reference<>(this, value);
        }
    }

    /** A registered value that knows the tags it is in. */
    public static final class Reference<T> implements Holder<T> {
        private final SimpleRegistry<T> registry;
        private final T value;

        private Reference(SimpleRegistry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        /** Whether the value is an entry of {@code tag}. */
        public boolean is(TagKey<T> tag) {
            Identifier id = registry.getKey(value);
            return id != null && TagLoader.contains(tag, id);
        }
    }
}
