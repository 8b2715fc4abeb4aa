/*
 * Stores and reads two per-stack values, a keycard and a selected hub, as registered data
 * components with codecs for saving and network sync. Each getter checks its component first and
 * falls back to an entry for the same value inside the stack's custom data, parsed with the same
 * codec. Each setter and clearer strips that custom-data entry before it touches the component, so
 * after a write the value lives only in the component.
 */
package za.co.weldedor.nerosecurity.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;
import za.co.weldedor.nerosecurity.item.SelectedHub;
import za.co.weldedor.nerosecurity.keycard.KeycardData;

public final class NeroSecurityDataComponents {

    /**
     * Keys of the fallback entries inside the custom data component.
     */
    private static final String SELECTED_HUB_TAG = "nerosecurity:selected_hub";
    private static final String KEYCARD_TAG = "nerosecurity:keycard";
    private static final RegistrationProvider<DataComponentType<?>> COMPONENTS =
            RegistrationProvider.get(Registries.DATA_COMPONENT_TYPE, "nerosecurity");
    private static final RegistryEntry<DataComponentType<SelectedHub>> SELECTED_HUB =
            COMPONENTS.register("selected_hub", key ->
                    DataComponentType.<SelectedHub>builder()
                            .persistent(SelectedHub.CODEC)
                            .networkSynchronized(SelectedHub.STREAM_CODEC)
                            .build());
    private static final RegistryEntry<DataComponentType<KeycardData>> KEYCARD =
            COMPONENTS.register("keycard", key ->
                    DataComponentType.<KeycardData>builder()
                            .persistent(KeycardData.CODEC)
                            .networkSynchronized(KeycardData.STREAM_CODEC)
                            .build());

    private NeroSecurityDataComponents() {}

    public static void init() {
    }

    @Nullable
    public static KeycardData keycard(ItemStack stack) {
        KeycardData card = stack.get(KEYCARD.get());
        // A present component wins; otherwise the custom-data entry is parsed, giving null when it
        // is missing or fails to decode.
        return card != null ? card : read(legacyTag(stack), KEYCARD_TAG, KeycardData.CODEC);
    }

    public static boolean hasKeycard(ItemStack stack) {
        if (stack.has(KEYCARD.get())) {
            return true;
        }
        CompoundTag tag = legacyTag(stack);
        // A custom-data entry counts even if it would fail to decode, so this can return true
        // while keycard() returns null.
        return tag != null && tag.contains(KEYCARD_TAG);
    }

    public static void setKeycard(ItemStack stack, KeycardData card) {
        // Stripping the old entry first means that once the component is later removed, reads
        // cannot fall back to a stale copy in custom data.
        clearLegacyTag(stack, KEYCARD_TAG);
        stack.set(KEYCARD.get(), card);
    }

    public static void clearKeycard(ItemStack stack) {
        clearLegacyTag(stack, KEYCARD_TAG);
        stack.remove(KEYCARD.get());
    }

    @Nullable
    public static SelectedHub selectedHub(ItemStack stack) {
        SelectedHub selection = stack.get(SELECTED_HUB.get());
        if (selection != null) {
            return selection;
        }
        return read(legacyTag(stack), SELECTED_HUB_TAG, SelectedHub.CODEC);
    }

    public static void setSelectedHub(ItemStack stack, SelectedHub selection) {
        clearLegacyTag(stack, SELECTED_HUB_TAG);
        stack.set(SELECTED_HUB.get(), selection);
    }

    public static void clearSelectedHub(ItemStack stack) {
        clearLegacyTag(stack, SELECTED_HUB_TAG);
        stack.remove(SELECTED_HUB.get());
    }

    @Nullable
    private static CompoundTag legacyTag(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag hands back a copy, so edits to the returned tag reach the stack only when
        // written back with set.
        return customData == null ? null : customData.copyTag();
    }

    @Nullable
    private static <T> T read(@Nullable CompoundTag tag, String key, Codec<T> codec) {
        Tag raw = tag == null ? null : tag.get(key);
        // Decode errors are dropped by result().orElse(null) instead of being thrown.
        return raw == null ? null : codec.parse(NbtOps.INSTANCE, raw).result().orElse(null);
    }

    private static void clearLegacyTag(ItemStack stack, String key) {
        CompoundTag tag = legacyTag(stack);
        if (tag != null && tag.contains(key)) {
            tag.remove(key);
            // Example: custom data holding only the keycard entry is removed as a whole; with
            // another key beside it, the remaining tag is written back.
            if (tag.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
        }
    }
}
