/*
 * Holds a security hub's link to an installation, keeps the hub's lockdown state and recording
 * flag in step with that installation, and opens the hub menu. On the server, visualTick throttles
 * calls to refreshVisual. refreshVisual reads the installation through installation() and pushes
 * changes to clients, either as a block-state change or as an update packet carrying only the
 * recording flag. The installation id is persisted. Removing the hub orphans its installation
 * unless markDissolving was called first or this position is not the installation's recorded hub.
 */
package za.co.weldedor.nerosecurity.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.SecurityHubBlock;
import za.co.weldedor.nerosecurity.block.VisualState;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.SecurityHubMenu;
import za.co.weldedor.nerosecurity.registry.NeroSecurityBlockEntities;

/** Per-hub block entity: the installation link, the recording-synced visual state, and the hub's menu. */
public class SecurityHubBlockEntity extends BlockEntity implements MenuProvider {

    private static final String TAG_INSTALLATION = "installation";
    public static final String KEY_RECORDING = "Recording";

    /**
     * Null means unbound, in which case installation() yields null and no menu opens.
     */
    @Nullable
    private UUID installationId;
    /**
     * This is set only by markDissolving and never saved, so it lasts only for this entity
     * instance.
     */
    private boolean dissolving;
    /** Recording indicator, synced to the client. */
    private boolean recording;

    public SecurityHubBlockEntity(BlockPos pos, BlockState state) {
        super(NeroSecurityBlockEntities.SECURITY_HUB.get(), pos, state);
    }

    @Nullable
    public UUID installationId() {
        return installationId;
    }

    public void bind(UUID id) {
        this.installationId = id;
        // setChanged makes sure the new id is written on the next save.
        setChanged();
    }

    /** Skips orphaning the installation when the hub is removed during a planned dissolve. */
    public void markDissolving() {
        this.dissolving = true;
    }

    /** The bound installation from server data, or null if none/unbound. */
    @Nullable
    public Installation installation(@Nullable MinecraftServer server) {
        if (installationId == null || server == null) {
            return null;
        }
        // This is also null when the server data no longer holds an installation with this id.
        return SecurityInstallations.get(server).byId(installationId).orElse(null);
    }

    /** Whether the recording indicator is set. */
    public boolean isRecording() {
        return recording;
    }

    /** Ticker body: throttled refresh of the lockdown property and recording indicator. */
    public void visualTick(Level level, BlockPos pos) {
        // Clients skip the refresh, because visual changes reach them from the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // VisualState.refreshDue uses the game time and the packed position to decide whether this
        // tick refreshes.
        if (VisualState.refreshDue(level.getGameTime(), pos.asLong())) {
            refreshVisual(serverLevel);
        }
    }

    /**
     * Recompute the lockdown property and recording indicator from the
     * installation now. No-op if the block is no longer a hub or this entity
     * was removed.
     */
    public void refreshVisual(ServerLevel serverLevel) {
        Installation installation = installation(serverLevel.getServer());
        BlockState state = serverLevel.getBlockState(worldPosition);
        // Stops the refresh after the hub was replaced or its entity removed, so setBlock never
        // writes LOCKDOWN onto another block.
        if (!(state.getBlock() instanceof SecurityHubBlock) || isRemoved()) {
            return;
        }
        boolean lockdown = VisualState.lockdownShown(installation);
        // The block is rewritten only when the property differs. UPDATE_CLIENTS lets clients see
        // the change without neighbour updates.
        if (state.getValue(SecurityHubBlock.LOCKDOWN) != lockdown) {
            state = state.setValue(SecurityHubBlock.LOCKDOWN, lockdown);
            serverLevel.setBlock(worldPosition, state, Block.UPDATE_CLIENTS);
        }

        boolean nowRecording = VisualState.recording(installation);
        if (nowRecording != recording) {
            recording = nowRecording;
            // recording is block-entity data, not block state. Sending a block update makes the
            // server send getUpdatePacket's data to clients.
            serverLevel.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the recording flag is sent, and the installation id stays on the server.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(KEY_RECORDING, recording);
        return tag;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (installationId != null) {
            // Nothing is written when the hub is unbound, and recording is never saved to disk.
            output.putString(TAG_INSTALLATION, installationId.toString());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // KEY_RECORDING appears only in getUpdateTag's data. On the client this reads the synced
        // flag, and when loading saved data it falls back to false.
        recording = input.getBooleanOr(KEY_RECORDING, false);
        String raw = input.getStringOr(TAG_INSTALLATION, "");
        try {
            // An empty or malformed stored id leaves the hub unbound instead of failing the load.
            installationId = raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException malformed) {
            installationId = null;
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Nothing happens during a planned dissolve, when the hub is unbound, or on the client.
        if (dissolving || installationId == null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Installation installation = installation(serverLevel.getServer());
        // The installation is orphaned only if this position is its recorded hub, so a stale id on
        // a hub elsewhere leaves it alone.
        if (installation != null && installation.hubPos() != null
                && DevicePos.of(serverLevel, pos).equals(installation.hubPos())) {
            InstallationService.orphanByLoss(serverLevel.getServer(), installation);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("hub.nerosecurity.title");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Unbound hubs and entities without a level open no menu.
        if (installationId == null || level == null) {
            return null;
        }
        return new SecurityHubMenu(containerId, inventory, installationId,
                ContainerLevelAccess.create(level, worldPosition));
    }
}
