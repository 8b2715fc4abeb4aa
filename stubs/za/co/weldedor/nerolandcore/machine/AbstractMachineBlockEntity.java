// Stand-in for NeroLandCore's AbstractMachineBlockEntity: a block entity with an energy buffer and side config.
package za.co.weldedor.nerolandcore.machine;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.sideconfig.SideConfig;
import za.co.weldedor.nerolandcore.sideconfig.SideConfigComponent;

/**
 * A machine: an energy buffer of a fixed capacity whose insert and extract are limited per call,
 * an optional side config, and a per-tick body {@link #serverTick} run on the server by
 * {@link #tick}. The buffer and side config are saved with the block entity.
 */
public abstract class AbstractMachineBlockEntity extends BlockEntity {
    private static final String KEY_ENERGY = "Energy";
    private static final String KEY_SIDE_CONFIG = "SideConfig";

    protected final EnergyBuffer energy;
    protected @Nullable SideConfigComponent sideConfig;

    /**
     * A machine holding up to {@code capacity} energy, accepting up to {@code maxInsert} and giving
     * up to {@code maxExtract} per call from outside. {@code itemHandler} would say what an item
     * stack put into the machine yields; this stand-in's machines hold no items, so it is not asked.
     */
    protected AbstractMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int capacity,
            int maxInsert, int maxExtract, Function<ItemStack, ?> itemHandler) {
        super(type, pos, state);
        this.energy = new EnergyBuffer(capacity, maxInsert, maxExtract, this::setChanged);
    }

    /** Runs the machine's tick on the server side; usable as a block-entity ticker. */
    public static <T extends AbstractMachineBlockEntity> void tick(Level level, BlockPos pos, BlockState state,
            T machine) {
        if (level instanceof ServerLevel && !machine.isRemoved()) {
            machine.serverTick(level, pos, state);
        }
    }

    /** The machine's per-tick work on the server; nothing by default. */
    protected void serverTick(Level level, BlockPos pos, BlockState state) {
    }

    /** Gives the machine a side config, replacing any it had. */
    protected void installSideConfig(SideConfig config) {
        this.sideConfig = new SideConfigComponent(config);
        setChanged();
    }

    /** The side config shown to players and automation; null when the machine shows none. */
    public @Nullable SideConfigComponent sideConfig() {
        return sideConfig;
    }

    public NeroEnergyStorage getEnergy() {
        return energy;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong(KEY_ENERGY, energy.getAmount());
        if (sideConfig != null) {
            sideConfig.save(output.child(KEY_SIDE_CONFIG));
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        energy.load(input.getLongOr(KEY_ENERGY, 0L));
        if (sideConfig != null) {
            sideConfig.load(input.childOrEmpty(KEY_SIDE_CONFIG));
        }
    }

    /**
     * The machine's energy. {@link #insert} and {@link #extract} are the outside's way in and are
     * limited per call; {@link #consume} is the machine's own use, limited only by what is stored.
     */
    public static final class EnergyBuffer implements NeroEnergyStorage {
        private final long capacity;
        private final long maxInsert;
        private final long maxExtract;
        private final Runnable onChange;
        private long amount;

        EnergyBuffer(long capacity, long maxInsert, long maxExtract, Runnable onChange) {
            this.capacity = Math.max(0L, capacity);
            this.maxInsert = Math.max(0L, maxInsert);
            this.maxExtract = Math.max(0L, maxExtract);
            this.onChange = onChange;
        }

        @Override
        public long getAmount() {
            return amount;
        }

        @Override
        public long getCapacity() {
            return capacity;
        }

        @Override
        public long insert(long max, boolean simulate) {
            long accepted = Math.max(0L, Math.min(Math.min(max, maxInsert), capacity - amount));
            if (!simulate && accepted > 0) {
                amount += accepted;
                onChange.run();
            }
            return accepted;
        }

        @Override
        public long extract(long max, boolean simulate) {
            long given = Math.max(0L, Math.min(Math.min(max, maxExtract), amount));
            if (!simulate && given > 0) {
                amount -= given;
                onChange.run();
            }
            return given;
        }

        /** Uses up to {@code wanted} energy; takes what is there when short. Returns what was used. */
        public long consume(long wanted) {
            long used = Math.max(0L, Math.min(wanted, amount));
            if (used > 0) {
                amount -= used;
                onChange.run();
            }
            return used;
        }

        private void load(long saved) {
            amount = Math.max(0L, Math.min(saved, capacity));
        }
    }
}
