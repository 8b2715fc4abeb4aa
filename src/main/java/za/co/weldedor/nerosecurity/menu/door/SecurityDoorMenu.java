package za.co.weldedor.nerosecurity.menu.door;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.menu.MenuAccessCheck;
import za.co.weldedor.nerosecurity.registry.DoorRegistrations;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * The door's module-strip menu.
 *
 * <p>Synced server→client via a five-`int` {@link ContainerData}: energy and capacity, and the
 * lockdown, linked and unpowered flags. Client-constructed menus have no targeted door.
 *
 * <h3>Slot layout</h3>
 * Door modules first, then the 36-slot player inventory + hotbar via the shared
 * `addStandardInventorySlots` helper. Shift-clicking a module moves it to the player's
 * inventory; shift-clicking inventory drops valid modules into the open gate slots only.
 */
public class SecurityDoorMenu extends AbstractContainerMenu {
    /**
     * Module slots sit 18 px apart from (188, 122), so the second slot is at x = 206.
     */
    public static final int MODULE_X = 188;
    public static final int MODULE_Y = 122;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 182;

    /**
     * Each long is split into two 16-bit halves, because a synced data slot carries only 16 bits.
     */
    public static final int DATA_ENERGY_LO   = 0;
    public static final int DATA_ENERGY_HI   = 1;
    public static final int DATA_CAPACITY_LO = 2;
    public static final int DATA_CAPACITY_HI = 3;
    public static final int DATA_FLAGS       = 4;
    public static final int DATA_COUNT       = 5;

    public static final int FLAG_LOCKDOWN = 0b001;
    public static final int FLAG_LINKED   = 0b010;
    /** Set while the door lacks the power to open. */
    public static final int FLAG_UNPOWERED = 0b100;

    /** Null on a client-constructed menu. */
    @Nullable private final SecurityDoorBlockEntity door;
    @Nullable private final BlockPos pos;
    private final ContainerData data;
    private final int moduleSlots;
    private final net.minecraft.world.entity.player.Player owner;
    @Nullable
    private final MenuAccessCheck access;

    /** The client-side constructor; the menu has no door. */
    public SecurityDoorMenu(int containerId, Inventory inventory) {
        // The client builds two module slots. This must match the slot count of the server menu,
        // or the inventory slot indices would differ between the two sides.
        this(containerId, inventory, null,
                new ModuleContainer(new SecurityModuleSlots(SecurityDoorBlockEntity.MODULE_SLOTS,
                        EnumSet.of(SecurityModule.HARDNESS, SecurityModule.OPEN_SPEED), null)),
                new SimpleContainerData(DATA_COUNT));
    }

    public SecurityDoorMenu(int containerId, Inventory inventory, SecurityDoorBlockEntity door) {
        this(containerId, inventory, door, new ModuleContainer(door.modules()), serverData(door));
    }

