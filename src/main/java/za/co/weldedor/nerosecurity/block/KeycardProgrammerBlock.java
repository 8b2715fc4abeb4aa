/*
 * Programmer block whose server-side use, handed over by the base device block, looks up the
 * installation linked at this position, checks the player's view access, and then sends a data
 * snapshot followed by the programmer menu. An unlinked programmer only shows an overlay message;
 * a refused player gets the decision's message plus the shared deny feedback.
 */
package za.co.weldedor.nerosecurity.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.block.entity.KeycardProgrammerBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloadHandlers;
import za.co.weldedor.nerosecurity.platform.VersionCompat;

/**
 * The keycard programmer. Using a linked programmer opens its menu for players who may view the
 * installation; an unlinked one only says so.
 */
public class KeycardProgrammerBlock extends SecurityDeviceBlock<KeycardProgrammerBlockEntity> {

    public static final MapCodec<KeycardProgrammerBlock> CODEC = BlockCodecs.simple(KeycardProgrammerBlock::new);

    /**
     * Passing the entity class lets the base block hand useOnServer only a
     * KeycardProgrammerBlockEntity and skip the use otherwise.
     */
    public KeycardProgrammerBlock(BlockBehaviour.Properties props) {
        super(props, KeycardProgrammerBlockEntity.class);
    }

    @Override
    protected MapCodec<KeycardProgrammerBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KeycardProgrammerBlockEntity(pos, state);
    }

    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player,
            KeycardProgrammerBlockEntity programmer) {
        // The lookup key is built from both the level and the position.
        DevicePos at = DevicePos.of(level, pos);
        Installation installation = SecurityInstallations.get(level.getServer()).atDevice(at).orElse(null);
        if (installation == null) {
            VersionCompat.overlay(player, Component.translatable("programmer.nerosecurity.unlinked"));
            return;
        }
        // View access is resolved by the payload handlers rather than here, and the same decision
        // is passed on with the snapshot.
        AccessDecision decision = ProgrammerPayloadHandlers.resolveView(player, installation, at);
        if (!decision.allowed()) {
            VersionCompat.overlay(player, decision.message());
            // The message and the denial feedback at this block's position are both given before
            // returning, so no snapshot or menu reaches a refused player.
            SecurityDevice.denyFeedback(player, pos);
            return;
        }
        // The snapshot goes out before the menu opens; the screen shows nothing useful without it.
        ProgrammerPayloadHandlers.sendSnapshot(player, programmer, installation, decision, null);
        // Opening follows the snapshot; the menu is opened on the programmer entity itself.
        MenuOpener.open(player, programmer);
    }
}
