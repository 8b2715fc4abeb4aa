/*
 * Runs a secure chest through a scripted host. Setup places a hub and a chest, links them with the
 * linking tool, and leaves Alice beside the chest with a keycard. The tests then cover opening and
 * denial, the sneak-use settings menu and its configure payload, hopper-style insert and extract
 * under the installation's automation level and lockdown, and the order in which GatedChestAccess
 * picks its reason. Results are read from the host's output lines, the block entity, the list of
 * sent payloads and the newest audit entries.
 */
package za.co.weldedor.nerosecurity.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.SecurityAuditLog;
import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;
import za.co.weldedor.nerosecurity.block.chest.AutomationWhy;
import za.co.weldedor.nerosecurity.block.chest.GatedChestAccess;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.chest.ChestPayloads.ChestConfigure;
import za.co.weldedor.nerosecurity.menu.chest.ChestPayloads.ChestSnapshot;
import za.co.weldedor.nerosecurity.menu.chest.ChestSettingsMenu;

/** A secure chest linked to Alice's hub, opened, configured, fed by automation and broken. */
class SecureChestTest {
    /**
     * Same position as "place 2 64 0" in setup; used for the block-entity lookup and for the
     * position in every ChestConfigure payload.
     */
    private static final BlockPos CHEST = new BlockPos(2, 64, 0);

    private final TestHost host = new TestHost();
    private ServerPlayer alice;
    private SecurityInstallations store;
    private Installation installation;
    private SecureChestBlockEntity chest;

    @BeforeEach
    void linkAChest() {
        alice = host.join("Alice");
        // Order matters: the sneak-use on the hub comes before the plain use on the chest, which
        // links the chest to that hub; the teleport to 2 64 1 puts Alice right next to the chest
        // for every later use.
        host.run("give security_hub", "place 0 64 0", "give secure_chest", "place 2 64 0", "give linking_tool",
                "use 0 64 0 sneak", "use 2 64 0", "tp 2 64 1", "give keycard");
        store = SecurityInstallations.get(host.server);
        // Index 0 relies on the hub placement having created the only installation in the store.
        installation = store.all().get(0);
        chest = (SecureChestBlockEntity) host.server.overworld().getBlockEntity(CHEST);
    }

    private ServerPlayer stranger() {
        ServerPlayer bob = host.join("Bob");
        host.run("tp 2 64 1");
        return bob;
    }

    private List<SecurityEventType> logged() {
        // Newest entries come first, at most 50 of them, so index 0 is the latest event logged for
        // this installation.
        return SecurityAuditLog.get(host.server).newestFirst(installation.id(), 50).stream().map(AuditEntry::type).toList();
    }

    private <T> T lastSent(Class<T> type) {
        // Keeps every payload the host recorded as sent, of any recipient, that is an instance of
        // the requested type; the last one is returned, and an empty list makes get throw
        // IndexOutOfBoundsException.
        List<CustomPacketPayload> sent = host.host.sent().stream().map(s -> s.payload()).filter(type::isInstance).toList();
        return type.cast(sent.get(sent.size() - 1));
    }

    @Test
    void aMemberOpensTheChestAndAStrangerIsDenied() {
        assertTrue(host.run("use 2 64 0").contains("Alice opened Secure Chest"));
        ChestMenu menu = assertInstanceOf(ChestMenu.class, alice.containerMenu);
        // 27 chest slots followed by the player's 27 main and 9 hotbar slots, so index 27 + 27 =
        // 54 is the first hotbar slot, which is what quickMoveStack shifts into chest slot 0.
        assertEquals(27 + 36, menu.slots.size());
        menu.quickMoveStack(alice, 27 + 27);
        assertFalse(chest.getItem(0).isEmpty());
        alice.closeContainer();
        // Newest first: the move into the chest is logged as CHEST_CHANGED on close, after the
        // earlier CHEST_OPENED.
        assertEquals(List.of(SecurityEventType.CHEST_CHANGED, SecurityEventType.CHEST_OPENED), logged().subList(0, 2));

        ServerPlayer bob = stranger();
        List<String> out = host.run("use 2 64 0");
        // Bob is not a member, so he is Public against the chest's default Member requirement; he
        // gets an overlay and a device_feedback payload instead of a menu.
        assertTrue(out.contains("Bob overlay: Needs Member; you are Public."), out::toString);
        assertTrue(out.contains("payload -> Bob: nerosecurity:device_feedback"), out::toString);
        assertNull(bob.containerMenu);
        assertEquals(SecurityEventType.CHEST_DENIED, logged().get(0));
    }

