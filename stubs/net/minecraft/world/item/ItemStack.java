// Stand-in for Minecraft's ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * A count of one item plus the data components set on it. A stack with a count of zero or less,
 * or {@link #EMPTY}, is empty. {@link #EMPTY} itself never changes.
 */
public final class ItemStack {
    /** The item of {@link #EMPTY}; it has no id. */
    private static final Item NO_ITEM = new Item(new Item.Properties());

    public static final ItemStack EMPTY = new ItemStack(NO_ITEM, 0);

    /**
     * Saves any stack, empty ones included: an empty stack is an empty map, any other is
     * {@code {id, count, components}} where components maps each saved type's id to its value.
     * Types built without a codec are not saved.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<String, T> fields = new LinkedHashMap<>();
            if (!stack.isEmpty()) {
                Identifier id = stack.item.id();
                if (id == null) {
                    return DataResult.error(() -> "Item has no id: " + stack.item);
                }
                Map<String, T> components = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
                    DataComponentType<?> type = entry.getKey();
                    if (type.codec() == null) {
                        continue;
                    }
                    DataResult<T> key = DataComponentType.CODEC.encodeStart(ops, type);
                    Optional<String> name = key.result().flatMap(k -> ops.getStringValue(k).result());
                    if (name.isEmpty()) {
                        return DataResult.error(() -> "Cannot save component " + type + ": " + message(key));
                    }
                    DataResult<T> value = encodeValue(ops, type, entry.getValue());
                    if (value.result().isEmpty()) {
                        return DataResult.error(() -> "Cannot save component " + type + ": " + message(value));
                    }
                    components.put(name.get(), value.result().get());
                }
                fields.put("id", Identifier.CODEC.encodeStart(ops, id).getOrThrow());
                fields.put("count", ops.createInt(stack.count));
                if (!components.isEmpty()) {
                    fields.put("components", ops.createMap(components));
                }
            }
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (map.result().isEmpty()) {
                return DataResult.error(() -> "Not a stack: " + message(map));
            }
            Map<String, T> fields = map.result().get();
            if (fields.isEmpty()) {
                return DataResult.success(EMPTY);
            }
            T rawId = fields.get("id");
            Optional<Identifier> id = rawId == null ? Optional.empty() : Identifier.CODEC.parse(ops, rawId).result();
            Item item = id.map(Item::byId).orElse(null);
            if (item == null) {
                return DataResult.error(() -> "Unknown item: " + rawId);
            }
            int count = 1;
            T rawCount = fields.get("count");
            if (rawCount != null) {
                DataResult<Integer> parsed = Codec.INT.parse(ops, rawCount);
                if (parsed.result().isEmpty()) {
                    return DataResult.error(() -> "count: " + message(parsed));
                }
                count = parsed.result().get();
            }
            ItemStack stack = new ItemStack(item, count);
            T rawComponents = fields.get("components");
            if (rawComponents != null) {
                DataResult<Map<String, T>> components = ops.getMap(rawComponents);
                if (components.result().isEmpty()) {
                    return DataResult.error(() -> "components: " + message(components));
                }
                for (Map.Entry<String, T> entry : components.result().get().entrySet()) {
                    DataResult<DataComponentType<?>> type =
                            DataComponentType.CODEC.parse(ops, ops.createString(entry.getKey()));
                    if (type.result().isEmpty() || type.result().get().codec() == null) {
                        return DataResult.error(() -> "Unknown component " + entry.getKey());
                    }
                    DataResult<?> value = type.result().get().codec().parse(ops, entry.getValue());
                    if (value.result().isEmpty()) {
                        return DataResult.error(() -> entry.getKey() + ": " + message(value));
                    }
                    stack.components.put(type.result().get(), value.result().get());
                }
            }
            return DataResult.success(stack);
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    /** A stack of one {@code item}, with no components. */
    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    /** A stack of {@code count} of {@code item}, with no components. */
    public ItemStack(ItemLike item, int count) {
        this.item = Objects.requireNonNull(Objects.requireNonNull(item, "item").asItem(), "item");
        this.count = count;
    }

    /**
     * Whether two stacks are equal in every way: both empty, or the same item, count and
     * components.
     */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.count == b.count && isSameItemSameComponents(a, b);
    }

    /** Whether two stacks hold the same item with the same components, whatever their counts. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.item == b.item && a.components.equals(b.components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == NO_ITEM || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    /** Sets the count; {@link #EMPTY} ignores this. */
    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    /** Cuts the count down to {@code maxCount} when it is above it. */
    public void limitSize(int maxCount) {
        if (!isEmpty() && count > maxCount) {
            setCount(maxCount);
        }
    }

    /** The most of this stack's item one stack holds; 1 for an empty stack. */
    public int getMaxStackSize() {
        return isEmpty() ? 1 : item.maxStackSize();
    }

    /** Whether this stack holds {@code item} (an empty stack holds nothing). */
    public boolean is(Item item) {
        return !isEmpty() && this.item == item;
    }

    /** A separate stack with the same item, count and components; EMPTY for an empty stack. */
    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** The value of {@code type} on this stack, or null when it is not set. */
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /**
     * Sets {@code type} to {@code value} (null removes it) and returns the previous value.
     * {@link #EMPTY} ignores this.
     */
    @Nullable
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** Removes {@code type} from this stack and returns the value it had, or null. */
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        return (T) components.remove(type);
    }

    /**
     * Takes up to {@code amount} items off this stack into a new stack with the same item and
     * components. An empty stack, or an amount of zero or less, gives {@link #EMPTY}.
     */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, count);
        if (isEmpty() || taken <= 0) {
            return EMPTY;
        }
        ItemStack part = new ItemStack(item, taken);
        part.components.putAll(components);
        count -= taken;
        return part;
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemStack[empty]" : "ItemStack[" + count + " " + item + " " + components + "]";
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    private static String message(DataResult<?> result) {
        return result.error().map(DataResult.Error::message).orElse("empty value");
    }
}
