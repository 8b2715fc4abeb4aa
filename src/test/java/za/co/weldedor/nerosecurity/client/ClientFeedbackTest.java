/*
 * Checks what Alice's client does with the server's device feedback and force-field passability.
 * Setup links a powered door and a powered south-facing emitter to her hub. Sounds are read from
 * the client level's played-sound list from a given index onward. Collision is tested against the
 * client player's context. Switching the host's active player disconnects the client, and the
 * tests check that its door state, field passability and flash caches are emptied. A last test
 * drives the gallery capture command and counts screenshot files per tick.
 */
package za.co.weldedor.nerosecurity.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.screen.door.ClientDoorState;
import za.co.weldedor.nerosecurity.command.GalleryLayout;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;

/**
 * What the client does with the server's device feedback and field passability, what it forgets
 * on disconnect, and the gallery capture command.
 */
class ClientFeedbackTest {
    private static final BlockPos DOOR = new BlockPos(4, 64, 0);
    /**
     * Two blocks south of the emitter at 6 64 10, a cell inside its field, as the ForceFieldBlock
     * assertion confirms.
     */
    private static final BlockPos CELL = new BlockPos(6, 64, 12);

    private final TestHost host = new TestHost();
    private final Minecraft client = Minecraft.getInstance();

    /**
     * Alice's hub at 0 64 0, a powered door at 4 64 0 and a powered emitter at 6 64 10 facing south
     * (away from other tests' emitters: field cooldowns outlive a test's server).
     */
    @BeforeEach
    void placeLinkedDevices() {
        host.join("Alice");
        // The two energy commands power the door and the emitter before any test uses them.
        host.run("tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 4 64 0",
                "give force_field_emitter", "place 6 64 10 south", "give linking_tool", "use 0 64 0 sneak",
                "use 4 64 0", "use 6 64 10", "give security_hub 0", "energy 4 64 0 20000", "energy 6 64 10 4000");
    }

    private List<SecuritySounds> soundsAt(BlockPos pos, int from) {
        // Only sounds played after index from and located at pos are kept; each is mapped to DENY
        // or ACCEPT when its event matches, and other sounds are dropped.
        List<ClientLevel.PlayedSound> played = client.level.playedSounds();
        return played.subList(from, played.size()).stream().filter(s -> s.pos().equals(pos))
                .flatMap(s -> Stream.of(SecuritySounds.DENY, SecuritySounds.ACCEPT).filter(c -> c.event() == s.sound()))
                .toList();
    }

    private boolean collides() {
        // A non-empty collision shape for the local player's context means the field blocks that
        // player.
        return !client.level.getBlockState(CELL).getCollisionShape(client.level, CELL, CollisionContext.of(client.player)).isEmpty();
    }

    @Test
    void aDeniedUsePlaysTheDenySoundAndFlashesWhileAGrantedOneOnlyChimes() {
        int before = client.level.playedSounds().size();
        host.run("use 4 64 0");
        // A granted use yields exactly one ACCEPT at the door and no flash.
        assertEquals(List.of(SecuritySounds.ACCEPT), soundsAt(DOOR, before));
        assertFalse(ClientDeviceFeedback.flashing(DOOR, client.level.getGameTime()));

        host.join("Bob");
        host.run("tp 2 64 2", "tick 40");
        before = client.level.playedSounds().size();
        host.run("use 4 64 0");
        assertEquals(List.of(SecuritySounds.DENY), soundsAt(DOOR, before));
        assertTrue(ClientDeviceFeedback.flashing(DOOR, client.level.getGameTime()));
        // After FLASH_TICKS more ticks of game time the flash has expired.
        host.run("tick " + ClientDeviceFeedback.FLASH_TICKS);
        assertFalse(ClientDeviceFeedback.flashing(DOOR, client.level.getGameTime()));
    }

    @Test
    void theHostPrintsTheDenyToneTheClientPlays() {
        host.join("Bob");
        List<String> out = host.run("tp 2 64 2", "use 4 64 0");
        assertTrue(out.contains("client sound " + SecuritySounds.DENY.event().location() + " at 4 64 0"), out::toString);
    }

    @Test
    void theLocalPlayerPassesTheFieldOnlyWhenTheServerSaysSo() {
        // The field needs ticks after powering before its blocks exist on the client.
        host.run("tick 2");
        assertTrue(client.level.getBlockState(CELL).getBlock() instanceof ForceFieldBlock);
        assertFalse(collides(), "Alice is a member");
        host.join("Bob");
        // Joining Bob makes him the local player, and the field's shape follows his passability.
        assertTrue(collides(), "Bob is not");
    }

    @Test
    void switchingPlayersDisconnectsTheClientAndEmptiesItsCaches() {
        host.join("Bob");
        // Fills all three caches: Bob's denied use flashes the door, the tick brings in Alice's
        // field passability, and her sneak-use opens door state.
        host.run("tp 2 64 2", "use 4 64 0", "as Alice", "tick 2", "use 4 64 0 sneak");
        assertTrue(ClientFieldPassability.size() > 0 && ClientDoorState.current() != null);
        host.run("as Bob", "use 4 64 0");
        assertTrue(ClientDeviceFeedback.flashing(DOOR, client.level.getGameTime()));

        // Switching back to Alice disconnects Bob's client, which must clear the field
        // passability, the door state and the flash.
        host.run("as Alice");
        assertEquals(0, ClientFieldPassability.size());
        assertNull(ClientDoorState.current());
        assertFalse(ClientDeviceFeedback.flashing(DOOR, client.level.getGameTime()));
    }

    @Test
    void galleryCaptureTakesOneShotATick() throws IOException {
        List<String> out = host.run("client /nsgallery capture 0 64 0");
        // The command announces 17 devices around the given origin and then takes one screenshot
        // per client tick.
        assertTrue(out.contains("client chat: Gallery capture: 17 devices around 0 64 0, one a tick."), out::toString);
        Path shots = host.folder.resolve("screenshots/gallery");
        host.run("tick 2");
        try (Stream<Path> files = Files.list(shots)) {
            // Two ticks after the command give two files.
            assertEquals(2, files.count());
        }
        BlockPos third = GalleryLayout.devices().get(2).at(new BlockPos(0, 64, 0));
        // After two shots the player stands 4 blocks south of the third device with yaw 180,
        // facing north toward it.
        assertEquals(third.offset(0, 0, 4), client.player.blockPosition(), "the next device is in view, from the south");
        assertEquals(180.0F, client.player.getYRot());
        // Fifteen more ticks finish the 17 shots; the further 5 ticks must add no files.
        assertTrue(host.run("tick 15").contains("client chat: Gallery capture done: 17 shots."));
        host.run("tick 5");
        try (Stream<Path> files = Files.list(shots)) {
            assertEquals(17, files.count(), "an idle harness takes no shot");
        }
    }
}
