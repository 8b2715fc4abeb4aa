package za.co.weldedor.nerosecurity.client.screen;

import org.jetbrains.annotations.Nullable;

/**
 * Which of the programmer's intents are sensible in the slots it is handed.
 *
 * <p>Each answer is a translation key rather than a boolean, so a disabled
 * button can say why it is disabled; {@code null} means the action is allowed.
 */
public final class ProgrammerActions {

    /** What one slot is holding, as far as these buttons are concerned. */
    public enum CardState {
        /**
         * Also used for a slot holding something that is not a keycard.
         */
        EMPTY,
        /** A blank keycard. */
        BLANK,
        /** An encoded keycard. */
        ENCODED
    }

    public static final String WAITING = "ui.nerosecurity.waiting";
    public static final String NO_CARD = "programmer.nerosecurity.no_card";
    public static final String NOT_BLANK = "programmer.nerosecurity.not_blank";
    public static final String CARD_BLANK = "programmer.nerosecurity.card_blank";
    public static final String NO_BLANK = "programmer.nerosecurity.no_blank";
    /** No level is selected that this operator may issue. */
    public static final String NO_LEVEL = "programmer.nerosecurity.level_too_high";

    private ProgrammerActions() {
    }

    /** The three-way split is worth having: "insert the card" and
     *  "a card is in the way" are different fixes. */
    public static CardState state(boolean keycard, boolean blank) {
        // A non-keycard stack is EMPTY whatever the blank flag says.
        if (!keycard) {
            return CardState.EMPTY;
        }
        return blank ? CardState.BLANK : CardState.ENCODED;
    }

    /**
     * Write needs a blank card in the card slot and a level selected that the
     * viewer may issue. Without a snapshot every answer is "not yet": the
     * slots are unknown, not empty.
     */
    @Nullable
    public static String writeBlockedKey(boolean hasSnapshot, boolean levelWritable, CardState card) {
        // Checks run in a fixed order: snapshot, then level, then card. Only the first failure is
        // reported.
        if (!hasSnapshot) {
            return WAITING;
        }
        if (!levelWritable) {
            return NO_LEVEL;
        }
        return switch (card) {
            case EMPTY -> NO_CARD;
            case BLANK -> null;
            case ENCODED -> NOT_BLANK;
        };
    }

    /** Clone needs an encoded card and a blank. */
    @Nullable
    public static String cloneBlockedKey(boolean hasSnapshot, CardState card, CardState blank) {
        if (!hasSnapshot) {
            return WAITING;
        }
        // The card slot is checked before the blank slot, so a card problem is reported first.
        String source = encodedSourceBlockedKey(card);
        if (source != null) {
            return source;
        }
        // An encoded card or empty slot in the blank position blocks cloning.
        return blank == CardState.BLANK ? null : NO_BLANK;
    }

    /** Wipe only needs an encoded card in the card slot. */
    @Nullable
    public static String wipeBlockedKey(boolean hasSnapshot, CardState card) {
        if (!hasSnapshot) {
            return WAITING;
        }
        return encodedSourceBlockedKey(card);
    }

    @Nullable
    private static String encodedSourceBlockedKey(CardState card) {
        // Shared by clone and wipe: both need an encoded card in the card slot.
        return switch (card) {
            case EMPTY -> NO_CARD;
            case BLANK -> CARD_BLANK;
            case ENCODED -> null;
        };
    }
}
