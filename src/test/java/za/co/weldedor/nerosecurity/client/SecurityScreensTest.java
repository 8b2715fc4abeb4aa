/*
 * Drives the eight device screens on Alice's client. Setup places and links every device around
 * her hub. Each test uses a device with "open", which runs one client tick so the screen can fill
 * from the server's snapshot, then clicks controls by label and ticks again so the server's
 * answering snapshot is shown. The checks cover the server state in the store or block entity and
 * the screen's new text. Further tests cover rename and cancel, chat-based erasure, a press the
 * server never answers, and menu closing on disconnect, close or distance.
 */
package za.co.weldedor.nerosecurity.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.block.alarm.AlarmResponse;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlockEntity;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.block.entity.KeycardProgrammerBlockEntity;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlockEntity;
import za.co.weldedor.nerosecurity.client.screen.door.ClientDoorState;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.field.FieldShape;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;
import za.co.weldedor.nerosecurity.sensor.SensorEntityMode;

/**
 * The eight screens as Alice's client shows them: opened by using the device, filled from the
 * server's snapshot, and each control's payload answered by a new snapshot after a client tick.
 */
class SecurityScreensTest {
    private final TestHost host = new TestHost();
    private final ServerLevel level = host.server.overworld();
    private ServerPlayer alice;
    private SecurityInstallations store;
    private Installation installation;

    /** Alice's hub at 0 64 0 with every device linked around her, her hands empty. */
    @BeforeEach
    void placeLinkedDevices() {
        alice = host.join("Alice");
        // Each device is placed and then used while holding the linking tool after the hub's
        // sneak-use, which links it.
        host.run("tp 2 64 2", "give security_hub", "place 0 64 0", "give keycard_programmer", "place 2 64 0",
                "give security_door", "place 4 64 0", "give secure_chest", "place 6 64 0", "give security_camera",
                "place 8 64 0", "give alarm", "place 0 64 4", "give security_monitor", "place 2 64 4",
                "give force_field_emitter", "place 4 64 4", "give laser_grid_node 2", "place 0 65 8 east",
                "place 5 65 8 west", "give linking_tool", "use 0 64 0 sneak", "use 2 64 0", "use 4 64 0",
                "use 6 64 0", "use 8 64 0", "use 0 64 4", "use 2 64 4", "use 4 64 4", "use 0 65 8", "use 5 65 8",
                "give security_hub 0");
        store = SecurityInstallations.get(host.server);
        // Index 0 relies on the single hub placed above being the only installation.
        installation = store.all().get(0);
    }

    /** The texts of the shown screen. */
    private String screen() {
        return String.join("\n", host.run("screen"));
    }

    /** Uses the device, lets a client tick pass and returns the screen's texts. */
    private String open(String use) {
        host.run(use, "tick");
        return screen();
    }

    private <T> T at(int x, int y, int z) {
        // The cast is unchecked, so a mismatch between the block entity and the caller's type
        // surfaces as a ClassCastException where the result is assigned.
        @SuppressWarnings("unchecked")
        T be = (T) level.getBlockEntity(new BlockPos(x, y, z));
        return be;
    }

    @Test
    void hubStartsALockdownAndItsPrivacyTabOptsOut() {
        String shown = open("use 0 64 0");
        // With Alice as the only member and no "Waiting" text, the snapshot has arrived and no
        // press is pending.
        assertTrue(shown.contains("Alice") && shown.contains("Members (1)") && !shown.contains("Waiting"), shown);
        host.run("click Start lockdown", "click Lock down", "tick");
        // The two clicks, start then confirm, put the installation into lockdown.
        assertTrue(store.byId(installation.id()).orElseThrow().lockdown().active());
        shown = screen();
        assertTrue(shown.contains("End lockdown") && shown.contains("Lockdown started."), shown);

        host.run("click Privacy", "tick");
        assertTrue(screen().contains("Only strangers are logged"));
        // The server takes one privacy call in 10 ticks.
        host.run("tick 10", "click Opt out", "tick");
        assertTrue(screen().contains("Opt back in"));
        assertTrue(String.join("\n", host.run("/nerosecurity privacy status")).contains("opted out"));
    }

