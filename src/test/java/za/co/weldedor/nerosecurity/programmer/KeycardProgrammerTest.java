/*
 * Tests the keycard programmer through its menu and payloads, and the cards it writes, at a secure
 * chest. Setup links a hub to a programmer and a chest, gives Alice a blank keycard, opens the
 * programmer, and shift-moves the blank into programmer slot 0. Tests send ProgrammerWrite,
 * ProgrammerClone and ProgrammerWipe for the programmer's position, then read the answer from the
 * newest ProgrammerSnapshot and the cards from the programmer slots. Other players are joined
 * holding cards to try the chest, and audit entries are read back to check what was logged. One
 * test drives the same actions through screen clicks, and one calls the KeycardService rules
 * directly.
 */
package za.co.weldedor.nerosecurity.programmer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.SecurityAuditLog;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.keycard.KeycardData;
import za.co.weldedor.nerosecurity.keycard.KeycardPayload;
import za.co.weldedor.nerosecurity.keycard.KeycardService;
import za.co.weldedor.nerosecurity.menu.KeycardProgrammerMenu;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloads.ProgrammerClone;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloads.ProgrammerSnapshot;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloads.ProgrammerWipe;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloads.ProgrammerWrite;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/** The programmer as its owner drives it from the screen, and the cards it writes at a secure chest. */
class KeycardProgrammerTest {
    private static final BlockPos PROGRAMMER = new BlockPos(2, 64, 0);
    /** Menu index of hotbar slot 0: after the three programmer slots and 27 inventory slots. */
    private static final int HELD = 30;

    private final TestHost host = new TestHost();
    private ServerPlayer alice;
    private Installation installation;
    private KeycardProgrammerMenu menu;

    @BeforeEach
    void openTheProgrammerWithABlankInIt() {
        alice = host.join("Alice");
        host.run("give security_hub", "place 0 64 0", "give keycard_programmer", "place 2 64 0",
                "give secure_chest", "place 4 64 0", "give linking_tool", "use 0 64 0 sneak", "use 2 64 0",
                "use 4 64 0", "tp 3 64 1", "give keycard", "use 2 64 0");
        installation = SecurityInstallations.get(host.server).all().get(0);
        menu = (KeycardProgrammerMenu) alice.containerMenu;
        // Shift-moving the held blank puts it into programmer slot 0, which the first test
        // asserts.
        menu.quickMoveStack(alice, HELD);
    }

    private ProgrammerSnapshot snapshot() {
        // The newest ProgrammerSnapshot among every payload sent so far. It throws if none was
        // sent.
        List<?> sent = host.host.sent().stream().map(s -> s.payload()).filter(ProgrammerSnapshot.class::isInstance).toList();
        return (ProgrammerSnapshot) sent.get(sent.size() - 1);
    }

    private KeycardData card(int slot) {
        // This returns null for a stack without keycard data, such as a wiped or empty slot.
        return NeroSecurityDataComponents.keycard(menu.programmerStack(slot));
    }

    /**
     * After the join, host commands act as the new player, as the overlay lines for Bob and Carol
     * show. The teleport puts them beside the chest at 4 64 0.
     */
    private ServerPlayer holding(String name, ItemStack card) {
        ServerPlayer player = host.join(name);
        host.run("tp 4 64 1");
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        return player;
    }

    private List<SecurityEventType> logged() {
        // The types of the newest 50 audit entries, newest first.
        return SecurityAuditLog.get(host.server).newestFirst(installation.id(), 50).stream().map(AuditEntry::type).toList();
    }

    @Test
    void aWrittenMemberCardOpensTheChestForAStranger() {
        assertEquals(AccessLevel.OWNER, snapshot().viewerLevel());
        assertTrue(menu.programmerStack(0).is(NeroSecurityItems.KEYCARD.get()));
        host.send(alice, new ProgrammerWrite(PROGRAMMER, AccessLevel.MEMBER, false, false));
        assertTrue(snapshot().ok());
        assertEquals(1, snapshot().cardsIssued());
        assertEquals(AccessLevel.MEMBER, card(0).level());
        // The installation keeps its own record under the card's serial at the same level.
        assertEquals(AccessLevel.MEMBER, installation.card(card(0).serial()).level());

        // With an empty hand Bob is Public and refused. A copy of the written card alone then
        // opens the chest, with no membership row for Bob.
        ServerPlayer bob = holding("Bob", ItemStack.EMPTY);
        assertTrue(host.run("use 4 64 0").contains("Bob overlay: Needs Member; you are Public."));
        bob.setItemInHand(InteractionHand.MAIN_HAND, menu.programmerStack(0).copy());
        assertTrue(host.run("use 4 64 0").contains("Bob opened Secure Chest"));
    }

