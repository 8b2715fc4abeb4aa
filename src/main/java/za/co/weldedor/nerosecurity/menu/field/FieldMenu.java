/*
 * Server and client menu for a force field emitter, holding up to four single-item module slots,
 * the player inventory and fifteen synced integer read-outs. On the server, serverData reads each
 * value live from the emitter whenever the menu polls it. Long values are clamped to
 * 0..Integer.MAX_VALUE and split into two 16-bit halves, which the client accessors join back
 * together. The client constructor starts from a zeroed SimpleContainerData that sync fills in.
 * Module slots re-check configure access on the server before any place or pickup, and stillValid
 * closes the menu once the emitter is gone, out of reach or unlinked, or the player loses access.
 */
package za.co.weldedor.nerosecurity.menu.field;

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

import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.field.FieldState;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuAccessCheck;
import za.co.weldedor.nerosecurity.menu.door.ModuleContainer;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * FieldMenu — the Force Field status + modules container. The data bus
 * carries every status read-out so the screen needs no extra payloads for
 * display. stillValid checks the emitter against the live block position and
 * re-resolves the installation via the registry.
 */
public class FieldMenu extends AbstractContainerMenu {

    /** Module slot row at y=84, starting at x=190. */
    public static final int MODULE_SLOTS = 4;
    /**
     * Slot i sits at x = 190 + 18 * i, so the four module slots land at 190, 208, 226 and 244.
     */
    public static final int MODULE_X = 190, MODULE_Y = 84;

    /** Player inventory block (y=228) below the module row. */
    public static final int INVENTORY_X = 8, INVENTORY_Y = 228;

    //<editor-fold desc="Data-slot layout (0..14)">
    public static final int DATA_ENERGY_LO = 0;
    /**
     * Each long read-out takes a LO/HI pair that holds bits 0..15 and 16..31 of the clamped value,
     * so any reading above Integer.MAX_VALUE shows as that maximum.
     */
    public static final int DATA_ENERGY_HI = 1;
    public static final int DATA_CAPACITY_LO = 2;
    public static final int DATA_CAPACITY_HI = 3;
    /**
     * Holds the FieldState ordinal; state() maps it back to a constant.
     */
    public static final int DATA_STATE = 4;
    public static final int DATA_LOAD_PERCENT = 5;
    public static final int DATA_COOLDOWN = 6;
    public static final int DATA_STRENGTH = 7;
    public static final int DATA_EFFECTIVE_STRENGTH = 8;
    public static final int DATA_DRAW_LO = 9;
    public static final int DATA_DRAW_HI = 10;
    public static final int DATA_AREA = 11;
    public static final int DATA_RANGE = 12;
    /**
     * Bit set built from FLAG_LINKED and FLAG_LOCKDOWN.
     */
    public static final int DATA_FLAGS = 13;
    public static final int DATA_PLACED = 14;
    /**
     * Must equal the number of indices above; it sizes the client SimpleContainerData and is what
     * the server view's getCount reports.
     */
    public static final int DATA_COUNT = 15;
    //</editor-fold>

    /** DATA_FLAGS bits. */
    public static final int FLAG_LINKED = 1;
    /**
     * The flag bits are OR'd together, so a linked emitter under lockdown boost sends 3.
     */
    public static final int FLAG_LOCKDOWN = 1 << 1;

    /** Null on the client-constructed path. */
    @Nullable
    private final ForceFieldEmitterBlockEntity emitter;
    /** Immutable block position; null on the client path. */
    @Nullable
    private final BlockPos pos;
    /**
     * On the server, a read-only view over the emitter; on the client, plain storage written by
     * sync.
     */
    private final ContainerData data;
    /** The player whose inventory this menu was created with. */
    private final Player owner;
    /** Null only on the client constructor. */
    @Nullable
    private final MenuAccessCheck access;

    /** Client constructor: DATA_COUNT zeros between syncs, empty module slots. */
    public FieldMenu(int containerId, Inventory inventory) {
        // The client gets its own four-slot module container built with the STRENGTH and RANGE
        // module set, and its slot contents arrive through normal slot sync.
        this(containerId, inventory, null,
                new ModuleContainer(new SecurityModuleSlots(MODULE_SLOTS,
                        EnumSet.of(SecurityModule.STRENGTH, SecurityModule.RANGE), null)),
                new SimpleContainerData(DATA_COUNT));
    }

    /** Server constructor over the emitter's own module container + live data. */
    public FieldMenu(int containerId, Inventory inventory,
            ForceFieldEmitterBlockEntity emitter) {
        // Wraps emitter.modules(), so slot edits go straight into the emitter's own module
        // container.
        this(containerId, inventory, emitter, new ModuleContainer(emitter.modules()),
                serverData(emitter));
    }

