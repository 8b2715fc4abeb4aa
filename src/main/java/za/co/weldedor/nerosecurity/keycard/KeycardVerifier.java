package za.co.weldedor.nerosecurity.keycard;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.CardRecord;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.KeycardSigner;

/**
 * Reader-side card verification. A card is VALID only when ALL hold:
 * <ol>
 *   <li>its payload's installation id equals the reader's installation,</li>
 *   <li>its signature verifies against that installation,</li>
 *   <li>its serial is at or above the installation's minimum valid serial,</li>
 *   <li>that serial exists in the ledger and its recorded {@code (level, encrypted, bound)} match the
 *       payload, and</li>
 *   <li>for a bound card, the presenting exerciser is the recorded bound owner.</li>
 * </ol>
 */
public final class KeycardVerifier {
	private KeycardVerifier() {
	}

	/**
	 * Verifies {@code card} for {@code presenter}. A {@code null} card is {@link CardStatus#BLANK};
	 * every other outcome short-circuits at the first failed step.
	 */
	public static CardStatus verify(
			Installation installation, @Nullable KeycardData card, UUID presenter) {
		// A null card is reported as BLANK even when the installation is null.
		if (card == null) {
			return CardStatus.BLANK;
		}
		// A null installation yields WRONG_INSTALLATION, which isTamper does not treat as forgery.
		if (installation == null || !card.installationId().equals(installation.id())) {
			return CardStatus.WRONG_INSTALLATION;
		}
		// The signature is checked before any ledger lookup, so a forged payload never reaches the
		// ledger.
		if (!KeycardSigner.verifySignature(installation, card.payload(), card.signature())) {
			return CardStatus.BAD_SIGNATURE;
		}
		// Serials below the floor are refused even if their record is still in the ledger.
		if (card.serial() < installation.minValidSerial()) {
			return CardStatus.BELOW_FLOOR;
		}
		final CardRecord record = installation.card(card.serial());
		if (record == null) {
			return CardStatus.UNKNOWN_SERIAL;
		}
		// Binding is compared only by presence; which owner holds the card is checked below.
		if (record.level() != card.level()
				|| record.encrypted() != card.encrypted()
				|| ((record.boundOwner() != null) != card.bound())) {
			return CardStatus.RECORD_MISMATCH;
		}
		if (card.bound()) {
			final UUID owner = record.boundOwner();
			if (owner == null) {
				// The card says bound but the ledger holds no bound owner: deny rather than treat it
				// as a freely-held card.
				return CardStatus.REVOKED_BINDING;
			}
			if (!owner.equals(presenter)) {
				return CardStatus.NOT_BOUND_HOLDER;
			}
		}
		return CardStatus.VALID;
	}

	/**
	 * Whether {@code card} carries this {@code installation}'s id and a signature that verifies against
	 * it, regardless of the ledger state.
	 */
	public static boolean signedBy(Installation installation, @Nullable KeycardData card) {
		// This ignores revocation and the floor, so wipe can still revoke a card that no longer
		// verifies.
		return card != null && installation != null
				&& card.installationId().equals(installation.id())
				&& KeycardSigner.verifySignature(installation, card.payload(), card.signature());
	}

	/** Whether a status reflects tampering or forgery rather than a legitimate outcome. */
	public static boolean isTamper(CardStatus status) {
		// The switch has no default, so adding a CardStatus constant fails compilation until it is
		// classified here.
		return switch (status) {
			case BAD_SIGNATURE, RECORD_MISMATCH, UNKNOWN_SERIAL, BELOW_FLOOR,
					REVOKED_BINDING, NOT_BOUND_HOLDER -> true;
			case VALID, BLANK, WRONG_INSTALLATION -> false;
		};
	}
}
