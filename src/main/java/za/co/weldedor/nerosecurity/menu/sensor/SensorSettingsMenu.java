/*
 * Container menu for the sensor settings screen. It holds two module slots at menu indices 0 and
 * 1, then the standard player inventory, plus six synced integers. On the server those integers
 * are computed live from the host: energy and capacity split into 16-bit halves, a bit set of
 * armed, linked, laser and paired, and the usable module slot count. The client constructor has no
 * host and reads the same values back through the accessors once they are synced. Module use and
 * stillValid go through a MenuAccessCheck built on the same configure rule the payload handlers
 * apply.
 */
package za.co.weldedor.nerosecurity.menu.sensor;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuAccessCheck;
import za.co.weldedor.nerosecurity.menu.door.ModuleContainer;
import za.co.weldedor.nerosecurity.registry.LaserRegistrations;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

public class SensorSettingsMenu extends AbstractContainerMenu {

    /**
     * Always exactly this many module slots are added, so module indices are 0 and 1 on both
     * sides, and quickMoveStack relies on that.
     */
    public static final int MAX_MODULE_SLOTS = 2;

    public static final int MODULE_X = 206;
    public static final int MODULE_Y = 132;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 192;

    /**
     * Indices into the synced data. Energy and capacity each take a low and a high 16-bit half,
     * giving DATA_COUNT = 6.
     */
    public static final int DATA_ENERGY_LO = 0;
    public static final int DATA_ENERGY_HI = 1;
    public static final int DATA_CAPACITY_LO = 2;
    public static final int DATA_CAPACITY_HI = 3;
    public static final int DATA_FLAGS = 4;
    public static final int DATA_MODULE_SLOTS = 5;
    public static final int DATA_COUNT = DATA_MODULE_SLOTS + 1;

    /**
     * Bits packed into the DATA_FLAGS value; for example armed plus laser gives 1 | 4 = 5.
     */
    public static final int FLAG_ARMED = 1;
    public static final int FLAG_LINKED = 1 << 1;
    public static final int FLAG_LASER = 1 << 2;
    public static final int FLAG_PAIRED = 1 << 3;

    @Nullable
    private final SensorMenuHost host;
    private final Player owner;
    @Nullable
    private final BlockPos pos;
    private final ContainerData data;
    @Nullable
    private final MenuAccessCheck access;