    private FieldMenu(int containerId, Inventory inventory,
            @Nullable ForceFieldEmitterBlockEntity emitter,
            Container modules, ContainerData data) {
        super(FieldRegistrations.FIELD_MENU.get(), containerId);
        this.owner = inventory.player;
        this.emitter = emitter;
        // Fixed at creation; FieldPayloadHandlers.bound compares incoming payload positions
        // against it.
        this.pos = emitter == null ? null : emitter.getBlockPos().immutable();
        this.data = data;
        // The check exists only on the server; its lambda captures the emitter and asks
        // mayConfigure for each player.
        this.access = emitter == null ? null : new MenuAccessCheck(
                player -> mayConfigure(emitter, player));

        // Adds no more than MODULE_SLOTS slots, and fewer if the container is smaller.
        int real = Math.min(MODULE_SLOTS, modules.getContainerSize());
        for (int i = 0; i < real; i++) {
            this.addSlot(new ModuleSlot(this, modules, i,
                    MODULE_X + i * 18, MODULE_Y));
        }
        // Module slots go first, taking indices 0 to real-1, and inventory slots follow;
        // quickMoveStack relies on this order.
        this.addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        // Registers all DATA_COUNT entries for sync to the client.
        this.addDataSlots(data);
    }

    @Nullable
    private static Installation linkedInstallation(ForceFieldEmitterBlockEntity emitter) {
        // Installations are looked up through the server, so a client-side level yields no link.
        if (!(emitter.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        return SecurityInstallations.get(level.getServer())
                .atDevice(DevicePos.of(level, emitter.getBlockPos()))
                .orElse(null);
    }

    /** True when {@code player} may configure modules right now. */
    private static boolean mayConfigure(
            ForceFieldEmitterBlockEntity emitter,
            ServerPlayer player) {
        // An unlinked emitter is never configurable here; otherwise this uses the same
        // resolveConfigure check as opening the screen, which needs OFFICER because the
        // installation is non-null.
        Installation installation = linkedInstallation(emitter);
        if (installation == null || !(emitter.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        return FieldPayloadHandlers.resolveConfigure(player, installation,
                DevicePos.of(level, emitter.getBlockPos())).allowed();
    }

    /** Re-resolved per transfer; always true on the client path. */
    boolean mayUseModules(Player player) {
        // The client has no access object and always allows; the server decides.
        return access == null || access.allowedNow(player);
    }

    /**
     * Server-side live read-outs. The float load fraction is scaled to a
     * 0..100 percentage; longs are split into two 16-bit halves.
     */
    private static ContainerData serverData(ForceFieldEmitterBlockEntity emitter) {
        // Values are computed on every get, so each sync reflects the emitter's current state.
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case DATA_ENERGY_LO -> low(emitter.energyAmount());
                    case DATA_ENERGY_HI -> high(emitter.energyAmount());
                    case DATA_CAPACITY_LO -> low(emitter.energyCapacity());
                    case DATA_CAPACITY_HI -> high(emitter.energyCapacity());
                    case DATA_STATE -> emitter.fieldState().ordinal();
                    // A load of 0.456 becomes round(45.6) = 46.
                    case DATA_LOAD_PERCENT ->
                        Math.round(emitter.loadFraction() * 100F);
                    // Reads 0 while the emitter has no level, and is capped at Short.MAX_VALUE.
                    case DATA_COOLDOWN -> Math.min(Short.MAX_VALUE,
                            emitter.getLevel() == null ? 0
                                    : emitter.cooldownSeconds(emitter.getLevel().getGameTime()));
                    case DATA_STRENGTH -> emitter.strength();
                    case DATA_EFFECTIVE_STRENGTH -> emitter.effectiveStrength();
                    case DATA_DRAW_LO -> low(emitter.drawPerTick());
                    case DATA_DRAW_HI -> high(emitter.drawPerTick());
                    case DATA_AREA -> Math.min(Short.MAX_VALUE, emitter.area());
                    case DATA_RANGE -> emitter.range();
                    case DATA_FLAGS -> flags(emitter);
                    case DATA_PLACED -> Math.min(Short.MAX_VALUE, emitter.projectedCount());
                    default -> 0;
                };
            }

            // Client-sent writes are ignored.
            @Override
            public void set(int index, int value) {
                // Server-owned state: never writable from a data packet.
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    /**
     * Performs an installation registry lookup on every poll of DATA_FLAGS.
     */
    private static int flags(ForceFieldEmitterBlockEntity emitter) {
        int flags = 0;
        if (linkedInstallation(emitter) != null) {
            flags |= FLAG_LINKED;
        }
        if (emitter.lockdownBoost()) {
            flags |= FLAG_LOCKDOWN;
        }
        return flags;
    }

    private static int low(long value) {
        // Negative values clamp to 0 and large ones to Integer.MAX_VALUE before the low 16 bits
        // are kept; 100000 (0x186A0) gives 0x86A0 = 34464.
        return (int) (Math.max(0, Math.min(Integer.MAX_VALUE, value)) & 0xFFFF);
    }

    private static int high(long value) {
        // Uses the same clamp, then bits 16..31; 100000 gives 1.
        return (int) ((Math.max(0, Math.min(Integer.MAX_VALUE, value)) >>> 16) & 0xFFFF);
    }

    private long joined(int lo, int hi) {
        // Masking with 0xFFFF drops any sign extension from a synced half. Joining hi 1 and lo
        // 34464 gives 65536 + 34464 = 100000.
        return ((long) (data.get(hi) & 0xFFFF) << 16) | (data.get(lo) & 0xFFFF);
    }

    public long energy() {
        return joined(DATA_ENERGY_LO, DATA_ENERGY_HI);
    }

    public long capacity() {
        return joined(DATA_CAPACITY_LO, DATA_CAPACITY_HI);
    }

    public FieldState state() {
        FieldState[] states = FieldState.values();
        // floorMod keeps the index in range for any synced value, and 0 before the first sync maps
        // to the first constant.
        return states[Math.floorMod(data.get(DATA_STATE), states.length)];
    }

    public int loadPercent() {
        // Clamped to 0..100 for display; the remaining int accessors clamp only negatives up to 0.
        return Math.max(0, Math.min(100, data.get(DATA_LOAD_PERCENT)));
    }

    public int cooldownSeconds() {
        return Math.max(0, data.get(DATA_COOLDOWN));
    }

    public int strength() {
        return Math.max(0, data.get(DATA_STRENGTH));
    }

    public int effectiveStrength() {
        return Math.max(0, data.get(DATA_EFFECTIVE_STRENGTH));
    }

    public long drawPerTick() {
        return joined(DATA_DRAW_LO, DATA_DRAW_HI);
    }

    public int area() {
        return Math.max(0, data.get(DATA_AREA));
    }

    public int placed() {
        return Math.max(0, data.get(DATA_PLACED));
    }

    public int range() {
        return Math.max(0, data.get(DATA_RANGE));
    }

    public boolean linked() {
        return (data.get(DATA_FLAGS) & FLAG_LINKED) != 0;
    }

    public boolean lockdown() {
        return (data.get(DATA_FLAGS) & FLAG_LOCKDOWN) != 0;
    }

    /**
     * Null on the client menu.
     */
    @Nullable
    public BlockPos pos() {
        return this.pos;
    }

    /** Null on the client path; server code uses it for the live block binding. */
    @Nullable
    public ForceFieldEmitterBlockEntity emitter() {
        return this.emitter;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // A shift-click on slot index; returns a copy of the moved stack, or EMPTY when nothing
        // moved.
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int moduleSlots = Math.min(MODULE_SLOTS, this.slots.size());
        int end = this.slots.size();

        if (index < moduleSlots) {
            // From a module slot, the item goes into the inventory range, filling from the end
            // first.
            if (!moveItemStackTo(stack, moduleSlots, end, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // From the inventory, a single item is split off into the first empty module slot that
            // accepts it, and the rest stays in the source slot.
            boolean moved = false;
            for (int i = 0; i < moduleSlots && !moved; i++) {
                Slot target = this.slots.get(i);
                if (!target.hasItem() && target.mayPlace(stack)) {
                    target.setByPlayer(stack.split(1));
                    moved = true;
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        // Clears the source slot once emptied; otherwise marks it changed so the reduced count
        // syncs.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu never closes itself; the server decides validity.
        if (emitter == null) {
            return true;
        }
        // The block entity at the position must be this exact instance, so a removed or replaced
        // emitter invalidates the menu.
        if (emitter.isRemoved() || emitter.getLevel() == null
                || emitter.getLevel().getBlockEntity(emitter.getBlockPos()) != emitter) {
            return false;
        }
        BlockPos at = emitter.getBlockPos();
        // 64.0 is 8 blocks squared, measured from the block's center.
        if (player.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 64.0) {
            return false;
        }
        if (linkedInstallation(emitter) == null) {
            return false; // the emitter must still be linked to an installation
        }
        // access is non-null here because the emitter is non-null.
        return access == null || access.allowed(player);
    }

    private static final class ModuleSlot extends Slot {
        private final FieldMenu menu;

        ModuleSlot(FieldMenu menu, Container container, int index, int x, int y) {
            super(container, index, x, y);
            this.menu = menu;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Slot.mayPlace has no player argument, so the menu's owner is checked instead.
            return menu.mayUseModules(menu.owner) && container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return menu.mayUseModules(player) && super.mayPickup(player);
        }

        @Override
        public int getMaxStackSize() {
            // Each module slot holds exactly one item.
            return 1;
        }
    }
}
