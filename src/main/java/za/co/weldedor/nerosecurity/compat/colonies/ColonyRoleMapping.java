/*
 * Maps a colony role to an access level, then passes that level and the given maximum to
 * CompatLevels.cap.
 */
package za.co.weldedor.nerosecurity.compat.colonies;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.compat.CompatLevels;

public final class ColonyRoleMapping {

    private ColonyRoleMapping() {}

    @Nullable
    public static AccessLevel level(@Nullable ColoniesBridge.Role role, @Nullable AccessLevel max) {
        if (role == null) {
            return null;
        }
        // Owner and chief give OFFICER, ally gives MEMBER, and the rest give null; the exhaustive
        // switch expression forces any new role to be mapped here before it compiles.
        AccessLevel raw = switch (role) {
            case STRANGER, ENEMY -> null;
            case OWNER, CHIEF -> AccessLevel.OFFICER;
            case ALLY -> AccessLevel.MEMBER;
        };
        return CompatLevels.cap(raw, max);
    }
}
