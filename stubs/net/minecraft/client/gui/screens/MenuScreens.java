// Stand-in for Minecraft's MenuScreens: which screen shows which menu type, and opening it.
package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

/**
 * The screen constructor registered per menu type. When the server opens a menu, the client builds
 * its own copy of the menu ({@link MenuType#create}) and shows the registered screen over it.
 */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();

    static {
        // The game's own screens, registered as the game starts.
        register(MenuType.GENERIC_9x3, ContainerScreen::new);
    }

    private MenuScreens() {
    }

    /** Builds the screen for a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    /** Registers the screen of {@code type}; a second registration for one type fails. */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) {
            throw new IllegalStateException("Duplicate screen registration for " + type);
        }
    }

    public static boolean hasScreen(MenuType<?> type) {
        return SCREENS.containsKey(type);
    }

    /**
     * The server opened menu {@code containerId} of {@code type}: builds the client's copy of the menu
     * with the local player's inventory, makes it the player's open container and shows its screen.
     * Returns the screen, or null (and nothing changes) when the type has no screen or there is no
     * local player.
     */
    public static @Nullable Screen open(MenuType<?> type, int containerId, Component title) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !SCREENS.containsKey(type)) {
            return null;
        }
        return open(type.create(containerId, player.getInventory()), title);
    }

    /**
     * Shows the registered screen over {@code menu} (of a registered type) and makes it the local
     * player's open container. Returns the screen, or null when the type has no screen or there is
     * no local player.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static @Nullable Screen open(AbstractContainerMenu menu, Component title) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ScreenConstructor constructor = SCREENS.get(menu.getType());
        if (player == null || constructor == null) {
            return null;
        }
        Screen screen = constructor.create(menu, player.getInventory(), title);
        player.containerMenu = menu;
        minecraft.setScreen(screen);
        return screen;
    }
}