    private SecurityDoorMenu(int containerId, Inventory inventory,
                             @Nullable SecurityDoorBlockEntity door, Container modules, ContainerData data) {
        super(DoorRegistrations.SECURITY_DOOR_MENU.get(), containerId);
        this.door = door;
        // An immutable copy, so the position compared against packets cannot change afterwards.
        this.pos = door == null ? null : door.getBlockPos().immutable();
        this.data = data;
        this.owner = inventory.player;
        // The modules stay usable only while the player may still configure the door.
        this.access = door == null ? null
                : new MenuAccessCheck(player -> mayConfigure(door, player));
        // Module slots come first, so indices 0 to moduleSlots - 1 are modules and the rest are
        // the player inventory. quickMoveStack depends on this split.
        this.moduleSlots = modules.getContainerSize();
        for (int i = 0; i < moduleSlots; i++) {
            addSlot(new ModuleSlot(this, modules, i, MODULE_X + i * 18, MODULE_Y));
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    private static boolean mayConfigure(SecurityDoorBlockEntity door,
                                        ServerPlayer player) {
        // Off the server, configuration is always refused.
        if (!(door.getLevel() instanceof ServerLevel level)) return false;
        return SecurityDoorBlockEntity.resolveConfigure(
                player, door.installation(), door.devicePos(level)).allowed();
    }

    boolean mayUseModules(Player player) {
        // A menu without a check, as on the client, allows module use. The server menu still
        // applies its own check.
        return access == null || access.allowedNow(player);
    }

    /** Server: reads the door's current values whenever the menu syncs. */
    private static ContainerData serverData(SecurityDoorBlockEntity door) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case DATA_ENERGY_LO   -> low(door.getEnergy().getAmount());
                    case DATA_ENERGY_HI   -> high(door.getEnergy().getAmount());
                    case DATA_CAPACITY_LO -> low(door.getEnergy().getCapacity());
                    case DATA_CAPACITY_HI -> high(door.getEnergy().getCapacity());
                    case DATA_FLAGS       -> flags(door);
                    default               -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // Read-only: the values come from the door.
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    /**
     * Lockdown and linked stay clear on the client because no installation is resolved there. Only
     * the unpowered flag can be set there.
     */
    private static int flags(SecurityDoorBlockEntity door) {
        // The installation is only looked up on the server.
        Installation installation =
                door.getLevel() instanceof ServerLevel ? door.installation() : null;
        int flags = 0;
        if (SecurityDoorBlockEntity.lockdownActive(installation)) flags |= FLAG_LOCKDOWN;
        if (installation != null) flags |= FLAG_LINKED;
        if (!door.hasPowerToOpen()) flags |= FLAG_UNPOWERED;
        return flags;
    }

    /**
     * A synced value carries only 16 bits. Clamp first, then keep 16 bits, so this is
     * a deliberate two-part packing rather than a silent truncation.
     */
    private static int low(long value)  { return (int) (Math.max(0, Math.min(Integer.MAX_VALUE, value)) & 0xFFFF); }
    /**
     * Example: 100000 gives low 100000 & 0xFFFF = 34464 and high 100000 >>> 16 = 1. Values above
     * Integer.MAX_VALUE clamp first, giving high 32767 and low 65535.
     */
    private static int high(long value) { return (int) ((Math.max(0, Math.min(Integer.MAX_VALUE, value)) >>> 16) & 0xFFFF); }
    /**
     * The masks undo any sign extension from sync, so 1 << 16 | 34464 rejoins to 100000.
     */
    private long joined(int lo, int hi) { return ((long) (data.get(hi) & 0xFFFF) << 16) | (data.get(lo) & 0xFFFF); }

    /** Current energy, as synced from the server. */
    public long energy()   { return joined(DATA_ENERGY_LO, DATA_ENERGY_HI); }
    public long capacity() { return joined(DATA_CAPACITY_LO, DATA_CAPACITY_HI); }
    public boolean lockdown() { return (data.get(DATA_FLAGS) & FLAG_LOCKDOWN) != 0; }

    public boolean linked()   { return (data.get(DATA_FLAGS) & FLAG_LINKED) != 0; }

    /** `true` when doors require power and this one lacks the power to open. */
    public boolean unpowered() {
        // The server sets the flag whatever the config says. It only counts when the config
        // requires power.
        return za.co.weldedor.nerosecurity.config.NeroSecurityConfig.doorsRequirePower()
                && (data.get(DATA_FLAGS) & FLAG_UNPOWERED) != 0;
    }

    /** Null on a client-constructed menu. */
    @Nullable
    public BlockPos pos() {
        return pos;
    }

    /** Server-side only (null on the client). */
    @Nullable
    public SecurityDoorBlockEntity door() {
        return door;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int end = slots.size();
        if (index < moduleSlots) {
            // Modules go to the inventory range. Passing true fills from the last slot backwards.
            if (!moveItemStackTo(stack, moduleSlots, end, true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Only the first empty module slot that accepts the stack receives anything, and only
            // one item, since modules hold one each. The remainder stays in the inventory.
            for (int i = 0; i < moduleSlots && !moved; i++) {
                Slot target = slots.get(i);
                if (!target.hasItem() && target.mayPlace(stack)) {
                    target.setByPlayer(stack.split(1));
                    moved = true;
                }
            }
            // Returning EMPTY ends the shift-click loop when no module slot took the item.
            if (!moved) return ItemStack.EMPTY;
        }

        // If the whole stack moved, the source slot is cleared explicitly.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client-constructed menu stays open; a removed or replaced door closes it.
        if (door == null) return true;
        if (door.isRemoved() || door.getLevel() == null
                || door.getLevel().getBlockEntity(door.getBlockPos()) != door) return false;
        BlockPos at = door.getBlockPos();
        // 64.0 is 8 blocks squared, measured from the block's centre.
        if (player.distanceToSqr(
                at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 64.0) return false;
        // Close once the player may no longer configure the door.
        return access == null || access.allowed(player);
    }

    /** A module slot — exactly one item, accepted modules only. */
    private static final class ModuleSlot extends Slot {
        private final SecurityDoorMenu menu;

        ModuleSlot(SecurityDoorMenu menu, Container container, int slot, int x, int y) {
            super(container, slot, x, y);
            this.menu = menu;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Slot.mayPlace receives no player, so the menu's own player is checked instead.
            return menu.mayUseModules(menu.owner) && container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return menu.mayUseModules(player) && super.mayPickup(player);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