    @Test
    void thePencilAndACutShortCancelAreClickedByTheirMessage() {
        open("use 0 64 0");
        String name = installation.name();
        // The typed text begins with a space, so the saved name is the old name followed by "
        // Vault".
        host.run("click Rename", "type  Vault", "tick", "click Save", "tick");
        assertEquals(name + " Vault", store.byId(installation.id()).orElseThrow().name());
        // The second output line is the answer to the Cancel click, showing it was found even
        // though the add-member flow was cut short.
        assertEquals(List.of("clicked Cancel"), host.run("click Add member", "click Cancel").subList(1, 2));
    }

    @Test
    void enterInTheChatThePrivacyTabOpenedErasesThePlayersData() {
        open("use 0 64 0");
        // The privacy tab's erase button leads to an open chat, and pressing enter there sends the
        // erase request.
        host.run("click Privacy", "tick", "click Erase my data", "click Open chat", "tick");
        assertTrue(host.run("enter").contains("Alice chat: Your data was erased."));
        // After erasure Alice has no member row left in the store.
        assertFalse(store.hasMemberRow(alice.getUUID()));
    }

    @Test
    void switchingPlayersClosesTheMenuSoSwitchingBackOpensAFilledScreen() {
        open("use 4 64 0 sneak");
        // Joining Bob and switching back disconnects Alice's client; the second open must show a
        // filled screen rather than stale or empty state.
        host.join("Bob");
        host.run("as Alice");
        assertTrue(open("use 4 64 0 sneak").contains("Linked to Installation"));
    }

    @Test
    void programmerWritesTheCardInItsSlot() {
        KeycardProgrammerBlockEntity programmer = at(2, 64, 0);
        // A blank keycard goes into slot 0 before the screen opens so the Write control has a card
        // to program.
        programmer.container().setItem(0, new ItemStack(NeroSecurityItems.KEYCARD.get()));
        assertTrue(open("use 2 64 0").contains("0 / 512 cards"));
        host.run("click Write", "tick");
        assertNotNull(NeroSecurityDataComponents.keycard(programmer.cardStack()));
        // Writing both stores component data on the card and issues one card in the installation,
        // so the counter goes from 0 to 1 out of 512.
        assertEquals(1, store.byId(installation.id()).orElseThrow().cardCount());
        assertTrue(screen().contains("1 / 512 cards"));
    }

    @Test
    void doorSettingsRaiseTheLevel() {
        // The door is unpowered, so its energy reads zero of its 20,000 capacity.
        assertTrue(open("use 4 64 0 sneak").contains("0 / 20,000"));
        host.run("click Officer", "tick");
        assertEquals(AccessLevel.OFFICER, this.<SecurityDoorBlockEntity>at(4, 64, 0).settings().minLevel());
        String shown = screen();
        // Raising the level to Officer also shows a line about what running security adds.
        assertTrue(shown.contains("Door settings saved.") && shown.contains("— Runs security: adds"), shown);
    }

    @Test
    void chestSettingsOpenOnASneakUseWithAnEmptyHand() {
        // The installation has no automation level set, so the screen reports that hoppers and
        // pipes are blocked.
        assertTrue(open("use 6 64 0 sneak").contains("No automation policy, so hoppers and pipes are blocked."));
        host.run("click Keycard only", "tick");
        assertTrue(this.<SecureChestBlockEntity>at(6, 64, 0).settings().keycardOnly());
        assertTrue(screen().contains("Chest settings saved."));
    }

    @Test
    void sensorSettingsOfACameraAndALaserNode() {
        assertTrue(open("use 8 64 0").contains("Reacts to: Players and hostiles"));
        host.run("click 120°", "tick");
        assertEquals(120, this.<SecurityCameraBlockEntity>at(8, 64, 0).sensorSettings().fovDegrees());
        assertTrue(screen().contains("Sensor settings saved."));

        host.run("close");
        assertTrue(open("use 0 65 8").contains("Laser"));
        host.run("click All living", "tick");
        assertEquals(SensorEntityMode.ALL_LIVING, this.<LaserGridNodeBlockEntity>at(0, 65, 8).sensorSettings().entityMode());
        assertTrue(screen().contains("Sensor settings saved."));
    }

