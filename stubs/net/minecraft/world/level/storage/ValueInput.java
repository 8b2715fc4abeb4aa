// Stand-in for Minecraft's ValueInput: the named-value view a block entity loads from, backed by a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Reads named values from a {@link CompoundTag}. Every getter takes a fallback, returned when the
 * key is missing or holds a value of the wrong kind.
 */
public final class ValueInput {
    private final CompoundTag tag;

    /** A view reading from {@code tag}. */
    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public String getStringOr(String key, String fallback) {
        Tag value = tag.get(key);
        return value == null ? fallback : NbtOps.INSTANCE.getStringValue(value).result().orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return number(key).map(Number::intValue).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return number(key).map(Number::longValue).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return number(key).map(Number::floatValue).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return number(key).map(Number::doubleValue).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        Tag value = tag.get(key);
        return value == null ? fallback : NbtOps.INSTANCE.getBooleanValue(value).result().orElse(fallback);
    }

    /** The value under {@code key} decoded by {@code codec}; empty when missing or undecodable. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        return value == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, value).result();
    }

    /** The nested section under {@code key}; an empty section when there is none. */
    public ValueInput childOrEmpty(String key) {
        return new ValueInput(tag.get(key) instanceof CompoundTag child ? child : new CompoundTag());
    }

    private Optional<Number> number(String key) {
        Tag value = tag.get(key);
        return value == null ? Optional.empty() : NbtOps.INSTANCE.getNumberValue(value).result();
    }
}
