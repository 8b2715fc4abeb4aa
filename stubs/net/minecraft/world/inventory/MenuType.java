// Stand-in for Minecraft's MenuType: only the members this mod calls, plus the chest type ChestMenu needs.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/**
 * A kind of menu. It knows how to build the client's copy of its menu from just a container id
 * and the player's inventory; the server builds its own copy through a {@code MenuProvider}.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    /** The chest of three rows of nine; its client copy holds an empty 27-slot container. */
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(
            (containerId, inventory) -> ChestMenu.threeRows(containerId, inventory, new SimpleContainer(27)),
            FeatureFlags.VANILLA_SET);

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    /** Builds a menu of this type with no data beyond the id and inventory (the client's copy). */
    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @Override
    public String toString() {
        return "MenuType" + requiredFeatures;
    }

    /** Builds a menu from a container id and the player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
