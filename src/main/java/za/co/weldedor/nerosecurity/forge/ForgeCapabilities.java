/*
 * Attaches Forge capabilities to the mod's security block entities as Forge builds their
 * capability providers. Doors, laser grid nodes, cameras and force-field emitters get an energy
 * capability, and the secure chest gets an item-handler capability. Each provider caches one
 * LazyOptional per queried side and clears those caches through the invalidation listener it
 * registers with the attach event. The wrappers keep no snapshot: every energy call runs the
 * device's access function again, and every item call checks GatedChestAccess again, so a change
 * in device state shows up on the next call.
 */
package za.co.weldedor.nerosecurity.forge;

import java.util.EnumMap;
import java.util.function.BiFunction;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.SidedInvWrapper;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.ForgeEnergyLookup;
import za.co.weldedor.nerosecurity.block.camera.CameraEnergyAccess;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlockEntity;
import za.co.weldedor.nerosecurity.block.chest.GatedChestAccess;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.block.laser.LaserEnergyAccess;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlockEntity;
import za.co.weldedor.nerosecurity.energy.DoorEnergyAccess;
import za.co.weldedor.nerosecurity.energy.FieldEnergyAccess;

/** Exposes device energy and gated secure-chest items to Forge capability queries. */
public final class ForgeCapabilities {
    /**
     * Keys passed to event.addCapability, one per attached capability, all in the mod's namespace.
     */
    private static final Identifier DOOR_ENERGY =
            Identifier.fromNamespaceAndPath("nerosecurity", "door_energy");
    private static final Identifier LASER_ENERGY =
            Identifier.fromNamespaceAndPath("nerosecurity", "laser_energy");
    private static final Identifier CAMERA_ENERGY =
            Identifier.fromNamespaceAndPath("nerosecurity", "camera_energy");
    private static final Identifier FIELD_ENERGY =
            Identifier.fromNamespaceAndPath("nerosecurity", "field_energy");
    private static final Identifier CHEST_ITEMS =
            Identifier.fromNamespaceAndPath("nerosecurity", "secure_chest_items");

    private ForgeCapabilities() {
    }

    /**
     * Nothing below is attached until this runs, because it is what puts the attach listener on
     * the block-entity capability bus.
     */
    public static void register() {
        AttachCapabilitiesEvent.BlockEntities.BUS.addListener(ForgeCapabilities::onAttachBlockEntity);
    }

    /**
     * The instanceof chain gives a block entity at most one provider. Each branch also registers
     * the provider's invalidate, so its cached LazyOptionals are invalidated when Forge
     * invalidates the entity's capabilities. Block entities of any other type get nothing.
     */
    private static void onAttachBlockEntity(AttachCapabilitiesEvent.BlockEntities event) {
        if (event.getObject() instanceof SecurityDoorBlockEntity door) {
            EnergyProvider<SecurityDoorBlockEntity> provider =
                    new EnergyProvider<>(door, DoorEnergyAccess::of);
            event.addCapability(DOOR_ENERGY, provider);
            event.addListener(provider::invalidate);
        } else if (event.getObject() instanceof LaserGridNodeBlockEntity node) {
            EnergyProvider<LaserGridNodeBlockEntity> provider =
                    new EnergyProvider<>(node, LaserEnergyAccess::of);
            event.addCapability(LASER_ENERGY, provider);
            event.addListener(provider::invalidate);
        } else if (event.getObject() instanceof SecurityCameraBlockEntity camera) {
            EnergyProvider<SecurityCameraBlockEntity> provider =
                    new EnergyProvider<>(camera, CameraEnergyAccess::of);
            event.addCapability(CAMERA_ENERGY, provider);
            event.addListener(provider::invalidate);
        } else if (event.getObject() instanceof ForceFieldEmitterBlockEntity emitter) {
            EnergyProvider<ForceFieldEmitterBlockEntity> provider =
                    new EnergyProvider<>(emitter, FieldEnergyAccess::of);
            event.addCapability(FIELD_ENERGY, provider);
            event.addListener(provider::invalidate);
        } else if (event.getObject() instanceof SecureChestBlockEntity chest) {
            ChestProvider provider = new ChestProvider(chest);
            event.addCapability(CHEST_ITEMS, provider);
            event.addListener(provider::invalidate);
        }
    }

    /**
     * Resolves the backing storage on every operation instead of caching it; a missing
     * storage reads as empty and accepts nothing.
     */
    private record DynamicEnergy<B extends BlockEntity>(
            B be, BiFunction<B, @Nullable Direction, NeroEnergyStorage> resolver,
            @Nullable Direction side) implements NeroEnergyStorage {

        /**
         * Resolves the storage again with the side this wrapper was built for, which is null for
         * unsided queries. The result may be null.
         */
        private @Nullable NeroEnergyStorage current() {
            return resolver.apply(be, side);
        }

        @Override
        public long getAmount() {
            NeroEnergyStorage s = current();
            // When no storage resolves, getAmount and getCapacity read 0, and insert and extract
            // return 0. A caller offering 1000 energy therefore sees none accepted.
            return s == null ? 0L : s.getAmount();
        }

        @Override
        public long getCapacity() {
            NeroEnergyStorage s = current();
            return s == null ? 0L : s.getCapacity();
        }

        @Override
        public long insert(long maxAmount, boolean simulate) {
            NeroEnergyStorage s = current();
            return s == null ? 0L : s.insert(maxAmount, simulate);
        }

        @Override
        public long extract(long maxAmount, boolean simulate) {
            NeroEnergyStorage s = current();
            return s == null ? 0L : s.extract(maxAmount, simulate);
        }
    }