    /** Client ctor. */
    public SensorSettingsMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null,
                new ModuleContainer(new SecurityModuleSlots(MAX_MODULE_SLOTS, EnumSet.of(SecurityModule.RANGE), null)),
                new SimpleContainerData(DATA_COUNT));
    }

    public SensorSettingsMenu(int containerId, Inventory inventory, SensorMenuHost host) {
        this(containerId, inventory, host, new ModuleContainer(host.modules()), serverData(host));
    }

    private SensorSettingsMenu(int containerId, Inventory inventory, @Nullable SensorMenuHost host,
                                Container modules, ContainerData data) {
        super(LaserRegistrations.SENSOR_MENU.get(), containerId);
        this.owner = inventory.player;
        this.host = host;
        // Stored as an immutable copy so later changes to the block entity's position object
        // cannot alter the bound position.
        this.pos = host == null ? null : host.sensorBlockEntity().getBlockPos().immutable();
        this.data = data;
        // Null on the client, where mayUseModules and stillValid then allow everything.
        this.access = host == null ? null
                : new MenuAccessCheck(player -> mayConfigure(host, player));

        // Usable slots are capped at both the module container's size and MAX_MODULE_SLOTS.
        int real = Math.min(MAX_MODULE_SLOTS, modules.getContainerSize());
        for (int i = 0; i < MAX_MODULE_SLOTS; i++) {
            // Slots are right-aligned ending at MODULE_X: slot 0 sits at x 188 and slot 1 at x
            // 206.
            int x = MODULE_X - (MAX_MODULE_SLOTS - 1 - i) * 18;
            if (i < real) {
                addSlot(new ModuleSlot(this, modules, i, x, MODULE_Y));
            } else {
                // Empty but inactive: the display never shows a slot it cannot use.
                addSlot(new ModuleSlot(this, new SimpleContainer(1), 0, x, MODULE_Y, i));
            }
        }

        // Inventory slots are added after the module slots, so they start at index
        // MAX_MODULE_SLOTS.
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    @Nullable
    private static Installation linkedInstallation(SensorMenuHost host) {
        BlockEntity be = host.sensorBlockEntity();
        if (be.getLevel() instanceof ServerLevel level) {
            return SecurityInstallations.get(level.getServer())
                    .atDevice(DevicePos.of(level, be.getBlockPos())).orElse(null);
        }
        return null;
    }

    /** Opening and every click agree, via one rule. */
    private static boolean mayConfigure(SensorMenuHost host, ServerPlayer player) {
        BlockEntity be = host.sensorBlockEntity();
        Installation installation = linkedInstallation(host);
        // False when the sensor is unlinked or the block entity is not in a server level.
        return installation != null && be.getLevel() instanceof ServerLevel level
                && SensorPayloadHandlers.resolveConfigure(player, installation,
                        DevicePos.of(level, be.getBlockPos())).allowed();
    }

    /**
     * Always true on the client, where no access check exists.
     */
    boolean mayUseModules(Player player) {
        return access == null || access.allowedNow(player);
    }

    /**
     * Values are read from the host each time they are queried, and set does nothing, so the
     * server side never stores them.
     */
    private static ContainerData serverData(SensorMenuHost host) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case DATA_ENERGY_LO -> low(host.energyAmount());
                    case DATA_ENERGY_HI -> high(host.energyAmount());
                    case DATA_CAPACITY_LO -> low(host.energyCapacity());
                    case DATA_CAPACITY_HI -> high(host.energyCapacity());
                    case DATA_FLAGS -> flags(host);
                    // Capped so the client never sees more module slots than the menu built.
                    case DATA_MODULE_SLOTS -> Math.min(MAX_MODULE_SLOTS, host.modules().slots());
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    private static int flags(SensorMenuHost host) {
        int flags = 0;
        if (host.armed()) flags |= FLAG_ARMED;
        if (linkedInstallation(host) != null) flags |= FLAG_LINKED;
        if (host.isLaser()) flags |= FLAG_LASER;
        if (host.paired()) flags |= FLAG_PAIRED;
        return flags;
    }

    /**
     * Clamps to 0 through Integer.MAX_VALUE and keeps the low 16 bits. For example, 100000
     * (0x186A0) gives 34464 here and 1 from high.
     */
    private static int low(long value) {
        return (int) (Math.max(0L, Math.min(Integer.MAX_VALUE, value)) & 0xFFFFL);
    }

    private static int high(long value) {
        return (int) ((Math.max(0L, Math.min(Integer.MAX_VALUE, value)) >>> 16) & 0xFFFFL);
    }

    /**
     * Each half is masked to 16 bits before combining. For example, high 1 and low 34464 give
     * 65536 + 34464 = 100000. Since high never exceeds 0x7FFF, the result is at most
     * Integer.MAX_VALUE.
     */
    private long joined(int lo, int hi) {
        return ((long) (data.get(hi) & 0xFFFF) << 16) | (data.get(lo) & 0xFFFF);
    }

    public long energy() {
        return joined(DATA_ENERGY_LO, DATA_ENERGY_HI);
    }

    public long capacity() {
        return joined(DATA_CAPACITY_LO, DATA_CAPACITY_HI);
    }

    public boolean armed() {
        return (data.get(DATA_FLAGS) & FLAG_ARMED) != 0;
    }

    public boolean linked() {
        return (data.get(DATA_FLAGS) & FLAG_LINKED) != 0;
    }

    public boolean laser() {
        return (data.get(DATA_FLAGS) & FLAG_LASER) != 0;
    }

    /** True when the synced paired flag is set. */
    public boolean paired() {
        return (data.get(DATA_FLAGS) & FLAG_PAIRED) != 0;
    }

    /**
     * Clamped to 0 through MAX_MODULE_SLOTS whatever value arrives.
     */
    public int moduleSlots() {
        return Math.max(0, Math.min(MAX_MODULE_SLOTS, data.get(DATA_MODULE_SLOTS)));
    }

    @Nullable
    public BlockPos pos() {
        return pos;
    }

    @Nullable
    public SensorMenuHost host() {
        return host;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int end = slots.size();
        if (index < MAX_MODULE_SLOTS) {
            if (!moveItemStackTo(stack, MAX_MODULE_SLOTS, end, true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            for (int i = 0; i < MAX_MODULE_SLOTS && !moved; i++) {
                Slot target = slots.get(i);
                if (target.isActive() && !target.hasItem() && target.mayPlace(stack)) {
                    target.setByPlayer(stack.split(1));
                    moved = true;
                }
            }
            if (!moved) return ItemStack.EMPTY;
        }
        // Clears the source slot when it was emptied; otherwise it only marks it changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        if (host == null) return true;
        BlockEntity be = host.sensorBlockEntity();
        if (be.isRemoved() || be.getLevel() == null
                || be.getLevel().getBlockEntity(be.getBlockPos()) != be) {
            return false;
        }
        BlockPos at = be.getBlockPos();
        if (player.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 64.0) {
            return false;
        }
        // Losing the installation mid-session closes the GUI.
        if (linkedInstallation(host) == null) {
            return false;
        }
        return access == null || access.allowed(player);
    }

    /**
     * One slot per module position; placeholders stand for positions the host cannot use and never
     * hold items.
     */
    private static final class ModuleSlot extends Slot {

        private final SensorSettingsMenu menu;
        private final int position;
        private final boolean placeholder;

        ModuleSlot(SensorSettingsMenu menu, Container container, int index, int x, int y) {
            super(container, index, x, y);
            this.menu = menu;
            this.position = index;
            this.placeholder = false;
        }

        ModuleSlot(SensorSettingsMenu menu, Container container, int index, int x, int y, int position) {
            super(container, index, x, y);
            this.menu = menu;
            this.position = position;
            // Placeholder slots never accept or yield items.
            this.placeholder = true;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Checks access against the menu's owner, since this method receives no player.
            // Placement also needs the slot to be active and accepted by the container.
            return !placeholder && isActive() && menu.mayUseModules(menu.owner)
                    && container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return !placeholder && menu.mayUseModules(player) && super.mayPickup(player);
        }

        @Override
        public int getMaxStackSize() {
            // Each module slot holds a single item.
            return 1;
        }

        @Override
        public boolean isActive() {
            // A real slot is active only while its position is below the current module slot
            // count, so a shrinking count hides slots.
            return !placeholder && position < menu.moduleSlotsForSlots();
        }
    }

    /**
     * The server reads the host directly, while the client uses the synced DATA_MODULE_SLOTS
     * value.
     */
    private int moduleSlotsForSlots() {
        if (host != null) return Math.min(MAX_MODULE_SLOTS, host.modules().slots());
        return moduleSlots();
    }

}
