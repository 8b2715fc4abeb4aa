package za.co.weldedor.nerosecurity.block.field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * State stamp on a single force-field cell. Carries the position of the emitter
 * that owns this cell so passability can be resolved against it on both sides.
 */
public class ForceFieldBlockEntity extends BlockEntity {

    /**
     * These key names are written into saved chunks and sync tags; renaming them makes existing
     * cells load with no emitter.
     */
    private static final String KEY_HAS_EMITTER = "HasEmitter";
    private static final String KEY_EMITTER = "Emitter";

    /** Null until the emitter stamps this cell — explicit absence, not BlockPos.ZERO. */
    private @Nullable BlockPos emitterPos;

    public ForceFieldBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public @Nullable BlockPos emitterPos() {
        return emitterPos;
    }

    public void setEmitterPos(BlockPos pos) {
        // Stored as an immutable copy so a caller's mutable position can't move the emitter
        // afterwards.
        this.emitterPos = pos == null ? null : pos.immutable();
        setChanged();
        // Client-side calls and cells not yet in a level only mark the entity changed.
        if (level != null && !level.isClientSide()) {
            // Push an update so clients in range learn the new emitter position.
            BlockState state = getBlockState();
            // The old and new states are identical; only block-entity data changed, and the flag
            // limits this to a client notification.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // A bare 0,0,0 emitter pos is a legitimate coordinate, so presence needs its own key.
        output.putBoolean(KEY_HAS_EMITTER, emitterPos != null);
        if (emitterPos != null) {
            output.putLong(KEY_EMITTER, emitterPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing HasEmitter key reads as no emitter; if HasEmitter is true but Emitter is
        // missing, the fallback gives 0,0,0.
        emitterPos = input.getBooleanOr(KEY_HAS_EMITTER, false)
                ? BlockPos.of(input.getLongOr(KEY_EMITTER, 0L))
                : null;
    }

    // -- Client sync ---------------------------------------------------------------

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Mirrors the save keys so the client's loadAdditional decodes the sync tag with the same
        // presence rule.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(KEY_HAS_EMITTER, emitterPos != null);
        if (emitterPos != null) {
            tag.putLong(KEY_EMITTER, emitterPos.asLong());
        }
        return tag;
    }
}
