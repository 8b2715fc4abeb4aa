package za.co.weldedor.nerosecurity.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * Single creative tab for the mod. Each item is appended here via
 * {@link #add(Supplier)} and shown in insertion order.
 */
public final class ModCreativeTab {

    public static final RegistrationProvider<CreativeModeTab> TABS =
            RegistrationProvider.get(Registries.CREATIVE_MODE_TAB, "nerosecurity");

    /**
     * Stored as suppliers so items can be added before they are registered. Each one is resolved
     * only when the tab builds its contents, so every add call has to happen before the tab is
     * first shown.
     */
    private static final List<Supplier<? extends ItemLike>> CONTENTS = new ArrayList<>();

    public static final RegistrationProvider.RegistryEntry<CreativeModeTab> NEROSECURITY =
            TABS.register("nerosecurity", key -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.nerosecurity"))
                    .icon(() -> new ItemStack(NeroSecurityItems.SECURITY_HUB.get()))
                    .displayItems((parameters, output) -> CONTENTS.forEach(item -> output.accept(item.get())))
                    .build());

    private ModCreativeTab() {}

    /**
     * Append an item to the creative tab.
     */
    public static void add(Supplier<? extends ItemLike> item) {
        CONTENTS.add(item);
    }

    /**
     * Empty by design. Calling it loads the class, which runs the static tab registration.
     */
    public static void init() {
        // Class load triggers tab registration.
    }
}