    @Test
    void alarmTogglesItsSirenAndIsSilenced() {
        AlarmBlockEntity alarm = at(0, 64, 4);
        // The initial siren state is read first so the toggle is checked against whatever the
        // alarm starts with.
        boolean siren = alarm.responses().contains(AlarmResponse.SOUND);
        assertTrue(open("use 0 64 4").contains("Armed"));
        host.run("click Siren", "tick");
        assertEquals(!siren, alarm.responses().contains(AlarmResponse.SOUND));
        assertTrue(screen().contains("Alarm settings saved."));
        host.run("click Silence for 10 min", "tick");
        // The silence deadline is wall-clock milliseconds, so it is compared against the current
        // time.
        assertTrue(alarm.silencedUntil() > System.currentTimeMillis());
        assertTrue(screen().contains("Silenced, 10 min left"));
    }

    @Test
    void monitorRefreshShowsAnEventThatCameAfterItOpened() {
        String shown = open("use 2 64 4");
        assertTrue(shown.contains("8, 64, 0") && !shown.contains("Door denied"), shown);
        // The event is published straight to the bus after the monitor opened, so it only appears
        // once Refresh fetches a new snapshot.
        SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.DOOR_DENIED, installation.id(),
                DevicePos.of(level, new BlockPos(4, 64, 0)), null, System.currentTimeMillis()));
        host.run("click Refresh", "tick");
        shown = screen();
        assertTrue(shown.contains("Door denied") && shown.contains("Saved."), shown);
    }

    @Test
    void fieldSettingsSwitchToABox() {
        // An unpowered emitter shows zero of 100,000 energy, and the Depth control is absent until
        // the box shape is chosen.
        assertTrue(open("use 4 64 4").contains("0 / 100,000"));
        assertFalse(screen().contains("Depth: "));
        host.run("click Box", "tick");
        assertEquals(FieldShape.BOX, this.<ForceFieldEmitterBlockEntity>at(4, 64, 4).settings().shape());
        String shown = screen();
        assertTrue(shown.contains("Depth: ") && shown.contains("Field settings saved."), shown);
    }

    @Test
    void aPressTheServerDropsIsReleasedWithANoAnswerHint() {
        open("use 0 64 0");
        // Unlike the privacy test, no 10-tick wait comes before Opt out, so the press is left
        // waiting for an answer.
        host.run("click Privacy", "tick", "click Opt out");
        assertTrue(screen().contains("Waiting for the server…"));
        // After 100 ticks without a reply, the client releases the press and shows the retry hint.
        host.run("tick 100");
        assertTrue(screen().contains("No answer from the server. Try again."));
    }

    @Test
    void aMemberCannotPickTheOwnerLevelAndClosingOrWalkingAwayEndsTheMenu() {
        ServerPlayer bob = host.join("Bob");
        // Bob is made an Officer of Alice's installation so he can open the door settings.
        store.setMember(installation.id(), bob.getUUID(), AccessLevel.OFFICER, 64);
        host.run("tp 2 64 2");
        open("use 4 64 0 sneak");
        // The screen offers no Owner button to an officer, so the click finds nothing and the door
        // keeps its default Member level.
        assertEquals(List.of("nothing labelled Owner"), host.run("click Owner"));
        assertEquals(AccessLevel.MEMBER, this.<SecurityDoorBlockEntity>at(4, 64, 0).settings().minLevel());

        // Closing ends both the server menu and the client's door state.
        host.run("close");
        assertNull(bob.containerMenu);
        assertNull(ClientDoorState.current());
        open("use 4 64 0 sneak");
        // Teleporting far from the door ends the menu on the next tick, and the client screen
        // closes with it.
        host.run("tp 20 64 20", "tick");
        assertNull(bob.containerMenu);
        assertNull(Minecraft.getInstance().screen);
    }
}
