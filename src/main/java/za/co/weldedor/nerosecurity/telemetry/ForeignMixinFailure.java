package za.co.weldedor.nerosecurity.telemetry;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises Sentry events whose mixin failures are attributed only to other mods.
 *
 * <p>The rules:
 * <ul>
 *   <li>an event is foreign if at least one mixin failure names an owner and none of the named
 *       owners is one of ours;</li>
 *   <li>the moment any owner is one of ours, the event is not foreign; an event whose mixin
 *       failures name no owner at all is not foreign either.</li>
 * </ul>
 */
final class ForeignMixinFailure {

    private static final String MIXIN_PACKAGE = "org.spongepowered.asm.mixin.";

    // The "from mod <owner>" phrasing in mixin error messages.
    private static final Pattern FROM_MOD = Pattern.compile("from mod ([A-Za-z0-9_.\\-]+?)(?:->|\\s|$|\\])");
    // The mixin config file name, as a fallback for messages without the phrasing above.
    private static final Pattern CONFIG = Pattern.compile("([A-Za-z0-9_.\\-]+)\\.mixins?\\.json");

    private ForeignMixinFailure() {
    }

    static boolean matches(SentryEvent event) {
        boolean foreign = false;

        // 1. The exceptions Sentry recorded on the event.
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException ex : exceptions) {
                String module = ex.getModule();
                String type = ex.getType();
                // Appending "." lets a module equal to the bare package, which has no trailing
                // dot, still match the prefix.
                boolean mixin = (module != null && (module + ".").startsWith(MIXIN_PACKAGE))
                        || (type != null && type.startsWith(MIXIN_PACKAGE));
                if (mixin) {
                    int verdict = owners(ex.getValue());
                    if (verdict < 0) {
                        // A single owner of ours settles the verdict at once, whatever the other
                        // failures name.
                        return false;
                    }
                    foreign |= verdict > 0;
                }
            }
        }

        // 2. The event's throwable and its mixin causes, if any.
        Throwable t = event.getThrowable();
        // The t != last check stops the walk at a throwable that reports itself as its own cause.
        for (Throwable last = null; t != null && t != last; last = t, t = t.getCause()) {
            if (t.getClass().getName().startsWith(MIXIN_PACKAGE)) {
                int verdict = owners(t.getMessage());
                if (verdict < 0) {
                    return false;
                }
                foreign |= verdict > 0;
            }
        }

        // A mixin failure whose message names no owner could be anybody's.
        return foreign;
    }

    /**
     * @return {@code -1} if the message names one of our owners, {@code 1} if it names only others,
     *         {@code 0} if it names nobody.
     */
    private static int owners(String message) {
        if (message == null || message.isEmpty()) {
            return 0;
        }
        boolean any = false;
        // Both patterns are scanned, so an owner found only through the config name can still
        // claim the failure. For example, "nerosecurity.mixins.json" yields "nerosecurity" and
        // returns -1.
        for (Pattern p : new Pattern[]{FROM_MOD, CONFIG}) {
            Matcher m = p.matcher(message);
            // The prefix test ignores case, so "NeroCore" also counts as ours.
            while (m.find()) {
                any = true;
                // Any owner starting with "nero" is ours; anything else is somebody else's.
                if (m.group(1).toLowerCase(Locale.ROOT).startsWith("nero")) {
                    return -1;
                }
            }
        }
        // A result of 1 means at least one owner was named and none of them was ours.
        return any ? 1 : 0;
    }
}
