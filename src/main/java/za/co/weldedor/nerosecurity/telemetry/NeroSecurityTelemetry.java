package za.co.weldedor.nerosecurity.telemetry;

import java.util.List;
import java.util.regex.Pattern;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.platform.PlatformInfo;

/**
 * Opt-out crash reporting through Sentry. Starts only when {@code telemetryEnabled} is on and a DSN
 * is set (system property {@value #DSN_PROPERTY} or environment variable {@value #DSN_ENV}); with
 * no DSN nothing is sent. Never sends IPs, user names, UUIDs, world data or chat, and scrubs the
 * account name out of file paths.
 */
public final class NeroSecurityTelemetry {
    public static final String DSN_PROPERTY = "nerosecurity.telemetry.dsn";
    public static final String DSN_ENV = "NEROSECURITY_TELEMETRY_DSN";

    private static volatile boolean started;

    private NeroSecurityTelemetry() {
    }

    /** Starts the Sentry client when telemetry is enabled and a DSN is set. Read once, at start-up. */
    public static synchronized void start(PlatformInfo platform) {
        if (started || !NeroSecurityConfig.isTelemetryEnabled()) {
            return;
        }
        String dsn = System.getProperty(DSN_PROPERTY, System.getenv(DSN_ENV));
        if (dsn == null || dsn.isBlank()) {
            return;
        }
        try {
            Sentry.init(options -> {
                options.setDsn(dsn);
                options.setRelease("nerosecurity@" + platform.getModVersion());
                options.setEnvironment(platform.isDevelopmentEnvironment() ? "development" : "production");
                options.setSendDefaultPii(false);
                options.setAttachServerName(false);
                options.setBeforeSend((event, hint) -> ForeignMixinFailure.matches(event) ? null : scrub(event));
            });
            Sentry.configureScope(scope -> {
                scope.setTag("loader", platform.getPlatformName());
                scope.setTag("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
                scope.setTag("java", System.getProperty("java.version"));
                scope.setContexts("mods", String.join(", ", platform.getLoadedModIds()));
            });
            started = true;
        } catch (RuntimeException | LinkageError e) {
            NeroSecurityCommon.LOGGER.warn("Telemetry did not start: {}", e.toString());
        }
    }

    /** Reports an exception the mod handled. Never throws. */
    public static void captureHandledException(Throwable error, String area, String detail) {
        if (!started || error == null) {
            return;
        }
        try {
            Sentry.withScope(scope -> {
                scope.setLevel(SentryLevel.ERROR);
                scope.setTag("area", String.valueOf(area));
                scope.setTag("detail", String.valueOf(detail));
                Sentry.captureException(error);
            });
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Removes the account name from every path and message the event carries. */
    static SentryEvent scrub(SentryEvent event) {
        event.setServerName(null);
        event.setUser(null);
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException ex : exceptions) {
                ex.setValue(scrub(ex.getValue()));
                if (ex.getStacktrace() != null && ex.getStacktrace().getFrames() != null) {
                    for (SentryStackFrame frame : ex.getStacktrace().getFrames()) {
                        frame.setAbsPath(scrub(frame.getAbsPath()));
                        frame.setFilename(scrub(frame.getFilename()));
                    }
                }
            }
        }
        return event;
    }

    static String scrub(String text) {
        String user = System.getProperty("user.name");
        if (text == null || user == null || user.isEmpty()) {
            return text;
        }
        String home = System.getProperty("user.home", "");
        String out = home.isEmpty() ? text : text.replace(home, "~");
        return out.replaceAll("(?i)([\\\\/])" + Pattern.quote(user) + "(?=[\\\\/])", "$1<user>");
    }
}