    /**
     * Hands out energy wrappers for one block entity and reuses them per side, so invalidate can
     * reach every LazyOptional it has given out.
     */
    private static final class EnergyProvider<B extends BlockEntity> implements ICapabilityProvider {
        private final B be;
        private final BiFunction<B, @Nullable Direction, NeroEnergyStorage> resolver;
        /**
         * sided holds one LazyOptional per queried direction. unsided is the one for null-side
         * queries and is created on first use.
         */
        private final EnumMap<Direction, LazyOptional<NeroEnergyStorage>> sided = new EnumMap<>(Direction.class);
        private @Nullable LazyOptional<NeroEnergyStorage> unsided;

        EnergyProvider(B be, BiFunction<B, @Nullable Direction, NeroEnergyStorage> resolver) {
            this.be = be;
            this.resolver = resolver;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            // Any capability other than ForgeEnergyLookup.ENERGY gets an empty optional.
            if (cap != ForgeEnergyLookup.ENERGY) return LazyOptional.empty();
            if (side == null) {
                // Building unsided lazily and storing it means repeated null-side queries share
                // one instance, which invalidate can later find.
                if (unsided == null) unsided = LazyOptional.of(() -> new DynamicEnergy<>(be, resolver, null));
                return unsided.cast();
            }
            // LazyOptional.of takes a supplier, so the DynamicEnergy is built only when a caller
            // resolves the optional. Each wrapper passes its own direction to the resolver; a
            // query from NORTH resolves with NORTH.
            return sided.computeIfAbsent(side,
                    d -> LazyOptional.of(() -> new DynamicEnergy<>(be, resolver, d))).cast();
        }

        /**
         * Invalidates the cached optionals and then drops them. Later queries then build fresh
         * optionals instead of returning ones that are already invalidated.
         */
        void invalidate() {
            if (unsided != null) {
                unsided.invalidate();
                unsided = null;
            }
            sided.values().forEach(LazyOptional::invalidate);
            sided.clear();
        }
    }

    /**
     * Hands out one gated item handler per side of a secure chest and reuses it on later queries
     * from that side.
     */
    private static final class ChestProvider implements ICapabilityProvider {
        private final SecureChestBlockEntity chest;
        private final EnumMap<Direction, LazyOptional<IItemHandler>> sided = new EnumMap<>(Direction.class);

        ChestProvider(SecureChestBlockEntity chest) {
            this.chest = chest;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
            // The fully qualified name is needed because this class is also called
            // ForgeCapabilities.
            if (cap != net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER) {
                return LazyOptional.empty();
            }
            // A null side is treated as UP. Unsided queries therefore share the UP handler and the
            // slots the chest exposes on its top face.
            Direction d = side == null ? Direction.UP : side;
            return sided.computeIfAbsent(d,
                    k -> LazyOptional.of(() -> new GatedChestItemHandler(chest, k))).cast();
        }

        /**
         * Invalidates and forgets every cached handler optional, so the next query builds new
         * ones.
         */
        void invalidate() {
            sided.values().forEach(LazyOptional::invalidate);
            sided.clear();
        }
    }

    /**
     * A side-aware item handler that re-asks {@link GatedChestAccess} on every call and
     * behaves as an empty, closed inventory while access is denied.
     */
    private static final class GatedChestItemHandler implements IItemHandler {
        private final SecureChestBlockEntity be;
        private final SidedInvWrapper delegate;

        /**
         * SidedInvWrapper maps this handler's slot indices onto the chest slots reported for the
         * given face.
         */
        GatedChestItemHandler(SecureChestBlockEntity be, Direction side) {
            this.be = be;
            this.delegate = new SidedInvWrapper(be, side);
        }

        /**
         * Checked again on every call with no caching, so granting or revoking access takes effect
         * on the very next operation.
         */
        private boolean open() {
            return GatedChestAccess.allows(be);
        }

        @Override
        public int getSlots() {
            // While access is denied the handler reports zero slots, so callers that loop over
            // slots find nothing.
            return open() ? delegate.getSlots() : 0;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return open() ? delegate.getStackInSlot(slot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // When access is denied, the whole stack is returned, which means nothing was
            // inserted. Offering 16 items while closed returns those same 16.
            return open() ? delegate.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return open() ? delegate.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            // A limit of 0 while closed means no amount fits in any slot.
            return open() ? delegate.getSlotLimit(slot) : 0;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The && short-circuits, so the delegate is not asked when access is denied.
            return open() && delegate.isItemValid(slot, stack);
        }
    }
}
