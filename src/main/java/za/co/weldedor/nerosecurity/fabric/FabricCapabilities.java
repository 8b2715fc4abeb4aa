/*
 * Registers Fabric block lookups. Door, laser, camera and field block entities get energy access,
 * and the secure chest gets sided item storage. Each energy provider delegates to its device's
 * EnergyAccess.of(be, dir). The two door blocks are also registered by block and resolve through
 * DoorEnergyAccess.at. The chest's ContainerStorage is wrapped in GatedChestStorage, which asks
 * GatedChestAccess.allows on every call, so a change in access takes effect on the next operation.
 * register() is called by the Fabric initializer after NeroSecurityCommon.init() and the common
 * network registration.
 */
package za.co.weldedor.nerosecurity.fabric;

import java.util.Collections;
import java.util.Iterator;

import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

import za.co.weldedor.nerolandcore.platform.FabricEnergyLookup;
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
 * Registers the Fabric block capabilities: energy for the security and blast
 * doors, the laser grid node, the security camera and the field emitter, and
 * items for {@link SecureChestBlockEntity}, gated by its ACCESS check.
 */
public final class FabricCapabilities {

    private FabricCapabilities() {
    }

    public static void register() {
        FabricEnergyLookup.ENERGY.registerForBlockEntity(
                (be, dir) -> DoorEnergyAccess.of(be, dir),
                DoorRegistrations.SECURITY_DOOR_ENTITY.get());
        FabricEnergyLookup.ENERGY.registerForBlockEntity(
                (be, dir) -> DoorEnergyAccess.of(be, dir),
                DoorRegistrations.BLAST_DOOR_ENTITY.get());
        // This block-level provider ignores the passed state and block entity. It resolves energy
        // from the level, position and side alone.
        FabricEnergyLookup.ENERGY.registerForBlocks(
                (level, pos, state, be, dir) -> DoorEnergyAccess.at(level, pos, dir),
                DoorRegistrations.SECURITY_DOOR.get(),
                DoorRegistrations.BLAST_DOOR.get());
        FabricEnergyLookup.ENERGY.registerForBlockEntity(
                (be, dir) -> LaserEnergyAccess.of(be, dir),
                LaserRegistrations.LASER_GRID_NODE_ENTITY.get());
        FabricEnergyLookup.ENERGY.registerForBlockEntity(
                (be, dir) -> CameraEnergyAccess.of(be, dir),
                CameraRegistrations.SECURITY_CAMERA_ENTITY.get());
        FabricEnergyLookup.ENERGY.registerForBlockEntity(
                (be, dir) -> FieldEnergyAccess.of(be, dir),
                FieldRegistrations.EMITTER_BE.get());

        // The wrapper is built for each lookup around the chest's own sided ContainerStorage. It
        // caches no access decision.
        ItemStorage.SIDED.registerForBlockEntity(
                (be, dir) -> new GatedChestStorage(be,
                        ContainerStorage.of(be, dir)),
                ChestRegistrations.SECURE_CHEST_BLOCK_ENTITY.get());
    }

    /**
     * Wraps the chest's item storage so that, when the ACCESS gate turns the
     * chest away, it accepts nothing, yields nothing and shows no contents.
     */
    private static final class GatedChestStorage implements Storage<ItemVariant> {
        private final SecureChestBlockEntity be;
        private final Storage<ItemVariant> delegate;

        GatedChestStorage(SecureChestBlockEntity be, Storage<ItemVariant> delegate) {
            this.be = be;
            this.delegate = delegate;
        }

        /**
         * The gate is checked on every call rather than once at construction, so the answer
         * follows the chest's current access state.
         */
        private boolean open() {
            return GatedChestAccess.allows(be);
        }

        @Override
        public boolean supportsInsertion() {
            // The gate and the inner storage must both agree. A refused gate reports no insertion
            // support whatever the delegate says.
            return open() && delegate.supportsInsertion();
        }

        @Override
        public boolean supportsExtraction() {
            return open() && delegate.supportsExtraction();
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            // When the gate refuses, this returns 0 without calling the delegate. Nothing is moved
            // and nothing is added to the transaction.
            return open() ? delegate.insert(resource, maxAmount, transaction) : 0L;
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            return open() ? delegate.extract(resource, maxAmount, transaction) : 0L;
        }

        @Override
        public Iterator<StorageView<ItemVariant>> iterator() {
            // When the gate refuses, an empty iterator is returned. Code that enumerates the
            // storage views then sees an empty chest instead of its real contents.
            return open() ? delegate.iterator() : Collections.emptyIterator();
        }
    }
}
