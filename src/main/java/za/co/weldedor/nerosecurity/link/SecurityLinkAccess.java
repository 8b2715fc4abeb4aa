package za.co.weldedor.nerosecurity.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.DenyReason;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

final class SecurityLinkAccess {

    /** The reader/action tiers the app distinguishes. */
    enum Role {
        NONE, MEMBER, OFFICER, OWNER;

        String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }

        boolean atLeastOfficer() {
            return this == OFFICER || this == OWNER;
        }
    }

    private SecurityLinkAccess() {
    }

    /** The linked player's tier on the installation alone — owner, officer, member or {@link Role#NONE}. */
    static Role roleOf(@Nullable Installation installation, @Nullable UUID player) {
        // The tombstone owner never gets a role, even if it is listed as owner or member.
        if (installation == null || player == null || Installation.TOMBSTONE_OWNER.equals(player)) {
            return Role.NONE;
        }
        // Owner is checked first, so an owner who is also in members stays OWNER.
        if (installation.isOwner(player)) {
            return Role.OWNER;
        }
        AccessLevel level = installation.members().get(player);
        if (level == AccessLevel.OFFICER) {
            return Role.OFFICER;
        }
        // Any other access level counts as no role.
        return level == AccessLevel.MEMBER ? Role.MEMBER : Role.NONE;
    }

    /**
     * Tier shown to the linked player on this installation, or {@link Role#NONE} if the installation is not shown
     * to them at all: they have no role on it, or the resolver refuses it with {@link DenyReason#SOURCE_DENY}.
     */
    static Role visibleRole(LinkContext ctx, Installation installation, UUID player) {
        Role role = roleOf(installation, player);
        if (role == Role.NONE) {
            return Role.NONE;
        }
        try {
            AccessDecision decision = ctx.resolver().resolve(
                    new AccessQuery(ctx.server(), player, installation, AccessAction.OPEN, null),
                    AccessLevel.PUBLIC);
            // Only a SOURCE_DENY hides an installation the player has a role on.
            return decision.reason() == DenyReason.SOURCE_DENY ? Role.NONE : role;
        } catch (RuntimeException | LinkageError noSubsystemContext) {
            // A failing resolve hides the installation.
            return Role.NONE;
        }
    }

    /** The installations visible to the linked player, in a stable name-then-id order. */
    static List<Installation> visible(LinkContext ctx, SecurityInstallations store, UUID player) {
        List<Installation> out = new ArrayList<>();
        // Each installation from the store is checked again through the resolver before it is
        // listed.
        for (Installation installation : store.visibleTo(player)) {
            if (visibleRole(ctx, installation, player) != Role.NONE) {
                out.add(installation);
            }
        }
        // Equal names, ignoring case, are ordered by id string, so the list order is fixed between
        // calls.
        out.sort(Comparator.comparing(Installation::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(i -> i.id().toString()));
        return out;
    }

    /**
     * The installation the request targets, or {@code null} when there is no valid, visible one. No-such and
     * not-visible give the same answer.
     */
    @Nullable
    static Installation param(LinkContext ctx, SecurityInstallations store, UUID player, @Nullable String raw) {
        UUID id = exactUuid(raw);
        if (id == null) {
            return null;
        }
        Installation installation = store.byId(id).orElse(null);
        if (installation == null) {
            return null;
        }
        // Unknown and hidden both give null, so a reply cannot show that a hidden installation
        // exists.
        return visibleRole(ctx, installation, player) == Role.NONE ? null : installation;
    }

    /** {@link #param(LinkContext, SecurityInstallations, UUID, String)} reading the {@code installation} parameter. */
    @Nullable
    static Installation param(LinkContext ctx, SecurityInstallations store, UUID player,
                              @Nullable Map<String, String> params) {
        return param(ctx, store, player, params == null ? null : params.get("installation"));
    }

    /** A UUID only in its exact 36-char hyphenated form. */
    @Nullable
    static UUID exactUuid(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        // UUID.fromString also accepts short groups such as "1-2-3-4-5". Requiring 36 chars and
        // checking the round trip below keeps only the canonical form.
        if (trimmed.length() != 36) {
            return null;
        }
        try {
            UUID id = UUID.fromString(trimmed);
            // Case is ignored, so upper-case hex is accepted. Any other non-canonical spelling is
            // rejected.
            return id.toString().equalsIgnoreCase(trimmed) ? id : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * Who gets an alert for the installation: the owners, plus every officer when the installation notifies
     * officers. The tombstone owner and the actor are excluded.
     */
    static Set<UUID> recipients(Installation installation, @Nullable UUID actor) {
        // Insertion order puts owners first, and the set holds an owner who is also an officer
        // only once.
        Set<UUID> out = new LinkedHashSet<>();
        for (UUID owner : installation.owners()) {
            if (!Installation.TOMBSTONE_OWNER.equals(owner)) {
                out.add(owner);
            }
        }
        if (installation.notifyOfficers()) {
            for (Map.Entry<UUID, AccessLevel> member : installation.members().entrySet()) {
                if (member.getValue() == AccessLevel.OFFICER
                        && !Installation.TOMBSTONE_OWNER.equals(member.getKey())) {
                    out.add(member.getKey());
                }
            }
        }
        // The actor is removed last, so an owner or officer is never alerted about their own
        // action.
        if (actor != null) {
            out.remove(actor);
        }
        return out;
    }

    /** A trimmed non-blank string field, or {@code null} when absent or not a string. */
    @Nullable
    static String string(@Nullable JsonObject params, String key) {
        if (params == null || !params.has(key)) {
            return null;
        }
        JsonElement element = params.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return null;
        }
        String raw = element.getAsString();
        return raw == null || raw.isBlank() ? null : raw.trim();
    }

    /** A boolean field, or {@code null} when absent or not a boolean. */
    @Nullable
    static Boolean bool(@Nullable JsonObject params, String key) {
        if (params == null || !params.has(key)) {
            return null;
        }
        JsonElement element = params.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            return null;
        }
        return element.getAsBoolean();
    }

    /** An integer field in {@code int} range, or {@code null} — no silent truncation of a long or a float. */
    @Nullable
    static Integer integer(@Nullable JsonObject params, String key) {
        if (params == null || !params.has(key)) {
            return null;
        }
        JsonElement element = params.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        try {
            double value = element.getAsDouble();
            // A fraction such as 2.5, or a value outside int range such as 3e9, gives null instead
            // of a cast value.
            if (value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                return null;
            }
            return (int) value;
        } catch (RuntimeException notANumber) {
            return null;
        }
    }
}
