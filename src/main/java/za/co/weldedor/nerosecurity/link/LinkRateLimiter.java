package za.co.weldedor.nerosecurity.link;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player, per-action sliding-window limiter for link requests. Each action
 * may carry several rules; a call is admitted only when every rule allows it.
 */
final class LinkRateLimiter {
    /**
     * Hard cap on live (player, action) buckets. At the cap the oldest bucket
     * is evicted: that can only forget a live cooldown — granting one extra
     * allowed request — never deny anyone.
     */
    static final int MAX_KEYS = 4096;

    /** Permit budget: at most {@code count} entries inside any rolling window of {@code windowMs}. */
    record Rule(int count, long windowMs) {
    }

    /**
     * Buckets are per player and action, so budgets for different actions never share timestamps.
     */
    private record Key(UUID player, String action) {
    }

    private final Map<String, List<Rule>> rules;
    // Insertion-ordered: each (player, action) key grows a timestamp deque, so
    // the map itself is capped (see MAX_KEYS) and evicts its oldest key first.
    private final LinkedHashMap<Key, Deque<Long>> calls = new LinkedHashMap<>();

    LinkRateLimiter(Map<String, List<Rule>> rules) {
        this.rules = Map.copyOf(rules);
    }

    /** Default budgets for lockdown, alarm silencing and event acks. */
    static LinkRateLimiter standard() {
        // Lockdown allows 1 request per 10 s and 6 per 60 s. Silencing allows 6 and acks allow 30
        // per minute.
        return new LinkRateLimiter(Map.of(
                "lockdown", List.of(new Rule(1, 10_000L), new Rule(6, 60_000L)),
                "silence_alarm", List.of(new Rule(6, 60_000L)),
                "ack_event", List.of(new Rule(30, 60_000L))));
    }

    /**
     * Checks and records one action. Returns 0 when allowed (and records the
     * call), otherwise the millisecond wait until the binding rule admits.
     * Unknown actions and null players are never throttled.
     */
    synchronized long tryAcquire(UUID player, String action, long now) {
        List<Rule> forAction = rules.get(action);
        // Actions without rules, or with an empty list, are never throttled.
        if (forAction == null || forAction.isEmpty() || player == null) {
            return 0L;
        }
        // The deque keeps timestamps for the longest window, which covers every shorter rule.
        long longest = 0L;
        for (Rule rule : forAction) {
            longest = Math.max(longest, rule.windowMs());
        }
        Key key = new Key(player, action);
        Deque<Long> seen = calls.get(key);
        if (seen != null) {
            // The deque is ordered: prune only the timed-out prefix. No deque
            // is allocated for a request that is about to be denied below.
            while (!seen.isEmpty() && now - seen.peekFirst() >= longest) {
                seen.pollFirst();
            }
        }
        // Every rule is checked against its OWN window, so a caller that
        // passes a short rule must still spend the budget of the longer ones.
        long wait = 0L;
        if (seen != null) {
            for (Rule rule : forAction) {
                List<Long> inWindow = new ArrayList<>();
                for (long at : seen) {
                    // Example for Rule(6, 60000): calls at 0, 10s … 50s and now = 55s give six in
                    // the window. freeAt = 0 + 60000, so the wait is 5000.
                    if (now - at < rule.windowMs()) {
                        inWindow.add(at);
                    }
                }
                if (inWindow.size() >= rule.count()) {
                    long freeAt = inWindow.get(inWindow.size() - rule.count()) + rule.windowMs();
                    // The wait is at least 1 ms, so a denial can never read as the 0 that means
                    // allowed.
                    wait = Math.max(wait, Math.max(1L, freeAt - now));
                }
            }
        }
        // Denied calls are not recorded, so retrying does not push the wait further out.
        if (wait > 0L) {
            return wait;
        }
        if (seen == null) {
            // First sight of this (player, action): bound the key set before
            // growing it, evicting the oldest keys (insertion-ordered, so the
            // head is the oldest). Only reached for ALLOWED first calls, so it
            // is the sole growth path and the cap holds.
            while (calls.size() >= MAX_KEYS) {
                Iterator<Key> oldest = calls.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            seen = new ArrayDeque<>();
            calls.put(key, seen);
        }
        // The timestamp is appended at the tail, which keeps the deque in time order for pruning.
        seen.addLast(now);
        return 0L;
    }

    /** Frees all of a player's buckets. */
    synchronized void forget(UUID player) {
        calls.keySet().removeIf(key -> key.player().equals(player));
    }

    /** True while the player still holds any bucket. */
    synchronized boolean holdsAnyFor(UUID player) {
        for (Key key : calls.keySet()) {
            if (key.player().equals(player)) {
                return true;
            }
        }
        return false;
    }

    /** Drops every bucket. */
    synchronized void clear() {
        calls.clear();
    }
}
