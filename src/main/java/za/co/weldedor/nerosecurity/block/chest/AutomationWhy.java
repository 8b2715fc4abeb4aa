package za.co.weldedor.nerosecurity.block.chest;

import java.util.Locale;

/**
 * Why automation (hoppers and similar) is allowed or blocked on a secure chest. Explanatory only;
 * {@link GatedChestAccess#automationAllowed} makes the decision.
 */
public enum AutomationWhy {
    OK,
    OFF,
    LEVEL,
    KEYCARD,
    LOCKDOWN;

    /** Translation key for this reason, {@code chest.nerosecurity.automation.why.<name>}. */
    public String translationKey() {
        // Locale.ROOT keeps the key the same on every system locale, e.g. LOCKDOWN gives
        // "...why.lockdown".
        return "chest.nerosecurity.automation.why." + name().toLowerCase(Locale.ROOT);
    }
}
