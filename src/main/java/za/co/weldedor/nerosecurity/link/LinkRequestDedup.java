package za.co.weldedor.nerosecurity.link;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * Remembers the outcome already given for a Link request id, so a retried
 * request replays that outcome instead of acting a second time.
 *
 * <p>Kept in memory, bounded per player and in the number of players tracked;
 * entries expire after {@link #TTL_MS}.
 *
 * <p>Thread-safe; every operation synchronised.
 */
final class LinkRequestDedup {

  /** Remembered outcomes per player. */
  static final int PER_PLAYER = 64;

  /**
   * Past this a retry is a different intent: a fresh request must take the live
   * path rather than replay an old answer.
   */
  static final long TTL_MS = 10L * 60L * 1000L;

  /** Bounds the number of players tracked. */
  static final int MAX_PLAYERS = 4096;

  /** Longest request id accepted; longer ids are not deduplicated. */
  static final int MAX_REQUEST_ID = 128;

  private record Remembered(LinkActionResult result, long at) {}

  /**
   * Access order is on, so each get() in lookup and remember moves that player to the tail. The
   * eviction below therefore drops the least recently used player.
   */
  private final LinkedHashMap<UUID, LinkedHashMap<String, Remembered>> byPlayer
      = new LinkedHashMap<>(16, 0.75F, true);

  /** The outcome already given for this request, or {@code null}. */
  synchronized @Nullable LinkActionResult lookup(final UUID player, final String action,
      final @Nullable String requestId, final long now) {
    // A null key means this request is not deduplicated and goes down the live path. That covers a
    // missing, blank or over-long id.
    final String key = key(action, requestId);
    if (key == null || player == null) {
      return null;
    }
    final LinkedHashMap<String, Remembered> mine = this.byPlayer.get(player);
    if (mine == null) {
      return null;
    }
    prune(mine, now);
    final Remembered hit = mine.get(key);
    return hit == null ? null : hit.result();
  }

  /**
   * Records the outcome of a request so a retry of the same intent replays it.
   */
  synchronized void remember(final UUID player, final String action,
      final @Nullable String requestId, final LinkActionResult result, final long now) {
    final String key = key(action, requestId);
    if (key == null || player == null || result == null) {
      return;
    }
    LinkedHashMap<String, Remembered> mine = this.byPlayer.get(player);
    if (mine == null) {
      // Runs only when a new player is added. At MAX_PLAYERS (4096), the least recently used
      // player and all their outcomes are dropped.
      while (this.byPlayer.size() >= MAX_PLAYERS) {
        final Iterator<UUID> oldest = this.byPlayer.keySet().iterator();
        oldest.next();
        oldest.remove();
      }
      mine = new LinkedHashMap<>();
      this.byPlayer.put(player, mine);
    }
    prune(mine, now);
    // The inner map is insertion ordered, so put alone would keep the old position. Removing first
    // moves a re-remembered key to the newest end.
    mine.remove(key);
    mine.put(key, new Remembered(result, now));
    // With 65 entries, the oldest one is dropped.
    while (mine.size() > PER_PLAYER) {
      final Iterator<String> oldest = mine.keySet().iterator();
      oldest.next();
      oldest.remove();
    }
  }

  synchronized void forget(final UUID player) {
    this.byPlayer.remove(player);
  }

  synchronized boolean holdsAnyFor(final UUID player) {
    final LinkedHashMap<String, Remembered> mine = this.byPlayer.get(player);
    return mine != null && !mine.isEmpty();
  }

  synchronized void clear() {
    this.byPlayer.clear();
  }

  private static void prune(final LinkedHashMap<String, Remembered> mine, final long now) {
    // The age equal to TTL_MS already counts as expired. An entry stored at 0 is gone at now =
    // 600000.
    mine.values().removeIf(r -> now - r.at() >= TTL_MS);
  }

  /** {@code null} when the request id is absent, blank or too long. */
  private static @Nullable String key(final String action, final @Nullable String requestId) {
    if (requestId == null || requestId.isBlank() || requestId.length() > MAX_REQUEST_ID) {
      return null;
    }
    // The NUL separator keeps ("a", "bc") and ("ab", "c") apart.
    return action + "\0" + requestId;
  }
}
