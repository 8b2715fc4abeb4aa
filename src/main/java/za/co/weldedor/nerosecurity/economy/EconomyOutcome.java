package za.co.weldedor.nerosecurity.economy;

import net.minecraft.network.chat.Component;

/**
 * What a paid-tier resolution means.
 *
 * <p>The machine-stable outcome is the explicit {@link Status}; the
 * {@code translationKey} only drives the displayed message.
 *
 * @param status         applied, refused, or shared economy absent
 * @param translationKey the translation key that explains the result
 */
public record EconomyOutcome(EconomyOutcome.Status status, String translationKey) {

    /** Machine-stable resolution meaning for decision logic. */
    public enum Status { APPLIED, REFUSED, ABSENT }

    /** Shown when NeroEconomy is not available. */
    public static final String ABSENT_KEY = "economy_result.nerosecurity.absent";

    /** Shown when a request is rejected as invalid. */
    public static final String INVALID_KEY = "economy_result.neroeconomy.invalid";

    /**
     * Shared instances; the record is immutable, so handing out the same object is harmless.
     */
    private static final EconomyOutcome ABSENT = new EconomyOutcome(Status.ABSENT, ABSENT_KEY);
    /**
     * An invalid request has REFUSED status and differs from an economy refusal only by its key.
     */
    private static final EconomyOutcome INVALID = new EconomyOutcome(Status.REFUSED, INVALID_KEY);

    /** Whether the economy applied the request. */
    public boolean ok() {
        // REFUSED and ABSENT both give false here; use absent() to tell them apart.
        return status == Status.APPLIED;
    }

    /** Whether no shared economy is live. */
    public boolean absent() {
        return status == Status.ABSENT;
    }

    /** A fresh, client-resolvable message for this outcome. */
    public Component message() {
        // Builds a new component on every call, so one caller's styling never leaks into
        // another's.
        return Component.translatable(translationKey);
    }

    static EconomyOutcome absentOutcome() {
        return ABSENT;
    }

    static EconomyOutcome invalid() {
        return INVALID;
    }

    static EconomyOutcome applied(String translationKey) {
        return new EconomyOutcome(Status.APPLIED, translationKey);
    }

    static EconomyOutcome refused(String translationKey) {
        return new EconomyOutcome(Status.REFUSED, translationKey);
    }
}
