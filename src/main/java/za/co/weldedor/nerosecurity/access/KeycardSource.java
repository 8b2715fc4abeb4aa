package za.co.weldedor.nerosecurity.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.data.SecurityData;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.keycard.CardStatus;
import za.co.weldedor.nerosecurity.keycard.KeycardData;
import za.co.weldedor.nerosecurity.keycard.KeycardVerifier;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Vote source that grants access to whoever presents a keycard the
 * installation accepts.
 *
 * <p>The card itself is the ticket: each presented card is checked by
 * {@link KeycardVerifier} against the installation and the actor. The only
 * state is an ephemeral tamper cooldown, so a card that keeps failing as
 * tampered does not publish a rejection on every evaluation.
 *
 * <p>The production {@link #HANDS} presenter reads the server-side main hand
 * and off hand of the actor.
 */
public final class KeycardSource implements AccessSource {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("nerosecurity", "keycard");

    /**
     * Minimum gap between two "keycard rejected" reactions for the same
     * installation + actor.
     */
    public static final long REJECTED_COOLDOWN_MS = 5_000L;

    /**
     * Supplies the keycards an actor currently presents. Returns empty when
     * they hold none -- the common, silent case.
     */
    @FunctionalInterface
    public interface Presenter {

        /**
         * Implementations may return null as well as empty, and the server may be null; vote()
         * treats both null and empty as no cards.
         */
        List<KeycardData> presented(@Nullable MinecraftServer server, UUID actor);
    }

    /** Cooldown key: a (installation, actor) pair. Value is the last rejection time. */
    private record CooldownKey(UUID installation, UUID actor) {}

    /** Production presenter: keycards the actor holds in the main hand and off hand. */
    public static final Presenter HANDS = (server, actor) -> {
        // No server or no actor means no cards, so the vote abstains rather than fails.
        if (server == null || actor == null) {
            return List.of();
        }
        ServerPlayer player = server.getPlayerList().getPlayer(actor);
        if (player == null) {
            return List.of();
        }
        // At most two slots are read, main hand first, so a card held in both hands is verified
        // twice.
        List<KeycardData> cards = new ArrayList<>(2);
        KeycardData main = NeroSecurityDataComponents.keycard(player.getMainHandItem());
        if (main != null) {
            cards.add(main);
        }
        KeycardData off = NeroSecurityDataComponents.keycard(player.getOffhandItem());
        if (off != null) {
            cards.add(off);
        }
        return cards;
    };

    /**
     * Cooldown times come from the wall clock in milliseconds, so they stay comparable with
     * REJECTED_COOLDOWN_MS.
     */
    public static final KeycardSource INSTANCE =
            new KeycardSource(HANDS, System::currentTimeMillis);

    private final Presenter presenter;
    private final LongSupplier clock;
    /**
     * A concurrent map lets forget(), the sweep in rejected() and the clear on server stop remove
     * entries while others read, with no ConcurrentModificationException.
     */
    private final Map<CooldownKey, Long> lastRejected = new ConcurrentHashMap<>();

    /** Registers the keycard tamper-cooldown eraser with {@code SecurityData}. */
    public static void registerEraser() {
        // Only INSTANCE's cooldowns are erased and cleared; a KeycardSource built through the
        // public constructor keeps its own map.
        SecurityData.addStore(INSTANCE.eraser());
        // The cooldown map is ephemeral server state; a stale rejection cooldown
        // from the previous lifecycle must not leak forward.
        ServerHooks.onStopping(server -> INSTANCE.lastRejected.clear());
    }

    /** The eraser registered via {@link #registerEraser()}. */
    private final SecurityData.StoreEraser eraser = new SecurityData.StoreEraser() {
        @Override
        public String name() {
            return "keycard_cooldowns";
        }

        /**
         * Drops the ephemeral tamper-cooldown the player accrued against each
         * installation (keyed by {@code CooldownKey} installation + actor).
         */
        @Override
        public void erase(MinecraftServer server, UUID player) {
            forget(player);
        }

        @Override
        public void backupNow(MinecraftServer server) {
            // The tamper cooldown map is ephemeral server runtime state (never
            // written to disk), so there is nothing to save.
        }
    };

    /** The eraser that drops a player's keycard tamper cooldowns. */
    public SecurityData.StoreEraser eraser() { return eraser; }

    /**
     * Erasure hook: drop every cooldown this player accrued against any
     * installation. Called via the registered {@link #eraser()}; safe to call
     * with a {@code null} actor.
     */
    public void forget(@Nullable UUID actor) {
        if (actor == null) {
            return;
        }
        // Drops the actor's entries for every installation, not just one.
        lastRejected.keySet().removeIf(key -> actor.equals(key.actor()));
    }

    /**
     * Whether an ephemeral tamper cooldown against this player is still held.
     * Reports presence only, never values.
     */
    public boolean holdsAnyFor(@Nullable UUID actor) {
        return actor != null && lastRejected.keySet().stream()
                .anyMatch(key -> actor.equals(key.actor()));
    }

    /**
     * Presenter and clock are injected so tests can supply cards and time directly.
     */
    public KeycardSource(Presenter presenter, LongSupplier clock) {
        this.presenter = presenter;
        this.clock = clock;
    }

    @Override
    public Identifier id() { return ID; }

    @Override
    public AccessVote vote(AccessQuery query) {
        Installation inst = query.installation();
        UUID actor = query.actor();
        // The tombstone owner never votes, even when holding a card.
        if (inst == null || actor == null || Installation.TOMBSTONE_OWNER.equals(actor)) {
            return AccessVote.Abstain.INSTANCE;
        }

        List<KeycardData> cards = presenter.presented(query.server(), actor);
        // Null is treated as empty, so a presenter may return either.
        if (cards == null || cards.isEmpty()) {
            return AccessVote.Abstain.INSTANCE;
        }

        // The strongest VALID card held wins. Every non-VALID status abstains
        // rather than denies: this source can raise the actor's level, never
        // lower it.
        AccessLevel best = null;
        for (KeycardData card : cards) {
            CardStatus status = KeycardVerifier.verify(inst, card, actor);
            if (status == CardStatus.VALID) {
                // The first VALID card sets the level, and each later VALID card can only raise it
                // through AccessLevel.max.
                best = best == null
                        ? card.level()
                        : AccessLevel.max(best, card.level());
            } else if (KeycardVerifier.isTamper(status)) {
                // Reported, but under a cooldown per installation and actor.
                rejected(query, inst, actor);
            }
        }
        // A tampered card never turns into a deny. With no VALID card the source abstains, even
        // after reporting a rejection.
        return best == null ? AccessVote.Abstain.INSTANCE : new AccessVote.Grant(best);
    }

    private void rejected(AccessQuery query, Installation inst, UUID actor) {
        try {
            long now = clock.getAsLong();
            CooldownKey key = new CooldownKey(inst.id(), actor);
            Long last = lastRejected.get(key);
            // Example: last at 1000 ms. A tamper at 5999 ms is suppressed and one at 6000 ms is
            // reported. A clock that steps backwards gives a negative gap, which also suppresses.
            if (last != null && now - last < REJECTED_COOLDOWN_MS) {
                return;
            }
            // Cheap sweep of cooldowns that can no longer suppress anything.
            lastRejected.values().removeIf(at -> now - at >= REJECTED_COOLDOWN_MS);
            // The time is stored before publishing, so a notice or publish that throws still
            // starts the cooldown.
            lastRejected.put(key, now);
            // The recording notice is sent before the event is published.
            RecordingNotice.noticeBeforeLogging(query.server(), actor, inst);
            SecurityEventBus.publish(SecurityEvent.of(
                    SecurityEventType.KEYCARD_REJECTED,
                    inst.id(), query.at(), actor, now));
        } catch (RuntimeException | LinkageError e) {
            // A failed rejection report must not break the vote.
            NeroSecurityCommon.LOGGER.debug(
                    "[NeroSecurity] keycard rejection event failed ({})",
                    e.getClass().getName());
        }
    }
}
