package za.co.weldedor.nerosecurity.client;

import java.util.Locale;

/**
 * Client-side BER benchmark counters. A fixed ring buffer of the last {@link #WINDOW} frames feeds
 * the F3 line and {@code /nsber}.
 *
 * <p>Everything is plain arithmetic on static arrays — no atomics, no locks.
 *
 * <p>Per-BER hooks touch only the in-progress {@code cur*} counters; {@link #frame(long, float)}
 * marks a frame and {@link #endFrame()} rolls those counters into the next ring slot.
 */
public final class BerStats {

    /** Frames averaged by the readouts. */
    public static final int WINDOW = 200;

    /**
     * Parallel rings: slot i of each array describes the same frame.
     */
    private static final long[] SUBMITTED = new long[WINDOW];
    private static final long[] CULLED = new long[WINDOW];
    private static final long[] VERTICES = new long[WINDOW];
    private static final long[] NANOS = new long[WINDOW];
    private static int head;
    private static int filled;

    // In-progress frame accumulators.
    private static long curSubmitted;
    /**
     * The per-BER hooks do not check frameOpen. Counts made between frames land in the next frame
     * that gets closed.
     */
    private static long curCulled;
    private static long curVertices;
    private static long curNanos;

    /** Level game time the open frame was stamped with. */
    private static long frameGameTime = Long.MIN_VALUE;
    /** Partial tick of the open frame. */
    private static float framePartial = Float.NaN;

    /** False between {@link #endFrame()} and the next frame marker. */
    private static boolean frameOpen;

    /** Averages over the current window — every field is a per-frame mean except the peaks. */
    public record Snapshot(
            int frames, double submitted, double culled, double vertices,
            double millis, long peakVertices, double peakMillis) {}

    private BerStats() {}

    /** Frame marker; repeated calls with the same game time and partial tick belong to one frame. */
    public static void frame(long levelGameTime, float partialTick) {
        // Float.compare is used because it treats NaN as equal to NaN, where == would not.
        if (frameOpen && levelGameTime == frameGameTime
                && Float.compare(partialTick, framePartial) == 0) {
            return; // same frame already opened
        }
        if (frameOpen) {
            // Closes the frame that was left open, so its counts are not merged into the new one.
            endFrame(); // the previous frame never reached endFrame
        }
        frameGameTime = levelGameTime;
        framePartial = partialTick;
        frameOpen = true;
    }

    /** Rolls the open frame into the next ring slot. One call, once per frame. */
    public static void endFrame() {
        if (!frameOpen) {
            return;
        }
        SUBMITTED[head] = curSubmitted;
        CULLED[head] = curCulled;
        VERTICES[head] = curVertices;
        NANOS[head] = curNanos;
        // Wraps around, for example 199 -> 0 with WINDOW 200. The oldest slot is overwritten once
        // filled reaches WINDOW.
        head = (head + 1) % WINDOW;
        if (filled < WINDOW) {
            filled++;
        }
        curSubmitted = 0;
        curCulled = 0;
        curVertices = 0;
        curNanos = 0;
        frameOpen = false;
    }

    /** One BER drawn this frame. */
    public static void submitted() {
        curSubmitted++;
    }

    /** One BER skipped by culling this frame. */
    public static void culled() {
        curCulled++;
    }

    /** Vertices appended this frame; non-positive counts are ignored. */
    public static void vertices(int count) {
        if (count > 0) {
            curVertices += count;
        }
    }

    /** Start timestamp for one timed stretch; pass it to {@link #stop(long)}. */
    public static long start() {
        return System.nanoTime();
    }

    /** Adds the elapsed time since {@link #start()} to the current frame. */
    public static void stop(long startNanos) {
        long delta = System.nanoTime() - startNanos;
        // A non-positive delta adds nothing.
        if (delta > 0) {
            curNanos += delta;
        }
    }

    /** Adds an already-measured duration to the current frame. */
    public static void nanos(long deltaNanos) {
        if (deltaNanos > 0) {
            curNanos += deltaNanos;
        }
    }

    /** Window averages — safe to call from the readout path any number of times. */
    public static Snapshot average() {
        int n = filled;
        if (n == 0) {
            return new Snapshot(0, 0, 0, 0, 0, 0, 0);
        }
        long s = 0;
        long c = 0;
        long v = 0;
        long t = 0;
        long peakV = 0;
        long peakT = 0;
        // Slots 0..filled-1 are exactly the written ones, because writes start at slot 0 after
        // construction or reset. Once full, all WINDOW slots count.
        for (int i = 0; i < n; i++) {
            s += SUBMITTED[i];
            c += CULLED[i];
            v += VERTICES[i];
            t += NANOS[i];
            peakV = Math.max(peakV, VERTICES[i]);
            peakT = Math.max(peakT, NANOS[i]);
        }
        // Nanosecond totals become milliseconds, e.g. 3,000,000 ns over 2 frames -> 1.5 ms.
        return new Snapshot(n, (double) s / n, (double) c / n, (double) v / n,
                (t / 1.0e6) / n, peakV, peakT / 1.0e6);
    }

    /** The F3 debug-screen line — same source as {@code /nsber}. */
    public static String f3Line() {
        Snapshot snap = average();
        // Prints drawn over considered, e.g. 12 submitted and 3 culled gives "12/15".
        return String.format(Locale.ROOT, "[NeroSecurity] BER %.0f/%.0f %.0f verts %.3f ms",
                snap.submitted(), snap.submitted() + snap.culled(), snap.vertices(), snap.millis());
    }

    /** Multi-line summary for chat. */
    public static String record() {
        Snapshot snap = average();
        return String.format(
                Locale.ROOT,
                "NeroSecurity BER stats over %d frames%n"
                        + "  BERs submitted/frame: %.1f%n"
                        + "  BERs culled/frame:    %.1f%n"
                        + "  vertices/frame:       %.0f (peak %d; budget 60000)%n"
                        + "  BER ms/frame:         %.3f (peak %.3f; budget 1.5)",
                snap.frames(), snap.submitted(), snap.culled(), snap.vertices(), snap.peakVertices(),
                snap.millis(), snap.peakMillis());
    }

    /** Clears the ring and the open frame — call between benchmark runs. */
    public static void reset() {
        for (int i = 0; i < WINDOW; i++) {
            SUBMITTED[i] = 0;
            CULLED[i] = 0;
            VERTICES[i] = 0;
            NANOS[i] = 0;
        }
        head = 0;
        filled = 0;
        curSubmitted = 0;
        curCulled = 0;
        curVertices = 0;
        curNanos = 0;
        frameGameTime = Long.MIN_VALUE;
        framePartial = Float.NaN;
        frameOpen = false;
    }
}
