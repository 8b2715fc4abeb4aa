package za.co.weldedor.nerosecurity.data.compat;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * A read-only view over a {@link CompoundTag} plus a {@link HolderLookup.Provider}
 * (needed to parse registry-backed things like item stacks through their CODEC),
 * read by name.
 */
public final class ValueInput {
	private final CompoundTag tag;
	private final HolderLookup.Provider registries;

	private ValueInput(CompoundTag tag, HolderLookup.Provider registries) {
		// The tag is kept as given, not copied.
		this.tag = tag;
		this.registries = registries;
	}

	public static ValueInput of(CompoundTag tag, HolderLookup.Provider registries) {
		return new ValueInput(tag, registries);
	}

	/** The wrapped tag — escape hatch for fields the typed getters can't reach. */
	public CompoundTag tag() {
		return this.tag;
	}

	/** The active registry view. */
	public HolderLookup.Provider registries() {
		return this.registries;
	}

	public int getIntOr(String key, int fallback) {
		return this.tag.getIntOr(key, fallback);
	}

	public long getLongOr(String key, long fallback) {
		return this.tag.getLongOr(key, fallback);
	}

	public float getFloatOr(String key, float fallback) {
		return this.tag.getFloatOr(key, fallback);
	}

	public double getDoubleOr(String key, double fallback) {
		return this.tag.getDoubleOr(key, fallback);
	}

	public boolean getBooleanOr(String key, boolean fallback) {
		return this.tag.getBooleanOr(key, fallback);
	}

	public String getStringOr(String key, String fallback) {
		return this.tag.getStringOr(key, fallback);
	}

	/** Scoped sub-view; absent/wrong-typed sections read as an empty view. */
	public ValueInput childOrEmpty(String key) {
		// The child keeps the same registry view, so codec reads inside nested sections resolve
		// the same way.
		return new ValueInput(this.tag.getCompoundOrEmpty(key), this.registries);
	}

	/**
	 * Decode {@code key}'s raw NBT through {@code codec} bound to the registry
	 * view — empty on an absent/undecodable value.
	 */
	public <T> Optional<T> read(String key, Codec<T> codec) {
		Tag raw = this.tag.get(key);
		// A missing key returns empty without running the codec, so any default the codec defines
		// is never applied.
		if (raw == null) {
			return Optional.empty();
		}
		// The registry-aware context lets codecs resolve registry references such as items.
		// result() drops the error message, so a value that fails to decode yields empty instead
		// of throwing.
		return codec.parse(this.registries.createSerializationContext(NbtOps.INSTANCE), raw).result();
	}
}
