// Stand-in for Minecraft's NbtOps: the DynamicOps for NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createInt(int value) {
        return new IntTag(value);
    }

    @Override
    public Tag createLong(long value) {
        return new LongTag(value);
    }

    /** NBT has no booleans: a byte, 1 or 0. */
    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    /** The tag matching the number's width; floats are kept as doubles and a number of unknown kind
     * becomes an int, long or double tag. */
    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Byte b) {
            return new ByteTag(b);
        }
        // Shorts become int tags here, and floats below become double tags; Minecraft's NbtOps
        // writes short and float tags for them.
        if (value instanceof Short || value instanceof Integer) {
            return new IntTag(value.intValue());
        }
        if (value instanceof Long l) {
            return new LongTag(l);
        }
        if (value instanceof Float || value instanceof Double) {
            return new DoubleTag(value.doubleValue());
        }
        // e.g. a JSON number: keep it whole if it is one.
        try {
            long whole = new BigDecimal(value.toString()).longValueExact();
            return whole == (int) whole ? new IntTag((int) whole) : new LongTag(whole);
        } catch (ArithmeticException | NumberFormatException e) {
            return new DoubleTag(value.doubleValue());
        }
    }

    @Override
    public Tag createList(List<Tag> elements) {
        return new ListTag(elements);
    }

    @Override
    public Tag createMap(Map<String, Tag> fields) {
        CompoundTag compound = new CompoundTag();
        fields.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag string) {
            return DataResult.success(string.value());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof ByteTag b) {
            return DataResult.success(b.value());
        }
        if (input instanceof IntTag i) {
            return DataResult.success(i.value());
        }
        if (input instanceof LongTag l) {
            return DataResult.success(l.value());
        }
        if (input instanceof DoubleTag d) {
            return DataResult.success(d.value());
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    /** Any number reads as a boolean: non-zero is true. */
    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        DataResult<Number> number = getNumberValue(input);
        if (number.error().isPresent()) {
            return DataResult.error(() -> "Not a boolean: " + input);
        }
        // Tests the double value, so 256 or 0.5 read as true; the DynamicOps default that
        // Minecraft's NbtOps inherits tests byteValue() instead, so both read as false there.
        return DataResult.success(number.getOrThrow().doubleValue() != 0);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.elements());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag compound) {
            return DataResult.success(new LinkedHashMap<>(compound.entries()));
        }
        return DataResult.error(() -> "Not a compound: " + input);
    }
}
