package za.co.weldedor.nerosecurity.link;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkAlert;

/**
 * Turns a burst of pushes into two: one the instant it starts and one summarising
 * the rest once the cooldown has passed.
 *
 * <p>Coalescing is per {@code (recipient, installation)}.
 */
final class PushCoalescer {

  /**
   * The oldest {@code (recipient, installation)} windows are evicted once the map
   * reaches the configured maximum, so the coalescer can never grow without bound.
   */
  static final int DEFAULT_MAX_WINDOWS = 4096;

  /** What to send now, and any summary flushed from an expired window. */
  record Offer(@Nullable Emit now, @Nullable Emit flushed) {

    /**
     * When this is false, flushed is also null, because a flush only happens alongside a new first
     * push.
     */
    boolean emitted() {
      return this.now != null;
    }
  }

  /**
   * An extra of 0 is a single push. A positive extra summarises that many folded pushes, carrying
   * the first kind and the highest severity.
   */
  record Emit(UUID recipient, UUID installationId, PushKind kind, LinkAlert.Severity severity, int extra) {
  }

  private record Key(UUID recipient, UUID installationId) {
  }

  private static final class Window {
    final long start;
    final PushKind firstKind;
    LinkAlert.Severity maxSeverity;
    int extra;

    Window(final long start, final PushKind firstKind, final LinkAlert.Severity severity) {
      this.start = start;
      this.firstKind = firstKind;
      this.maxSeverity = severity;
    }
  }

  private final Map<Key, Window> windows = new LinkedHashMap<>();
  private final LongSupplier cooldownMs;

  private final int maxWindows;

  PushCoalescer(final LongSupplier cooldownMs, final int maxWindows) {
    this.cooldownMs = cooldownMs;
    // Values below 1 are clamped to 1, so the eviction loop always ends with room for the new
    // window.
    this.maxWindows = Math.max(1, maxWindows);
  }

  /**
   * The first push of a window is sent at once and opens the window; later pushes
   * inside the cooldown are counted and folded into it.  A push arriving after the
   * cooldown expires both reports the folded pushes so far AND opens the next window.
   * {@link #drain} flushes expired windows even when nothing new arrives.
   *
   * <p>Kinds that bypass the cooldown are always sent at once and open no window.
   */
  synchronized Offer offer(final UUID recipient, final UUID installationId, final PushKind kind,
      final LinkAlert.Severity severity, final long now) {
    if (kind.bypassesCooldown()) {
      // A bypassing push neither reads nor changes any open window.
      return new Offer(new Emit(recipient, installationId, kind, severity, 0), null);
    }
    final Key key = new Key(recipient, installationId);
    Window open = this.windows.get(key);
    Emit flushed = null;
    // The cooldown is read per call, so a config change also applies to windows already open.
    // Boundary example: with start 1000 and cooldown 60000, a push at 61000 flushes.
    if (open != null && now - open.start >= this.cooldown()) {
      this.windows.remove(key);
      // A window with no folded pushes flushes nothing, because its first push was already sent.
      if (open.extra > 0) {
        flushed = new Emit(recipient, installationId, open.firstKind, open.maxSeverity, open.extra);
      }
      open = null; // this push is the first of the next window, and is itself sent.
    }
    if (open == null) {
      // Eviction comes before put. Any extra count in an evicted window is lost without an emit.
      this.evictIfFull();
      this.windows.put(key, new Window(now, kind, severity));
      return new Offer(new Emit(recipient, installationId, kind, severity, 0), flushed);
    }
    open.extra++;
    // Severity is compared by enum ordinal, so this depends on the constants being declared from
    // low to high.
    if (severity.ordinal() > open.maxSeverity.ordinal()) {
      open.maxSeverity = severity;
    }
    return new Offer(null, null);
  }

  /**
   * Flushes every window whose cooldown has expired, whether or not another push ever
   * arrives for it.
   */
  synchronized List<Emit> drain(final long now) {
    final List<Emit> out = new ArrayList<>();
    final long cooldown = this.cooldown();
    final Iterator<Map.Entry<Key, Window>> it = this.windows.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<Key, Window> e = it.next();
      final Window w = e.getValue();
      // Same boundary as in offer: an age equal to the cooldown counts as expired.
      if (now - w.start >= cooldown) {
        it.remove();
        if (w.extra > 0) {
          out.add(new Emit(e.getKey().recipient(), e.getKey().installationId(),
              w.firstKind, w.maxSeverity, w.extra));
        }
      }
    }
    return out;
  }

  synchronized int size() {
    return this.windows.size();
  }

  /** Recipient left - clear their roll-ups so nothing is sent to, or held for, them. */
  synchronized void forget(final UUID recipient) {
    // The folded counts of dropped windows are discarded, not emitted.
    this.windows.keySet().removeIf(key -> key.recipient().equals(recipient));
  }

  /** Whether any roll-up is still pointed at this recipient. */
  synchronized boolean holdsAnyFor(final UUID recipient) {
    for (final Key key : this.windows.keySet()) {
      if (key.recipient().equals(recipient)) {
        return true;
      }
    }
    return false;
  }

  /** Drops every open window. */
  synchronized void clear() {
    this.windows.clear();
  }

  private long cooldown() {
    // A negative value is clamped to 0. At 0 every push finds its window expired, so each one is
    // sent at once.
    return Math.max(0L, this.cooldownMs.getAsLong());
  }

  private void evictIfFull() {
    // The map is insertion ordered, so the oldest window is the one opened earliest. Folding
    // pushes into a window does not move it.
    while (this.windows.size() >= this.maxWindows) {
      final Iterator<Key> oldest = this.windows.keySet().iterator();
      oldest.next();
      oldest.remove();
    }
  }
}
