package za.co.weldedor.nerosecurity.audit;

import com.mojang.serialization.Codec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntSupplier;

/**
 * The self-bounded audit log and its retention pass.
 *
 * <p>The classes of entry age out at different rates: presence entries (motion and camera
 * observers) are kept no longer than the presence window, everything else for the full audit window.
 */
public final class AuditLog {

    /**
     * The oldest entry is at the head and the newest at the tail; order is append order, not
     * timestamp order.
     */
    private final ArrayDeque<AuditEntry> entries = new ArrayDeque<>();

    /** Appends {@code entry}, dropping the oldest so at most {@code cap} (at least 1) remain. */
    public void append(AuditEntry entry, int cap) {
        if (entry == null) {
            return;
        }
        int limit = Math.max(1, cap);
        // A loop, not a single poll, so a cap lowered below the current size is met in one call:
        // with 10 entries and cap 4, 7 are dropped and the new entry makes 4.
        while (entries.size() >= limit) {
            entries.pollFirst();
        }
        entries.addLast(entry);
    }

    /**
     * Drops presence entries older than the presence window and everything older than the full
     * audit window. Returns how many were removed.
     */
    public int purge(long now, long auditRetentionMs, long presenceRetentionMs) {
        int removed = 0;
        Iterator<AuditEntry> it = entries.iterator();
        while (it.hasNext()) {
            AuditEntry e = it.next();
            // The presence window is capped by the audit window, so presence rows never outlive
            // other rows.
            long maxAge = e.isPresence() ? Math.min(presenceRetentionMs, auditRetentionMs)
                    : auditRetentionMs;
            // The test is strictly greater: a row exactly {@code maxAge} old survives. A future
            // timestamp gives a negative age and is kept.
            if (now - e.at() > maxAge) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Removes every row naming {@code actor}. Returns how many were removed. */
    public int removeActor(UUID actor) {
        if (actor == null) {
            return 0;
        }
        int before = entries.size();
        // Withheld rows have a null actor, so they are never removed by this.
        entries.removeIf(e -> actor.equals(e.actor()));
        return before - entries.size();
    }

    /** All rows naming {@code actor}. */
    public List<AuditEntry> byActor(UUID actor) {
        List<AuditEntry> out = new ArrayList<>();
        if (actor == null) {
            return out;
        }
        for (AuditEntry e : entries) {
            if (actor.equals(e.actor())) {
                out.add(e);
            }
        }
        return out;
    }

    /** Whether any row names {@code actor}. */
    public boolean hasActor(UUID actor) {
        if (actor == null) {
            return false;
        }
        for (AuditEntry e : entries) {
            if (actor.equals(e.actor())) {
                return true;
            }
        }
        return false;
    }

    /** Up to {@code limit} most-recent entries, newest-first. */
    public List<AuditEntry> newestFirst(int limit) {
        // A negative {@code limit} gives an empty list.
        List<AuditEntry> out = new ArrayList<>(Math.max(0, Math.min(limit, entries.size())));
        Iterator<AuditEntry> it = entries.descendingIterator();
        while (it.hasNext() && out.size() < limit) {
            out.add(it.next());
        }
        return out;
    }

    /** An unmodifiable copy, oldest-first. */
    List<AuditEntry> oldestFirst() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** Entry count. */
    public int size() {
        return entries.size();
    }

    /** The oldest entry's time, or {@code 0} if empty. */
    public long oldestAt() {
        // A full scan, because append order need not match time order; 0 also stands for an empty
        // log.
        long oldest = 0L;
        for (AuditEntry e : entries) {
            if (oldest == 0L || e.at() < oldest) {
                oldest = e.at();
            }
        }
        return oldest;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Result of {@link #fromRaw}: the rebuilt log plus how many raw rows were dropped. */
    record Loaded(AuditLog log, int dropped) {}

    /**
     * Tolerantly rebuilds a log from raw rows: each row is validated independently, an invalid or
     * unknown row is dropped, then the oldest rows beyond {@code cap} are dropped.
     */
    static Loaded fromRaw(List<AuditEntry.Raw> rows, int cap) {
        AuditLog log = new AuditLog();
        int dropped = 0;
        List<AuditEntry> valid = new ArrayList<>(rows.size());
        for (AuditEntry.Raw raw : rows) {
            Optional<AuditEntry> entry = AuditEntry.fromRaw(raw);
            if (entry.isPresent()) {
                valid.add(entry.get());
            } else {
                dropped++;
            }
        }
        int limit = Math.max(1, cap);
        // The newest rows are kept. With 120 valid rows and cap 100, the 20 oldest are skipped and
        // added to {@code dropped}.
        int skip = Math.max(0, valid.size() - limit);
        dropped += skip;
        for (int i = skip; i < valid.size(); i++) {
            log.entries.addLast(valid.get(i));
        }
        return new Loaded(log, dropped);
    }

    /** Projects to the stored shape, oldest-first. */
    List<AuditEntry.Raw> toRaw() {
        List<AuditEntry.Raw> out = new ArrayList<>(entries.size());
        for (AuditEntry e : entries) {
            out.add(e.toRaw());
        }
        return out;
    }

    /**
     * The list codec for the audit log, bounded by the cap read when decoding; invalid rows are
     * dropped on decode.
     */
    public static Codec<AuditLog> codec(IntSupplier cap) {
        // The cap is read on every decode. The dropped count from {@code fromRaw} is discarded
        // here.
        return AuditEntry.Raw.CODEC.listOf().xmap(
                rows -> fromRaw(rows, cap.getAsInt()).log(),
                AuditLog::toRaw);
    }
}
