// Stand-in for Minecraft's SavedDataType: how one kind of saved data is named, created and encoded.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/**
 * One kind of saved data: its id (which also names its file, {@code data/<namespace>/<path>.json}),
 * a constructor for a fresh empty store, and the codec that writes and reads it.
 */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
