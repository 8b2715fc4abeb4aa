/*
 * Pure static rules for alarm blocks: which security event types can be subscribed to, how
 * subscription and response sets are filtered and rebuilt from lowercase keys, when an alarm is
 * armed, and whether an edit involving the LOCKDOWN response needs the owner. Every subscription
 * check and key lookup goes through one unmodifiable set built from the three public lists.
 * configureChange asks lockdownChange first and only falls back to editNeedsOwner when lockdown is
 * neither being added nor removed. The silence helpers clamp minutes, turn them into a millisecond
 * expiry and report the seconds left, rounded up.
 */
package za.co.weldedor.nerosecurity.block.alarm;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.alarm.AlarmFiring;
import za.co.weldedor.nerosecurity.event.SecurityEventType;

public final class AlarmRules {

    public static final List<SecurityEventType> BREACHES = List.of(
            SecurityEventType.LASER_TRIPPED, SecurityEventType.MOTION_DETECTED,
            SecurityEventType.DOOR_FORCED, SecurityEventType.CHEST_FORCED,
            SecurityEventType.DEVICE_FORCED, SecurityEventType.FIELD_OVERLOADED,
            SecurityEventType.FIELD_BREACH_ATTEMPT);

    public static final List<SecurityEventType> DENIALS = List.of(
            SecurityEventType.DOOR_DENIED, SecurityEventType.CHEST_DENIED,
            SecurityEventType.KEYCARD_REJECTED);

    public static final List<SecurityEventType> SYSTEM = List.of(
            SecurityEventType.POWER_LOST);

    /**
     * Union of BREACHES, DENIALS and SYSTEM. The static block can read those lists only because
     * static initialisers run in textual order and the lists are declared above it.
     */
    private static final Set<SecurityEventType> SUBSCRIBABLE;

    static {
        // An EnumSet removes duplicates and iterates in enum declaration order, so typeByKey scans
        // in that order.
        EnumSet<SecurityEventType> all = EnumSet.noneOf(SecurityEventType.class);
        all.addAll(BREACHES);
        all.addAll(DENIALS);
        all.addAll(SYSTEM);
        SUBSCRIBABLE = Collections.unmodifiableSet(all);
    }

    public static final int SILENCE_BUTTON_MINUTES = 10;

    private AlarmRules() {
    }

    /**
     * Returns the shared unmodifiable set; callers get an exception if they try to change it.
     */
    public static Set<SecurityEventType> subscribable() {
        return SUBSCRIBABLE;
    }

    public static boolean isSubscribable(SecurityEventType type) {
        return type != null && SUBSCRIBABLE.contains(type);
    }

    /**
     * A fresh mutable copy, so a caller editing its own subscriptions never touches the shared
     * set. EnumSet.copyOf on a plain collection only succeeds because this set is never empty.
     */
    public static EnumSet<SecurityEventType> defaultSubscribed() {
        return EnumSet.copyOf(SUBSCRIBABLE);
    }

    public static EnumSet<AlarmResponse> defaultResponses() {
        return EnumSet.of(AlarmResponse.REDSTONE, AlarmResponse.SOUND,
                AlarmResponse.HIGHLIGHT, AlarmResponse.CHAT);
    }

    /**
     * A null collection gives an empty set. Nulls and types outside the subscribable set are
     * dropped, and duplicates collapse.
     */
    public static EnumSet<SecurityEventType> sanitiseSubscribed(
            Collection<SecurityEventType> wanted) {
        EnumSet<SecurityEventType> out = EnumSet.noneOf(SecurityEventType.class);
        if (wanted != null) {
            for (SecurityEventType type : wanted) {
                if (isSubscribable(type)) {
                    out.add(type);
                }
            }
        }
        return out;
    }

    /**
     * Like sanitiseSubscribed, but only nulls are dropped, because every response is allowed.
     */
    public static EnumSet<AlarmResponse> copyResponses(Collection<AlarmResponse> wanted) {
        EnumSet<AlarmResponse> out = EnumSet.noneOf(AlarmResponse.class);
        if (wanted != null) {
            for (AlarmResponse response : wanted) {
                if (response != null) {
                    out.add(response);
                }
            }
        }
        return out;
    }

