/*
 * Checks that a keycard signed with an installation's key verifies against that installation and
 * its card ledger, and that each kind of mismatch gives its own CardStatus. setUp gives every test
 * a new host and a stored installation. The write helper issues a serial through the store's
 * ledger and then signs a payload that carries that serial, so a card can match on both its
 * signature and its ledger record. Tests then alter the level, the signer, the installation, the
 * presenting holder or the ledger, and check the status that comes back.
 */
package za.co.weldedor.nerosecurity.keycard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.KeycardSigner;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

class KeycardSigningTest {
    /**
     * Cards that are bound get this UUID in the ledger, and every verify call presents it, except
     * in the NOT_BOUND_HOLDER case.
     */
    private final UUID holder = UUID.randomUUID();
    private SecurityInstallations store;
    private Installation installation;

    @BeforeEach
    void setUp() {
        TestHost host = new TestHost();
        store = SecurityInstallations.get(host.server);
        installation = store.create(UUID.randomUUID(), "Lab",
                DevicePos.of(host.server.overworld(), new BlockPos(0, 64, 0)), 0L, 4).installation();
    }

    /** Issues a card in the ledger and writes it as the programmer does. */
    private KeycardData write(AccessLevel level, boolean bound) {
        // The serial is read back from the ledger entry so the signed payload names the record
        // that verify will look up; the holder goes only to the ledger, and only when the card is
        // bound.
        long serial = store.issueCard(installation.id(), level, false, bound ? holder : null, 0L, 64).serial();
        return sign(new KeycardPayload(installation.id(), level, serial, false, bound, 0L));
    }

    private KeycardData sign(KeycardPayload payload) {
        // The label is passed to KeycardData.of apart from the payload, and only the payload goes
        // through KeycardSigner.
        return KeycardData.of(payload, KeycardSigner.sign(installation, payload), "Front door");
    }

    @Test
    void aWrittenCardVerifiesAndSurvivesItsCodec() {
        KeycardData card = write(AccessLevel.MEMBER, true);
        assertEquals(CardStatus.VALID, KeycardVerifier.verify(installation, card, holder));
        // The card goes to JSON and back through the same codec; assertArrayEquals then compares
        // the signature bytes themselves, whatever KeycardData's equals does with the array.
        KeycardData back = KeycardData.CODEC.parse(JsonOps.INSTANCE,
                KeycardData.CODEC.encodeStart(JsonOps.INSTANCE, card).getOrThrow()).getOrThrow();
        assertEquals(card, back);
        assertArrayEquals(card.signature(), back.signature());
        assertEquals(CardStatus.VALID, KeycardVerifier.verify(installation, back, holder));
    }

    @Test
    void forgedOrForeignCardsAreRefused() {
        KeycardData card = write(AccessLevel.MEMBER, false);
        // Same serial, but the level is raised to OWNER and the MEMBER card's signature is reused,
        // so the signature no longer matches the payload.
        KeycardData raised = KeycardData.of(new KeycardPayload(installation.id(), AccessLevel.OWNER,
                card.serial(), false, false, 0L), card.signature(), "");
        assertEquals(CardStatus.BAD_SIGNATURE, KeycardVerifier.verify(installation, raised, holder));
        assertTrue(KeycardVerifier.isTamper(CardStatus.BAD_SIGNATURE));

        // This card is signed properly with the installation's key, yet the ledger holds MEMBER
        // for the serial, so a valid signature alone is not enough.
        KeycardData signedAbove = sign(new KeycardPayload(installation.id(), AccessLevel.OWNER,
                card.serial(), false, false, 0L));
        assertEquals(CardStatus.RECORD_MISMATCH, KeycardVerifier.verify(installation, signedAbove, holder));

        // This installation is built directly and never stored; a card from elsewhere counts as
        // WRONG_INSTALLATION, which is not treated as tamper.
        Installation other = Installation.create(UUID.randomUUID(), "Other", 0L);
        assertEquals(CardStatus.WRONG_INSTALLATION, KeycardVerifier.verify(other, card, holder));
        assertFalse(KeycardVerifier.isTamper(CardStatus.WRONG_INSTALLATION));
        assertEquals(CardStatus.BLANK, KeycardVerifier.verify(installation, null, holder));
    }

    @Test
    void theLedgerRevokesAndBindsCards() {
        KeycardData bound = write(AccessLevel.OFFICER, true);
        assertEquals(CardStatus.NOT_BOUND_HOLDER, KeycardVerifier.verify(installation, bound, UUID.randomUUID()));

        KeycardData single = write(AccessLevel.MEMBER, false);
        // After a single serial is revoked, verify reports it as UNKNOWN_SERIAL, the same as a
        // serial that was never issued.
        store.revokeCard(installation.id(), single.serial());
        assertEquals(CardStatus.UNKNOWN_SERIAL, KeycardVerifier.verify(installation, single, holder));

        KeycardData kept = write(AccessLevel.MEMBER, false);
        // Revoking every card gives BELOW_FLOOR while signedBy still holds, so this revocation
        // acts through the ledger and not through the key.
        store.revokeAllCards(installation.id());
        assertEquals(CardStatus.BELOW_FLOOR, KeycardVerifier.verify(installation, kept, holder));
        assertTrue(KeycardVerifier.signedBy(installation, kept));
    }
}
