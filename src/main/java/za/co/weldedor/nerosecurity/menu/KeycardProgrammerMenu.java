/*
 * Server and client menu for the keycard programmer: three machine slots holding one item each,
 * the standard player inventory, and one synced integer telling the client whether an encryption
 * module is fitted. The block-entity constructor shares the programmer's own container and reads
 * the module flag live, while the registration constructor uses a blank container and data that
 * the client fills in from sync. Shift-clicks route items by what the programmer accepts in each
 * slot. The menu stays valid only while the block is still a programmer in reach and, on the
 * server, its position is still a device of an installation.
 */
package za.co.weldedor.nerosecurity.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.entity.KeycardProgrammerBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.registry.ProgrammerRegistrations;

/// On-screen keycard programmer. Three slots — card, blank card, encryption
/// module — with the Write / Clone / Wipe actions sent as payloads.
public class KeycardProgrammerMenu extends AbstractContainerMenu {
    /// Container slot positions in the programmer GUI texture.
    public static final int CARD_X = 20;
    /**
     * All three machine slots share one column at x 20, stacked 30 pixels apart.
     */
    public static final int BLANK_X = 20;
    public static final int MODULE_X = 20;
    public static final int CARD_Y = 46;
    public static final int BLANK_Y = 76;
    public static final int MODULE_Y = 106;
    /// Player inventory origin in the programmer GUI texture.
    public static final int INV_X = 69;
    public static final int INV_Y = 176;

    /**
     * Index of the only container-data value, which is the module flag.
     */
    private static final int DATA_HAS_MODULE = 0;
    /**
     * Number of machine slots, which are added first, so menu indexes 0 to 2 are the programmer
     * and 3 onward are the player inventory.
     */
    private static final int MACHINE_SLOTS = 3;

    private final ContainerLevelAccess access;
    /// The programmer this menu was opened from; null for the registration-only
    /// menu, which cannot drive block-entity payloads.
    @Nullable
    private final BlockPos pos;
    private final ContainerData data;

    /// Registration constructor — the menu type needs one.
    public KeycardProgrammerMenu(int containerId, Inventory inventory) {
        // An empty three-slot container, NULL access and a null position give a menu with no block
        // behind it; its single data value is overwritten by the server's sync.
        this(containerId, inventory, new SimpleContainer(MACHINE_SLOTS), ContainerLevelAccess.NULL,
                null, new SimpleContainerData(1));
    }

    public KeycardProgrammerMenu(int containerId, Inventory inventory, KeycardProgrammerBlockEntity programmer) {
        // Shares the programmer's container, so slot edits land directly in the block entity.
        this(containerId, inventory, programmer.container(),
                ContainerLevelAccess.create(programmer.getLevel(), programmer.getBlockPos()),
                programmer.getBlockPos().immutable(), new ModuleData(programmer));
    }

    private KeycardProgrammerMenu(int containerId, Inventory inventory, Container container,
                                  ContainerLevelAccess access, @Nullable BlockPos pos, ContainerData data) {
        super(ProgrammerRegistrations.MENU.get(), containerId);
        // Both checks throw when the container or data is smaller than the slots and values
        // registered below.
        checkContainerSize(container, MACHINE_SLOTS);
        checkContainerDataCount(data, 1);
        this.access = access;
        this.pos = pos;
        this.data = data;
        // This order fixes menu indexes 0, 1 and 2 as card, blank and module, which quickMoveStack
        // hard-codes.
        addSlot(new ProgrammerSlot(container, KeycardProgrammerBlockEntity.SLOT_CARD, CARD_X, CARD_Y));
        addSlot(new ProgrammerSlot(container, KeycardProgrammerBlockEntity.SLOT_BLANK, BLANK_X, BLANK_Y));
        addSlot(new ProgrammerSlot(container, KeycardProgrammerBlockEntity.SLOT_MODULE, MODULE_X, MODULE_Y));
        addStandardInventorySlots(inventory, INV_X, INV_Y);
        // Registers the module flag so its server value is sent to the client copy.
        addDataSlots(data);
    }

    /// The bound programmer's position, or null for the registration-only menu.
    @Nullable
    public BlockPos pos() {
        return pos;
    }

    /// Whether an encryption module is fitted, as synced through the container data.
    public boolean hasModule() {
        // A synced value of 1 reads as fitted; 0 reads as absent.
        return data.get(DATA_HAS_MODULE) != 0;
    }

    /// The stack in a programmer slot.
    public ItemStack programmerStack(int slot) {
        return getSlot(slot).getItem();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Machine slot items go back to the player inventory, filled from the last slot first.
        if (index < MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, MACHINE_SLOTS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved = false;
            // The module slot is tried first, then the card slot, then the blank slot if the card
            // slot is taken; the max stack size of 1 means a stack of 5 cards moves one and leaves
            // 4.
            if (KeycardProgrammerBlockEntity.accepts(KeycardProgrammerBlockEntity.SLOT_MODULE, stack)) {
                moved = moveItemStackTo(stack, 2, 3, false);
            } else if (KeycardProgrammerBlockEntity.accepts(KeycardProgrammerBlockEntity.SLOT_CARD, stack)) {
                moved = moveItemStackTo(stack, 0, 1, false);
                if (!moved && KeycardProgrammerBlockEntity.accepts(KeycardProgrammerBlockEntity.SLOT_BLANK, stack)) {
                    moved = moveItemStackTo(stack, 1, 2, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count returns EMPTY, which ends the repeated shift-click move.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The block and reach check comes first; a non-server level skips the installation lookup,
        // and the fallback true covers the NULL access of the registration menu.
        if (!stillValid(access, player, ProgrammerRegistrations.BLOCK.get())) {
            return false;
        }
        return access.evaluate((level, blockPos) -> !(level instanceof ServerLevel serverLevel)
                || SecurityInstallations.get(serverLevel.getServer())
                        .atDevice(DevicePos.of(serverLevel, blockPos)).isPresent(), true);
    }

    /// Accepts only what the programmer accepts in this slot, one item at a time.
    private static final class ProgrammerSlot extends Slot {
        ProgrammerSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Uses the container slot index, not the menu index.
            return KeycardProgrammerBlockEntity.accepts(getContainerSlot(), stack);
        }

        @Override
        public int getMaxStackSize() {
            // Both overloads return 1, so each slot holds a single item whatever the stack.
            return 1;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }
    }

    /// Server-side sync of the encryption module's presence.
    private record ModuleData(KeycardProgrammerBlockEntity programmer) implements ContainerData {
        @Override
        public int get(int index) {
            // Any other index reads 0.
            return index == DATA_HAS_MODULE && programmer.hasEncryptionModule() ? 1 : 0;
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
