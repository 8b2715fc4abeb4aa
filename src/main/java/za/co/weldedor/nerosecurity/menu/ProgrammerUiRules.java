/*
 * Decides which access levels and toggles the programmer screen may offer. Each check returns a
 * translation key that explains the block, or null when the choice is allowed. levelBlockedKey
 * first checks KeycardService's write permission and then the basic-level limit; pick uses it to
 * keep the current level or fall back to the highest allowed one.
 */
package za.co.weldedor.nerosecurity.menu;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.keycard.KeycardService;

public final class ProgrammerUiRules {
    /**
     * Holds AccessLevel's declaration order; pick scans from the end, so later-declared levels are
     * preferred.
     */
    public static final AccessLevel[] LEVELS = AccessLevel.values();

    private ProgrammerUiRules() {
    }

    @Nullable public static String levelBlockedKey(
            AccessLevel viewer,
            AccessLevel target,
            boolean encrypted,
            AccessLevel basicMax
    ) {
        if (!KeycardService.mayWrite(viewer, target)) {
            // The owner-only key is returned only when a non-owner targets OWNER; every other
            // refusal from mayWrite gives level_too_high.
            return target == AccessLevel.OWNER && viewer != AccessLevel.OWNER
                    ? "programmer.nerosecurity.owner_only"
                    : "programmer.nerosecurity.level_too_high";
        }
        if (!KeycardService.basicLevelAllowed(target, encrypted, basicMax)) {
            return "programmer.nerosecurity.encrypt_required";
        }
        return null;
    }

    @Nullable public static String encryptBlockedKey(AccessLevel viewer, boolean hasModule) {
        if (viewer != AccessLevel.OWNER) {
            return "programmer.nerosecurity.toggle.encrypted.needs_owner";
        }
        if (!hasModule) {
            return "programmer.nerosecurity.toggle.encrypted.needs_module";
        }
        return null;
    }

    @Nullable public static AccessLevel pick(
            AccessLevel viewer,
            boolean encrypted,
            AccessLevel basicMax,
            @Nullable AccessLevel current
    ) {
        if (current != null && levelBlockedKey(viewer, current, encrypted, basicMax) == null) {
            return current;
        }
        // For example, if the current level is blocked and the last two levels are blocked too,
        // the third from last is returned; null means no level passes.
        for (int i = LEVELS.length - 1; i >= 0; i--) {
            if (levelBlockedKey(viewer, LEVELS[i], encrypted, basicMax) == null) {
                return LEVELS[i];
            }
        }
        return null;
    }
}
