package za.co.weldedor.nerosecurity.block.laser;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * Whether a laser beam may harm the entity it tripped on. The owner and members of the
 * installation pass safely through; an entity with no subject is always harmed, and nothing is
 * harmed when no installation is known.
 *
 * <p>Pure &mdash; no Minecraft types. Disabling beam damage is handled by the caller (damage
 * rate 0).
 */
public final class LaserDamageRule {
    private LaserDamageRule() {}

    /**
     * Whether the beam may harm {@code subject}: true for a missing subject, otherwise only when
     * the subject is neither the owner nor a member of {@code installation}.
     */
    public static boolean mayHarm(@Nullable Installation installation, @Nullable UUID subject) {
        // A missing subject cannot be matched against the owner or members, so it is always
        // harmed, even with no installation.
        if (subject == null) return true;
        // Without an installation nobody can be vetted, so no identified subject is harmed.
        if (installation == null) return false;
        return !installation.isOwner(subject)
                && !installation.members().containsKey(subject);
    }
}
