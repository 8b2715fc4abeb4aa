// Stand-in for Minecraft's BlockEntity: the data a level keeps at a block position, saved through ValueInput/ValueOutput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Data kept at one block position for a block that has an entity. The level sets {@link #level}
 * when the entity is placed, and calls {@link #preRemoveSideEffects} then {@link #setRemoved}
 * when its block goes.
 */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected @Nullable Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** The level keeps this in step when the block's state changes but the entity stays. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the entity's data as changed, so the level knows it has something to save. */
    public void setChanged() {
        if (level != null) {
            level.blockEntityChanged(worldPosition);
        }
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Runs when the block at {@code pos} is about to be replaced or removed, before {@link #setRemoved}. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    /** Writes this entity's own data. */
    protected void saveAdditional(ValueOutput output) {
    }

    /** Reads this entity's own data (from a save, or from an update tag on a client). */
    protected void loadAdditional(ValueInput input) {
    }

    /** This entity's data as a tag (what {@link #saveAdditional} writes). */
    public final CompoundTag saveCustomOnly() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(new ValueOutput(tag));
        return tag;
    }

    /** Reads a tag made by {@link #saveCustomOnly}, or an update tag, into this entity. */
    public final void loadCustomOnly(CompoundTag tag) {
        loadAdditional(new ValueInput(tag));
    }

    /** The data sent to clients with a block update; none by default. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet sent to clients when the block is updated; null sends none. */
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** A block event for this entity (see Level#blockEvent); true when it was handled. */
    public boolean triggerEvent(int id, int param) {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + worldPosition + "]";
    }
}
