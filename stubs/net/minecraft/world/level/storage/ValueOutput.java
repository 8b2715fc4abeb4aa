// Stand-in for Minecraft's ValueOutput: the named-value view a block entity saves into, backed by a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes named values into a {@link CompoundTag}; the tag is written in place, not copied. */
public final class ValueOutput {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValueOutput.class);

    private final CompoundTag tag;

    /** A view writing into {@code tag}. */
    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public void putString(String key, String value) {
        tag.put(key, NbtOps.INSTANCE.createString(value));
    }

    public void putInt(String key, int value) {
        tag.put(key, NbtOps.INSTANCE.createInt(value));
    }

    public void putLong(String key, long value) {
        tag.put(key, NbtOps.INSTANCE.createLong(value));
    }

    public void putDouble(String key, double value) {
        tag.put(key, NbtOps.INSTANCE.createNumeric(value));
    }

    public void putBoolean(String key, boolean value) {
        tag.put(key, NbtOps.INSTANCE.createBoolean(value));
    }

    /**
     * Stores {@code value} under {@code key}, encoded by {@code codec}. A value the codec cannot
     * encode is logged and left out, so the rest of the save still goes through.
     */
    public <T> void store(String key, Codec<T> codec, T value) {
        var encoded = codec.encodeStart(NbtOps.INSTANCE, value).result();
        if (encoded.isPresent()) {
            tag.put(key, encoded.get());
        } else {
            LOGGER.error("Could not save value under '{}': the codec refused {}", key, value);
        }
    }

    /** A fresh nested section under {@code key}, replacing whatever was there. */
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new ValueOutput(child);
    }
}
