package za.co.weldedor.nerosecurity.installation;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Origin of an installation lockdown. */
public enum LockdownSource {
    /** Entered by a player. */
    MANUAL,
    /** Entered by an alarm. */
    ALARM;

    /**
     * Lowercase with ROOT locale, the exact form byName reads back.
     */
    public String jsonName() { return name().toLowerCase(Locale.ROOT); }

    /** Anything other than "alarm" reads as {@link #MANUAL}. */
    public static LockdownSource byName(@Nullable String raw) {
        // The match is exact and case-sensitive. null, "ALARM" and unknown values all give MANUAL.
        return "alarm".equals(raw) ? ALARM : MANUAL;
    }
}
