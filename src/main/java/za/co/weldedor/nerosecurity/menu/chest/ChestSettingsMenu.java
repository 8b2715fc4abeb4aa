package za.co.weldedor.nerosecurity.menu.chest;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.registry.ChestRegistrations;

/**
 * Slotless menu for the secure-chest settings screen; it holds only the chest position and the
 * level access used for the validity check against the secure chest block.
 */
public class ChestSettingsMenu extends AbstractContainerMenu {

    /**
     * Null on the client, where the menu comes from the data-less factory.
     */
    @Nullable
    private final BlockPos pos;

    private final ContainerLevelAccess access;

    /** Client-side factory; the screen's data arrives in the snapshot payload. */
    public ChestSettingsMenu(int containerId, Inventory inventory) {
        // With ContainerLevelAccess.NULL the inherited validity check falls back to true, so the
        // client never closes the menu on its own.
        this(containerId, inventory, null, ContainerLevelAccess.NULL);
    }

    public ChestSettingsMenu(int containerId, Inventory inventory,
                              @Nullable BlockPos pos, ContainerLevelAccess access) {
        super(ChestRegistrations.SECURE_CHEST_SETTINGS_MENU.get(), containerId);
        this.pos = pos == null ? null : pos.immutable();
        this.access = access;
    }

    @Nullable
    public BlockPos pos() {
        return pos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server, the menu stays valid only while a secure chest still stands at the
        // position and the player is within reach. bound() relies on this check.
        return stillValid(access, player, ChestRegistrations.SECURE_CHEST.get());
    }
}
