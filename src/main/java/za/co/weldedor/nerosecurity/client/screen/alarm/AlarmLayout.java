package za.co.weldedor.nerosecurity.client.screen.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.widget.Status;

/**
 * Pure geometry and state for the alarm console, with no minecraft types:
 * the greedy row packer that keeps a responsive grid, the silenced-or-armed
 * pill state, and the lockdown rules the client greys controls out from.
 */
public final class AlarmLayout {
    /** Height of one packed toggle row. */
    public static final int ROW = 14;

    /** Uniform horizontal gap between packed toggles. */
    public static final int GAP = 8;

    public static final String ARMED_KEY = "alarm.nerosecurity.armed";
    public static final String SILENCED_KEY = "alarm.nerosecurity.silenced_until";
    public static final String OWNER_ONLY_KEY = "alarm.nerosecurity.lockdown.owner_only";
    public static final String SERVER_DISABLED_KEY = "alarm.nerosecurity.lockdown.server_disabled";
    public static final String OWNER_ONLY_ARMED_KEY = "alarm.nerosecurity.lockdown.owner_only_armed";
    public static final String MEMBERS_TOOLTIP_KEY = "alarm.nerosecurity.lockdown.members_tooltip";
    public static final String DENY_LEVEL_KEY = "access.nerosecurity.deny.level";

    private AlarmLayout() {
    }

    /** One toggle at its absolute position. */
    public record Placed<T>(T item, int x, int y) {
    }

    /** The packed grid and how much height it consumed. */
    public record Packed<T>(List<Placed<T>> placed, int bottom) {
    }

    /**
     * Greedy row-pack: fill a row left to right until the next toggle would
     * overflow {@code columnWidth} (relative to the column origin), then wrap.
     * A toggle wider than the column still gets a row of its own.
     */
    public static <T> Packed<T> pack(List<T> items, ToIntFunction<T> width, int x, int y, int columnWidth) {
        List<Placed<T>> placed = new ArrayList<>();
        int cx = x;
        int cy = y;
        boolean rowStarted = false;
        for (T item : items) {
            int w = Math.max(0, width.applyAsInt(item));
            // The test uses the offset from the column origin, so x does not matter. With
            // columnWidth 142, toggles of 70 and 60 share a row (70 + 8 + 60 = 138), and a
            // following 10-wide one wraps (138 + 8 + 10 = 156).
            if (rowStarted && (cx - x) + GAP + w > columnWidth) {
                cx = x;
                cy += ROW;
                rowStarted = false;
            }
            if (rowStarted) {
                cx += GAP;
            }
            placed.add(new Placed<>(item, cx, cy));
            cx += w;
            rowStarted = true;
        }
        // An open row adds its full height. With no items, bottom is y itself.
        return new Packed<>(placed, rowStarted ? cy + ROW : cy);
    }

    /** The pill text row: {@code key} formats an optional minutes-left amount. */
    public record StateRow(Status status, String key, long minutesLeft) {
    }

    /** Silenced beats armed; the remaining silence is rounded up to whole minutes. */
    public static StateRow state(int silencedForSeconds) {
        // Rounds up so any remaining silence shows at least one minute: 1 s gives 1, 60 s gives 1,
        // 61 s gives 2. The 59L makes the sum a long.
        return silencedForSeconds > 0
                ? new StateRow(Status.WARN, SILENCED_KEY, Math.max(1L, (silencedForSeconds + 59L) / 60L))
                : new StateRow(Status.OK, ARMED_KEY, 0L);
    }

    /** Why the alarm-wide lockdown response can't be toggled, or null when it can. */
    @Nullable
    public static String lockdownWhy(boolean ownerOrAdmin, boolean allowedByServer) {
        // The server switch takes precedence over the ownership reason, even for owners and
        // admins.
        if (!allowedByServer) {
            return SERVER_DISABLED_KEY;
        }
        return ownerOrAdmin ? null : OWNER_ONLY_KEY;
    }

    /** Why every rule/response other than lockdown can't change, or null when they can. */
    @Nullable
    public static String othersWhy(boolean ownerOrAdmin, boolean attemptsLockdown) {
        // Non-owners lose every other control only while lockdown is among the responses.
        // Otherwise nothing here blocks them.
        return !ownerOrAdmin && attemptsLockdown ? OWNER_ONLY_ARMED_KEY : null;
    }

    /** The silence button's gate: officer+ (or admin). */
    public static boolean maySilence(AccessLevel viewerLevel, boolean admin) {
        // A null level never passes, but admin passes regardless of level.
        return admin || (viewerLevel != null && viewerLevel.atLeast(AccessLevel.OFFICER));
    }
}
