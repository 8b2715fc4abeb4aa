package za.co.weldedor.nerosecurity.access;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * The outcome of an arbitration. Both the answer and <em>why</em> it was reached are here, so
 * callers never have to re-derive a deny reason to pick feedback.
 */
public record AccessDecision(
        boolean allowed,
        AccessLevel effective,
        AccessLevel required,
        DenyReason reason,
        /** Sources that cast a deny vote. Unmodifiable; never {@code null}. */
        List<Identifier> denyingSources,
        boolean admin) {

    /**
     * List.copyOf makes the list unmodifiable and throws on a null list or a null element, which
     * upholds the never-null promise.
     */
    public AccessDecision {
        denyingSources = List.copyOf(denyingSources);
    }

    /** The decision for an administrator bypass. */
    public static AccessDecision adminOverride(final AccessLevel required) {
        // Effective is reported as OWNER so level displays show the top tier. The admin flag tells
        // a bypass apart from a real owner.
        return new AccessDecision(true, AccessLevel.OWNER, required, DenyReason.NONE, List.of(), true);
    }

    static AccessDecision deny(final AccessLevel effective, final AccessLevel required, final DenyReason reason) {
        return new AccessDecision(false, effective, required, reason, List.of(), false);
    }

    /** Player-facing feedback for the outcome. Empty when access was granted. */
    public Component message() {
        if (this.allowed) {
            return Component.empty();
        }
        // The switch covers every DenyReason, so a new reason will not compile until it is given a
        // message here.
        return switch (this.reason) {
            case LOCKDOWN -> Component.translatable("access.nerosecurity.deny.lockdown");
            case SOURCE_DENY -> Component.translatable("access.nerosecurity.deny.source", this.sourceName());
            case ADMIN_ONLY -> Component.translatable("access.nerosecurity.deny.admin_only");
            case UNKNOWN_INSTALLATION -> Component.translatable("access.nerosecurity.deny.unknown");
            // NONE only lands here on a denied decision, and it falls back to the level message.
            case INSUFFICIENT_LEVEL, NONE -> Component.translatable("access.nerosecurity.deny.level",
                    this.required.displayName(), this.effective.displayName());
        };
    }

    /**
     * Name of the source that denied, resolved through that source's own {@code access.<ns>.source.<path>}
     * lang key so addon sources in another namespace localise correctly.
     */
    private Component sourceName() {
        if (this.denyingSources.isEmpty()) {
            return Component.translatable("access.nerosecurity.source.unknown");
        }
        // Only the first denier is named, even when several sources denied.
        final Identifier first = this.denyingSources.get(0);
        // For example, id "example:zone" gives the key "access.example.source.zone".
        return Component.translatable("access." + first.getNamespace() + ".source." + first.getPath());
    }
}
