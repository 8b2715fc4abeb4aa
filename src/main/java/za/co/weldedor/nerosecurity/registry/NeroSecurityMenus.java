/*
 * Registers the hub's menu type, created with the SecurityHubMenu constructor and enabled under
 * the vanilla feature flag set. MENUS is shared with other registration classes for their menus.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;
import za.co.weldedor.nerosecurity.menu.SecurityHubMenu;

public final class NeroSecurityMenus {

    public static final RegistrationProvider<MenuType<?>> MENUS =
            RegistrationProvider.get(Registries.MENU, "nerosecurity");

    public static final RegistryEntry<MenuType<SecurityHubMenu>> SECURITY_HUB = MENUS.register("security_hub", key ->
            new MenuType<>(SecurityHubMenu::new, FeatureFlags.VANILLA_SET));

    private NeroSecurityMenus() {}

    /**
     * Calling it loads the class, which runs the registration.
     */
    public static void init() {
    }
}