    @Test
    void cloneCopiesOntoTheBlankUnderANewSerialAndWipeRevokes() {
        host.send(alice, new ProgrammerWrite(PROGRAMMER, AccessLevel.MEMBER, false, true));
        long written = card(0).serial();
        // The card slot is taken, so a second blank goes to the blank slot.
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NeroSecurityItems.KEYCARD.get()));
        menu.quickMoveStack(alice, HELD);
        // Clone copies the card in slot 0 onto the blank in slot 1.
        host.send(alice, new ProgrammerClone(PROGRAMMER));
        assertTrue(snapshot().ok());
        KeycardData clone = card(1);
        assertEquals(AccessLevel.MEMBER, clone.level());
        // The clone gets its own serial and is not bound.
        assertNotEquals(written, clone.serial());
        assertFalse(clone.bound());

        // Wiping clears slot 0's card data and removes its serial from the installation. The
        // clone's serial stays, leaving a count of 1.
        host.send(alice, new ProgrammerWipe(PROGRAMMER));
        assertNull(card(0));
        assertNull(installation.card(written));
        assertEquals(1, installation.cardCount());
        assertTrue(logged().containsAll(List.of(SecurityEventType.KEYCARD_WRITTEN,
                SecurityEventType.KEYCARD_CLONED, SecurityEventType.KEYCARD_WIPED)));
    }

    @Test
    void slotClicksFeedTheScreensWriteCloneAndWipeAndTheCloneShowsItsTooltip() {
        // The screen path: a shift-click on slot 30 loads the blank, the three buttons run with a
        // tick between each, then slot clicks take the clone out into the hand before closing. The
        // card in hand is registered at OFFICER, and its tooltip shows the installation name, the
        // level text and the serial.
        host.run("tick", "give keycard", "slot 30 shift", "tick", "click Write", "tick", "click Clone", "tick",
                "click Wipe", "tick", "slot 1", "slot 30", "close");
        assertNull(card(0));
        long serial = NeroSecurityDataComponents.keycard(alice.getMainHandItem()).serial();
        assertEquals(AccessLevel.OFFICER, installation.card(serial).level());
        assertEquals(List.of("tooltip Keycard", "  " + installation.name(), "  Officer: Runs security: adds members, links devices and starts lockdowns.",
                "  Serial #" + serial), host.run("tooltip"));
    }

    @Test
    void refusedActionsAnswerWithAFailedSnapshotAndStalePayloadsAreDropped() {
        // A payload naming a position with no programmer is dropped without any reply payload.
        int before = host.host.sent().size();
        host.send(alice, new ProgrammerWrite(new BlockPos(9, 64, 9), AccessLevel.MEMBER, false, false));
        assertEquals(before, host.host.sent().size());

        // Encryption asked for with no module fitted fails with needs_module.
        host.send(alice, new ProgrammerWrite(PROGRAMMER, AccessLevel.OWNER, true, false));
        assertFalse(snapshot().ok());
        assertEquals("programmer.nerosecurity.needs_module", key(snapshot().message()));
        // An unencrypted OWNER card is refused with encrypt_required.
        host.send(alice, new ProgrammerWrite(PROGRAMMER, AccessLevel.OWNER, false, false));
        assertEquals("programmer.nerosecurity.encrypt_required", key(snapshot().message()));
        // Clone with no written card in slot 0 fails with no_card, and slot 0 stays a blank
        // without data.
        host.send(alice, new ProgrammerClone(PROGRAMMER));
        assertEquals("programmer.nerosecurity.no_card", key(snapshot().message()));
        assertNull(card(0));

        // With the module fitted the owner writes an encrypted Owner card, past the Basic ceiling.
        host.run("give encryption_module");
        // This loads the encryption module from hotbar slot 0 into the programmer.
        menu.quickMoveStack(alice, HELD);
        host.send(alice, new ProgrammerWrite(PROGRAMMER, AccessLevel.OWNER, true, false));
        assertTrue(snapshot().hasModule());
        assertTrue(card(0).encrypted());
        assertEquals("Card written: Owner.", snapshot().message().getString());
        // Writing over a card that already holds data fails with not_blank and leaves its OWNER
        // level in place.
        host.send(alice, new ProgrammerWrite(PROGRAMMER, AccessLevel.MEMBER, false, false));
        assertEquals("programmer.nerosecurity.not_blank", key(snapshot().message()));
        assertEquals(AccessLevel.OWNER, card(0).level());

        // Away from the programmer, a wipe is dropped with no reply, and the card is untouched.
        host.run("tp 40 64 40");
        before = host.host.sent().size();
        host.send(alice, new ProgrammerWipe(PROGRAMMER));
        assertEquals(before, host.host.sent().size());
        assertEquals(AccessLevel.OWNER, card(0).level());
    }

    @Test
    void writeCloneAndBudgetRulesRankTheExerciser() {
        // mayWrite(exerciser, target): an officer may write MEMBER but not OFFICER, while an owner
        // may write OWNER.
        assertFalse(KeycardService.mayWrite(AccessLevel.MEMBER, AccessLevel.PUBLIC));
        assertTrue(KeycardService.mayWrite(AccessLevel.OFFICER, AccessLevel.MEMBER));
        assertFalse(KeycardService.mayWrite(AccessLevel.OFFICER, AccessLevel.OFFICER));
        assertTrue(KeycardService.mayWrite(AccessLevel.OWNER, AccessLevel.OWNER));
        // A member may clone a MEMBER card but not an OFFICER card. With both flags set, an
        // officer may not clone even a MEMBER card.
        assertTrue(KeycardService.mayClone(AccessLevel.MEMBER, AccessLevel.MEMBER, false, false));
        assertFalse(KeycardService.mayClone(AccessLevel.MEMBER, AccessLevel.OFFICER, false, false));
        assertFalse(KeycardService.mayClone(AccessLevel.OFFICER, AccessLevel.MEMBER, true, true));
        // For a member the budget boundary lies between 48 and 49 against 64, while an officer is
        // allowed at 64 of 64.
        assertTrue(KeycardService.cloneBudgetAllows(AccessLevel.MEMBER, 48, 64));
        assertFalse(KeycardService.cloneBudgetAllows(AccessLevel.MEMBER, 49, 64));
        assertTrue(KeycardService.cloneBudgetAllows(AccessLevel.OFFICER, 64, 64));
        // With the second argument false, OWNER is refused when the third argument is OFFICER and
        // allowed when it is null.
        assertFalse(KeycardService.basicLevelAllowed(AccessLevel.OWNER, false, AccessLevel.OFFICER));
        assertTrue(KeycardService.basicLevelAllowed(AccessLevel.OWNER, false, null));
    }

    @Test
    void tamperedAndRevokedCardsAreRefusedAndTheRejectionLogged() {
        host.send(alice, new ProgrammerWrite(PROGRAMMER, AccessLevel.MEMBER, false, false));
        KeycardData good = card(0);
        // The forged card takes the good card's payload, raised to OFFICER, under the good card's
        // signature. The chest treats Bob as Public.
        ItemStack forged = menu.programmerStack(0).copy();
        NeroSecurityDataComponents.setKeycard(forged, KeycardData.of(new KeycardPayload(installation.id(),
                AccessLevel.OFFICER, good.serial(), false, false, good.issuedAt()), good.signature(), good.label()));
        ServerPlayer bob = holding("Bob", forged);
        assertTrue(host.run("use 4 64 0").contains("Bob overlay: Needs Member; you are Public."));

        // Revoking the genuine serial makes even an unchanged copy of it fail for Carol.
        host.run("as Alice", "/nerosecurity keycards revoke {installation} " + good.serial());
        ServerPlayer carol = holding("Carol", menu.programmerStack(0).copy());
        assertFalse(host.run("use 4 64 0").contains("Carol opened Secure Chest"));
        // Both refusals are logged as KEYCARD_REJECTED with the holder as actor, newest first:
        // Carol, then Bob.
        assertEquals(List.of(carol.getUUID(), bob.getUUID()), SecurityAuditLog.get(host.server)
                .newestFirst(installation.id(), 50).stream()
                .filter(entry -> entry.type() == SecurityEventType.KEYCARD_REJECTED).map(AuditEntry::actor).toList());
    }

    private static String key(Component message) {
        return ((net.minecraft.network.chat.contents.TranslatableContents) message.getContents()).getKey();
    }
}