    /**
     * For example, POWER_LOST becomes "power_lost". Locale.ROOT keeps the lowercasing the same on
     * every default locale.
     */
    public static String typeKey(SecurityEventType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is exact and runs over subscribable types only, so "POWER_LOST", " power_lost" or a
     * non-subscribable type's key all give null.
     */
    public static SecurityEventType typeByKey(String key) {
        if (key == null) {
            return null;
        }
        for (SecurityEventType type : SUBSCRIBABLE) {
            if (typeKey(type).equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The list itself must not be null, but its elements may be, since typeByKey returns null for
     * them. Unknown names are silently skipped.
     */
    public static EnumSet<SecurityEventType> typesFromNames(List<String> names) {
        EnumSet<SecurityEventType> out = EnumSet.noneOf(SecurityEventType.class);
        for (String name : names) {
            SecurityEventType type = typeByKey(name);
            if (type != null) {
                out.add(type);
            }
        }
        return out;
    }

    /**
     * Names that AlarmResponse.byKey does not recognise add nothing.
     */
    public static EnumSet<AlarmResponse> responsesFromNames(List<String> names) {
        EnumSet<AlarmResponse> out = EnumSet.noneOf(AlarmResponse.class);
        for (String name : names) {
            AlarmResponse.byKey(name).ifPresent(out::add);
        }
        return out;
    }

    /**
     * An unlinked alarm is never armed. Otherwise it is armed once the silence has ended, or
     * during a silence while lockdown is both enabled and active. With now=5000 and
     * silencedUntil=8000 the result is false, unless both lockdown flags are true.
     */
    public static boolean armed(boolean linked, long now, long silencedUntil,
                                boolean lockdownEnabled, boolean lockdownActive) {
        if (!linked) {
            return false;
        }
        return now >= silencedUntil || (lockdownEnabled && lockdownActive);
    }

    /**
     * A null firing passes through as null; otherwise forSubscriptions decides what remains for
     * these subscriptions.
     */
    public static @Nullable AlarmFiring effective(
            @Nullable AlarmFiring firing, Collection<SecurityEventType> subscribed) {
        return firing == null ? null : firing.forSubscriptions(subscribed);
    }

    /**
     * A null set counts as having no lockdown.
     */
    public static boolean attemptsLockdown(Set<AlarmResponse> responses) {
        return responses != null && responses.contains(AlarmResponse.LOCKDOWN);
    }

    public enum LockdownChange { UNCHANGED, ALLOWED, OWNER_ONLY, SERVER_DISABLED, LOCKDOWN_ARMED_OWNER_ONLY }

    /**
     * True when lockdown is being added or removed, or when lockdown stays on and any type or
     * response changes. For example, {LOCKDOWN, CHAT} to {LOCKDOWN} gives true, while {CHAT} to
     * {SOUND} gives false.
     */
    public static boolean editNeedsOwner(Set<SecurityEventType> currentTypes, Set<AlarmResponse> currentResponses,
                                         Set<SecurityEventType> wantedTypes, Set<AlarmResponse> wantedResponses) {
        if (attemptsLockdown(currentResponses) != attemptsLockdown(wantedResponses)) return true;
        return attemptsLockdown(currentResponses)
                && (!same(currentTypes, wantedTypes) || !same(currentResponses, wantedResponses));
    }

    /**
     * A non-UNCHANGED result from the lockdown toggle wins. When the owner may configure lockdown,
     * any edit that keeps the lockdown state is UNCHANGED.
     */
    public static LockdownChange configureChange(Set<SecurityEventType> currentTypes, Set<AlarmResponse> currentResponses,
                                                 Set<SecurityEventType> wantedTypes, Set<AlarmResponse> wantedResponses,
                                                 boolean ownerMayConfigureLockdown, boolean serverAllows) {
        var flag = lockdownChange(currentResponses, wantedResponses, ownerMayConfigureLockdown, serverAllows);
        if (flag != LockdownChange.UNCHANGED) return flag;
        if (!ownerMayConfigureLockdown && editNeedsOwner(currentTypes, currentResponses, wantedTypes, wantedResponses)) {
            return LockdownChange.LOCKDOWN_ARMED_OWNER_ONLY;
        }
        return LockdownChange.UNCHANGED;
    }

    /**
     * Null counts as empty, so a null set and an empty set compare as the same.
     */
    private static <T> boolean same(Set<T> a, Set<T> b) {
        Set<T> left = a == null ? Set.of() : a;
        Set<T> right = b == null ? Set.of() : b;
        return left.equals(right);
    }

    /**
     * The owner check comes before the server check. Removing lockdown is ALLOWED even when the
     * server disallows lockdown; only adding it can give SERVER_DISABLED.
     */
    public static LockdownChange lockdownChange(Set<AlarmResponse> current, Set<AlarmResponse> wanted,
                                                boolean ownerMayConfigureLockdown, boolean serverAllows) {
        boolean before = attemptsLockdown(current);
        boolean after = attemptsLockdown(wanted);
        if (before == after) {
            return LockdownChange.UNCHANGED;
        }
        if (!ownerMayConfigureLockdown) {
            return LockdownChange.OWNER_ONLY;
        }
        if (after && !serverAllows) {
            return LockdownChange.SERVER_DISABLED;
        }
        return LockdownChange.ALLOWED;
    }

    /**
     * The result always lies between 1 and max(1, maxMinutes). With maxMinutes 30, a request of 0
     * gives 1 and 45 gives 30; with maxMinutes -5, any request gives 1.
     */
    public static int clampSilenceMinutes(int requested, int maxMinutes) {
        int max = Math.max(1, maxMinutes);
        return Math.max(1, Math.min(requested, max));
    }

    public static long silencedUntil(long now, int minutes) {
        // Negative minutes give a zero span. Multiplying by a long literal keeps the product in
        // long, so it cannot overflow.
        long span = Math.max(0, minutes) * 60_000L;
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative expiry.
        return now > Long.MAX_VALUE - span ? Long.MAX_VALUE : now + span;
    }

    public static int silencedForSeconds(long now, long silencedUntil) {
        if (silencedUntil <= now) {
            return 0;
        }
        // Ceiling division: 1500 ms left gives 2 seconds, and exactly 1000 ms gives 1.
        long seconds = (silencedUntil - now + 999L) / 1000L;
        return (int) Math.min(Integer.MAX_VALUE, seconds);
    }
}
