/*
 * Stores what sits in a keycard programmer block: a keycard, a blank card and one Encryption
 * Module. It also acts as the menu provider for the programmer screen. The two card slots live in
 * a NonNullList and the module in a one-slot SecurityModuleSlots. The inner ProgrammerContainer
 * routes slot numbers 0 to 2 to these stores, so the menu edits the real state. Contents are saved
 * and loaded with the block entity; when the block is removed, they are dropped and the device is
 * unlinked from any installation.
 */
package za.co.weldedor.nerosecurity.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.keycard.KeycardService;
import za.co.weldedor.nerosecurity.menu.KeycardProgrammerMenu;
import za.co.weldedor.nerosecurity.registry.ProgrammerRegistrations;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * A keycard programmer: holds a keycard, a blank card and an Encryption Module
 * slot, and opens the programmer menu.
 */
public class KeycardProgrammerBlockEntity extends BlockEntity implements MenuProvider {

    /** Menu slot indices. */
    public static final int SLOT_CARD = 0;
    public static final int SLOT_BLANK = 1;
    public static final int SLOT_MODULE = 2;
    /**
     * Slot numbers 0 and 1 index cards directly, while SLOT_MODULE maps to slot 0 of the module
     * store.
     */
    public static final int SLOT_COUNT = 3;

    /**
     * This is the child key under which the module slot is saved and loaded.
     */
    private static final String TAG_MODULES = "Modules";

    /** Card and blank slots. */
    private final NonNullList<ItemStack> cards = NonNullList.withSize(2, ItemStack.EMPTY);

    /** Single module slot, accepting only an Encryption Module. */
    private final SecurityModuleSlots modules =
            new SecurityModuleSlots(1, Set.of(SecurityModule.ENCRYPTION), this::setChanged);

    /**
     * container() hands out this single instance, and preRemoveSideEffects drops items through it,
     * so both see the same cards and modules.
     */
    private final Container container = new ProgrammerContainer();

    public KeycardProgrammerBlockEntity(BlockPos pos, BlockState state) {
        super(ProgrammerRegistrations.BLOCK_ENTITY.get(), pos, state);
    }

    /** Live view over the slots, handed to the menu. */
    public Container container() {
        return container;
    }

    /** Whether an Encryption Module is installed. */
    public boolean hasEncryptionModule() {
        return modules.has(SecurityModule.ENCRYPTION);
    }

    public ItemStack cardStack() {
        return cards.get(SLOT_CARD);
    }

    public ItemStack blankStack() {
        return cards.get(SLOT_BLANK);
    }

    /** Whether {@code stack} may enter menu {@code slot}. */
    public static boolean accepts(int slot, @Nullable ItemStack stack) {
        // Null or empty stacks are refused for every slot.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Slot numbers other than 0 to 2 are refused. The module slot checks for the Encryption
        // type specifically, not just any module.
        return switch (slot) {
            case SLOT_CARD -> KeycardService.isKeycard(stack);
            case SLOT_BLANK -> KeycardService.isBlank(stack);
            case SLOT_MODULE -> SecurityModule.of(stack) == SecurityModule.ENCRYPTION;
            default -> false;
        };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, cards);
        // The module slot goes in its own child, so the saved card list holds only slots 0 and 1.
        modules.save(output.child(TAG_MODULES));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // ContainerHelper.loadAllItems writes only the slots present in the saved data. Clearing
        // first stops stale stacks from surviving a reload.
        for (int i = 0; i < cards.size(); i++) {
            cards.set(i, ItemStack.EMPTY);
        }
        ContainerHelper.loadAllItems(input, cards);
        // childOrEmpty gives an empty child when saved data has no Modules entry, so loading still
        // proceeds.
        modules.load(input.childOrEmpty(TAG_MODULES));
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level == null) {
            return;
        }
        // This goes through the container view, so all three slots are dropped, the module
        // included.
        Containers.dropContents(level, pos, container);
        // Unlink this device from the installation it belonged to, if any.
        if (level instanceof ServerLevel serverLevel) {
            DevicePos at = DevicePos.of(serverLevel, pos);
            Installation installation = SecurityInstallations.get(serverLevel.getServer()).atDevice(at)
                    .orElse(null);
            if (installation != null) {
                InstallationService.unlinkByLoss(serverLevel.getServer(), installation, at);
            }
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("programmer.nerosecurity.title");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Without a level, no menu is opened.
        if (level == null) {
            return null;
        }
        return new KeycardProgrammerMenu(containerId, inventory, this);
    }

    /** The slot-backed {@link Container} the menu edits. */
    private final class ProgrammerContainer implements Container {

        @Override
        public int getContainerSize() {
            return SLOT_COUNT;
        }

        @Override
        public boolean isEmpty() {
            // Checks all three slots through getItem, so an installed module alone makes the
            // container non-empty.
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (!getItem(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            if (slot == SLOT_MODULE) {
                return modules.getStack(0);
            }
            // Slots outside the card range read as empty rather than throwing.
            return slot >= 0 && slot < cards.size() ? cards.get(slot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack stack = getItem(slot);
            // A zero or negative amount takes nothing.
            if (stack.isEmpty() || amount <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack taken = stack.split(amount);
            // split shrinks the stored stack in place. For example, a slot holding 1 card with
            // amount 5 returns that card and leaves an empty stack, which put then replaces with
            // ItemStack.EMPTY.
            if (stack.isEmpty()) {
                put(slot, ItemStack.EMPTY);
            }
            setChanged();
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = getItem(slot);
            // Unlike removeItem, this does not call setChanged.
            put(slot, ItemStack.EMPTY);
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (stack == null) {
                stack = ItemStack.EMPTY;
            }
            // Every slot holds at most one item, so the passed stack itself is cut down, e.g. from
            // 3 to 1, before it is stored.
            stack.limitSize(getMaxStackSize());
            put(slot, stack);
            setChanged();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Delegates to accepts, so each slot takes only its matching keycard, blank card or
            // Encryption Module.
            return accepts(slot, stack);
        }

        @Override
        public void setChanged() {
            // Forwards to the block entity so that edits are marked for saving.
            KeycardProgrammerBlockEntity.this.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return Container.stillValidBlockEntity(KeycardProgrammerBlockEntity.this, player);
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < cards.size(); i++) {
                cards.set(i, ItemStack.EMPTY);
            }
            modules.setStack(0, ItemStack.EMPTY);
        }

        private void put(int slot, ItemStack stack) {
            // Writes to the same store that getItem reads from. Slot numbers outside 0 to 2 are
            // ignored.
            if (slot == SLOT_MODULE) {
                modules.setStack(0, stack);
            } else if (slot >= 0 && slot < cards.size()) {
                cards.set(slot, stack);
            }
        }
    }
}