    @Test
    void settingsOpenOnSneakUseAndChangeThroughThePayload() {
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.run("use 2 64 0 sneak");
        assertInstanceOf(ChestSettingsMenu.class, alice.containerMenu);
        // Alice placed the hub, so the snapshot sent on opening reports her as Owner.
        assertEquals(AccessLevel.OWNER, lastSent(ChestSnapshot.class).viewerLevel());
        host.send(alice, new ChestConfigure(CHEST, AccessLevel.OFFICER, true));
        // The chest's settings now follow the payload: minimum level Officer, keycard only.
        assertEquals(new DeviceAccessSettings(AccessLevel.OFFICER, true), chest.settings());
        assertTrue(lastSent(ChestSnapshot.class).ok());
        assertEquals(SecurityEventType.DEVICE_CONFIGURED, logged().get(0));
        // Keycard-only: the owner's membership no longer opens it.
        host.run("give keycard");
        assertFalse(host.run("use 2 64 0").contains("Alice opened Secure Chest"));

        ServerPlayer bob = stranger();
        bob.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The message now names Officer because the configure above raised the chest's minimum
        // level.
        assertTrue(host.run("use 2 64 0 sneak").contains("Bob overlay: Needs Officer; you are Public."));
        store.setMember(installation.id(), bob.getUUID(), AccessLevel.OFFICER, 64);
        host.run("use 2 64 0 sneak");
        // Bob is only Officer, so asking for an Owner minimum is refused: the reply snapshot is
        // not ok and the level stays Officer.
        host.send(bob, new ChestConfigure(CHEST, AccessLevel.OWNER, false));
        assertFalse(lastSent(ChestSnapshot.class).ok());
        assertEquals(AccessLevel.OFFICER, chest.settings().minLevel());
        int before = host.host.sent().size();
        // There is no chest at 5 64 5, so the payload gets no reply at all and the sent count is
        // unchanged.
        host.send(bob, new ChestConfigure(new BlockPos(5, 64, 5), AccessLevel.MEMBER, false));
        assertEquals(before, host.host.sent().size());
        host.send(bob, new ChestConfigure(CHEST, AccessLevel.MEMBER, false));
        // Member with keycard-only off equals the default settings, so an officer can lower the
        // chest back down.
        assertEquals(DeviceAccessSettings.DEFAULT, chest.settings());
    }

    @Test
    void automationFollowsTheInstallationLevelAndContentsDropOnRemoval() {
        // Without an automation policy on the installation, nothing goes in.
        assertTrue(host.run("items 2 64 0 insert keycard 5").contains("inserted 0"));
        host.run("/nerosecurity automation {installation} member");
        assertTrue(host.run("items 2 64 0 insert keycard 5").contains("inserted 5"));
        assertTrue(host.run("items 2 64 0 extract keycard 2").contains("extracted 2"));
        // The chest now needs Officer while automation runs at Member, so extraction yields 0 even
        // with keycards inside.
        chest.applySettings(new DeviceAccessSettings(AccessLevel.OFFICER, false));
        assertTrue(host.run("items 2 64 0 extract keycard 1").contains("extracted 0"));
        host.run("/nerosecurity automation {installation} officer");
        assertTrue(host.run("items 2 64 0 insert keycard 1").contains("inserted 1"));
        // Even with automation raised to Officer, an active manual lockdown blocks automated
        // insertion.
        store.setLockdown(installation.id(), Lockdown.manual(0L, true));
        assertTrue(host.run("items 2 64 0 insert keycard 1").contains("inserted 0"));

        List<String> out = host.run("break 2 64 0 sneak");
        // Worked count: 5 inserted, 2 extracted, 1 inserted, then 0 under lockdown leaves 4
        // keycards to drop.
        assertTrue(out.contains("dropped 4 nerosecurity:keycard at 2 64 0"), out::toString);
        // Breaking the chest also removes its device entry from the installation store.
        assertTrue(store.atDevice(DevicePos.of(host.server.overworld(), CHEST)).isEmpty());
    }

    @Test
    void automationReasonsAreCheckedInOrderAndOwnerPolicyIsCappedAtOfficer() {
        DeviceAccessSettings ownerOnly = new DeviceAccessSettings(AccessLevel.OWNER, false);
        // With the first argument false the result is OK even though the level and settings are
        // null, so no later check is reached.
        assertEquals(AutomationWhy.OK, GatedChestAccess.why(false, null, null, true));
        assertEquals(AutomationWhy.OFF, GatedChestAccess.why(true, AccessLevel.PUBLIC, DeviceAccessSettings.DEFAULT, false));
        // KEYCARD wins even though the last argument (lockdown, per the next case) is true, so the
        // keycard check comes before lockdown.
        assertEquals(AutomationWhy.KEYCARD, GatedChestAccess.why(true, AccessLevel.MEMBER,
                new DeviceAccessSettings(AccessLevel.OWNER, true), true));
        // Same lockdown flag without keycard-only gives LOCKDOWN ahead of the level check.
        assertEquals(AutomationWhy.LOCKDOWN, GatedChestAccess.why(true, AccessLevel.MEMBER, ownerOnly, true));
        // An Owner automation level still fails an Owner-only chest, because the automation level
        // is capped at Officer before it is compared.
        assertEquals(AutomationWhy.LEVEL, GatedChestAccess.why(true, AccessLevel.OWNER, ownerOnly, false));
        assertFalse(GatedChestAccess.automationAllowed(true, AccessLevel.OWNER, ownerOnly, false));
    }
}
