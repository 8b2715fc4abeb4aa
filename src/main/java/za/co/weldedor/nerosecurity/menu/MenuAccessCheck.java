package za.co.weldedor.nerosecurity.menu;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/// A cached access predicate for a menu's live accessibility check, so the
/// rule does not run on every server tick.
///
/// The result is reused for [#INTERVAL_TICKS] server ticks, then re-evaluated
/// through the injected rule. A change therefore takes effect within
/// [#INTERVAL_TICKS] ticks instead of on the very next one.
///
/// The clock is the level's game time, not wall-clock time, so it is immune to
/// wall-clock jumps.
public final class MenuAccessCheck {
    /// Server ticks a cached allow/deny is reused before the rule re-runs.
    public static final int INTERVAL_TICKS = 20;

    private final Predicate<ServerPlayer> rule;
    /// Tick of the last evaluation, or [Long#MIN_VALUE] before the first one.
    private long checkedAt = Long.MIN_VALUE;
    /// The rule's verdict at [#checkedAt].
    private boolean lastAllowed;

    /// @param rule "may this player still operate the panel" check.
    public MenuAccessCheck(Predicate<ServerPlayer> rule) {
        this.rule = rule;
    }

    /// Whether [player] may still operate the menu.
    ///
    /// Non-server-players, and a null player, are allowed — the rule needs a
    /// live server player to evaluate. Exceptions from the injected rule read
    /// as denied.
    public boolean allowed(@Nullable Player player) {
        return check(player, INTERVAL_TICKS);
    }

    /// As [#allowed] but re-evaluated against the rule at most once per tick
    /// instead of once per [#INTERVAL_TICKS].
    public boolean allowedNow(@Nullable Player player) {
        // This shares the cache with allowed. Calls within the same tick reuse one evaluation.
        return check(player, 1);
    }

    private boolean check(@Nullable Player player, int maxAgeTicks) {
        // Non-server players always pass, and the cache is left untouched.
        if (player instanceof ServerPlayer serverPlayer) {
            long now = serverPlayer.level().getGameTime();
            if (stale(checkedAt, now, maxAgeTicks)) {
                // The time is recorded before evaluating, so a throwing rule caches a denial for
                // the window too.
                checkedAt = now;
                lastAllowed = evaluate(serverPlayer);
            }
            return lastAllowed;
        }
        return true;
    }

    private boolean evaluate(ServerPlayer player) {
        try {
            return rule.test(player);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /// True when a cached verdict from [checkedAt] must be re-evaluated at time
    /// [now] — never evaluated yet, the clock moved backwards, or the cache
    /// window has elapsed.
    static boolean stale(long checkedAt, long now, int intervalTicks) {
        // The sentinel must be tested first. Otherwise now minus Long.MIN_VALUE overflows negative
        // and an unevaluated cache would look fresh.
        return checkedAt == Long.MIN_VALUE || now < checkedAt || now - checkedAt >= intervalTicks;
    }
}
