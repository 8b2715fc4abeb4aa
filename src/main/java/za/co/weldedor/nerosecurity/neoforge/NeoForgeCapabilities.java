/*
 * Wires this mod's blocks into NeoForge's capability system so that cables, hoppers and pipes can
 * find them. register subscribes onRegisterCapabilities to the mod bus. When that event fires, it
 * attaches an energy provider to each powered block entity type and a position-based energy
 * provider to both door blocks. It also attaches an item handler to the secure chest. That handler
 * wraps the chest's own sided container and asks GatedChestAccess on every call whether to expose
 * it, so the gate can change between calls without anything being registered again.
 */
package za.co.weldedor.nerosecurity.neoforge;

import net.minecraft.core.Direction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import za.co.weldedor.nerolandcore.platform.NeoForgeEnergyLookup;
import za.co.weldedor.nerosecurity.block.camera.CameraEnergyAccess;
import za.co.weldedor.nerosecurity.block.chest.GatedChestAccess;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.block.laser.LaserEnergyAccess;
import za.co.weldedor.nerosecurity.energy.DoorEnergyAccess;
import za.co.weldedor.nerosecurity.energy.FieldEnergyAccess;
import za.co.weldedor.nerosecurity.registry.CameraRegistrations;
import za.co.weldedor.nerosecurity.registry.ChestRegistrations;
import za.co.weldedor.nerosecurity.registry.DoorRegistrations;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;
import za.co.weldedor.nerosecurity.registry.LaserRegistrations;

/**
 * Registers the side-aware energy capability for the doors, the laser grid
 * node, the security camera and the force-field emitter, and the gated item
 * capability for the secure chest.
 */
public final class NeoForgeCapabilities {
    private NeoForgeCapabilities() {}

    /**
     * RegisterCapabilitiesEvent is a mod-bus event, so this must be given the mod event bus, not
     * NeoForge.EVENT_BUS, and must be called before that event fires.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(NeoForgeCapabilities::onRegisterCapabilities);
    }

    /**
     * The provider lambdas run at lookup time, not here, so each Access class decides per call and
     * per side what to hand back. The registry holders are resolved with get() inside the event
     * because their values exist only once registration has run.
     */
    private static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(NeoForgeEnergyLookup.ENERGY, DoorRegistrations.SECURITY_DOOR_ENTITY.get(),
                (be, side) -> DoorEnergyAccess.of(be, side));
        // The blast door entity uses the same DoorEnergyAccess.of provider as the security door.
        event.registerBlockEntity(NeoForgeEnergyLookup.ENERGY, DoorRegistrations.BLAST_DOOR_ENTITY.get(),
                (be, side) -> DoorEnergyAccess.of(be, side));
        // Door blocks are also looked up by position, independent of the block entity.
        event.registerBlock(NeoForgeEnergyLookup.ENERGY,
                (level, pos, state, be, side) -> DoorEnergyAccess.at(level, pos, side),
                DoorRegistrations.SECURITY_DOOR.get(), DoorRegistrations.BLAST_DOOR.get());
        // The laser node, camera and emitter each use their own Access class, but with the same
        // (block entity, side) shape as the doors.
        event.registerBlockEntity(NeoForgeEnergyLookup.ENERGY, LaserRegistrations.LASER_GRID_NODE_ENTITY.get(),
                (be, side) -> LaserEnergyAccess.of(be, side));
        event.registerBlockEntity(NeoForgeEnergyLookup.ENERGY, CameraRegistrations.SECURITY_CAMERA_ENTITY.get(),
                (be, side) -> CameraEnergyAccess.of(be, side));
        event.registerBlockEntity(NeoForgeEnergyLookup.ENERGY, FieldRegistrations.EMITTER_BE.get(),
                (be, side) -> FieldEnergyAccess.of(be, side));
        // Hopper / pipe access to the chest, always through the gated wrapper.
        event.registerBlockEntity(Capabilities.Item.BLOCK, ChestRegistrations.SECURE_CHEST_BLOCK_ENTITY.get(),
                (be, side) -> {
                    // A null side defaults to UP.
                    Direction facing = side == null ? Direction.UP : side;
                    // The wrapper re-evaluates `GatedChestAccess.allows` per operation.
                    return new GatedChestItemHandler(be, facing);
                });
    }

    /**
     * The chest's item capability: a {@link DelegatingResourceHandler} over the
     * raw {@link WorldlyContainerWrapper} that presents an empty, immutable
     * inventory while the item gate is false and becomes fully interactive
     * while it is true. Gating is checked per operation.
     */
    private static final class GatedChestItemHandler
            extends DelegatingResourceHandler<ItemResource> {
        /**
         * Kept so that open() checks the gate against this live chest on every call, rather than
         * using a value captured at lookup.
         */
        private final SecureChestBlockEntity be;

        /**
         * facing picks which of the chest's sided slots the wrapped container exposes; the gate
         * check itself ignores it.
         */
        GatedChestItemHandler(SecureChestBlockEntity be, Direction facing) {
            super(new WorldlyContainerWrapper(be, facing));
            this.be = be;
        }

        /**
         * Every override below calls this first. So if the gate closes between a caller's size()
         * and its later insert(), the insert still returns 0.
         */
        private boolean open() {
            return GatedChestAccess.allows(be);
        }

        @Override
        public int size() {
            // Reporting 0 slots makes slot-walking callers see nothing: a loop from 0 to size()
            // runs zero times while the gate is shut.
            return open() ? super.size() : 0;
        }

        @Override
        public ItemResource getResource(int index) {
            // An index that is valid while open still reads as EMPTY while closed, so a caller
            // that cached slot indices finds nothing there.
            return open() ? super.getResource(index) : ItemResource.EMPTY;
        }

        @Override
        public long getAmountAsLong(int index) {
            return open() ? super.getAmountAsLong(index) : 0;
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            // With zero capacity, callers that check room before inserting skip the chest.
            return open() ? super.getCapacityAsLong(index, resource) : 0;
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // && short-circuits, so the wrapped container is not queried at all while the gate is
            // closed.
            return open() && super.isValid(index, resource);
        }

        @Override
        public int insert(int index, ItemResource resource, int amount,
                TransactionContext transaction) {
            // Returning 0 means nothing moved; the transaction is left untouched, so there is
            // nothing for the caller to roll back.
            return open() ? super.insert(index, resource, amount, transaction) : 0;
        }

        @Override
        public int insert(ItemResource resource, int amount,
                TransactionContext transaction) {
            // The slot-free insert lets the wrapped container choose the slots, but only after the
            // gate passes.
            return open() ? super.insert(resource, amount, transaction) : 0;
        }

        @Override
        public int extract(int index, ItemResource resource, int amount,
                TransactionContext transaction) {
            // Extraction is gated the same way, so a closed chest cannot be drained through a
            // known slot index.
            return open() ? super.extract(index, resource, amount, transaction) : 0;
        }

        @Override
        public int extract(ItemResource resource, int amount,
                TransactionContext transaction) {
            // The slot-free extract is gated like the others, so neither extract overload leaks
            // items while closed.
            return open() ? super.extract(resource, amount, transaction) : 0;
        }
    }
}
