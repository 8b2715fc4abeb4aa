/*
 * Runs a local HTTP listener as the Sentry endpoint and checks when crash reports reach it. The
 * test starts telemetry three times: with no DSN, with a DSN but telemetry switched off, and with
 * both. It then captures handled exceptions after each start. The listener queues each request
 * body, unzipping gzip bodies, and next() flushes Sentry before polling that queue. Exactly one
 * envelope must arrive, and a wrapped mixin failure naming another mod is not reported.
 */
package za.co.weldedor.nerosecurity.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpServer;

import io.sentry.Sentry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.TestMixinError;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.config.ConfigFile;
import za.co.weldedor.nerosecurity.platform.Services;

/** Crash reports reach a Sentry endpoint (a listener on 127.0.0.1) only with telemetry on and a DSN set. */
class TelemetryTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer listener;

    @AfterEach
    void stop() {
        // Sentry holds global state; closing it and clearing the DSN property keeps one run's
        // client from reaching the next test.
        Sentry.close();
        System.clearProperty(NeroSecurityTelemetry.DSN_PROPERTY);
        if (listener != null) {
            listener.stop(0);
        }
        // Undoes the telemetryEnabled changes made during the test.
        ConfigFile.reset();
    }

    /** The next envelope body received, or null when none arrives within the wait. */
    private String next(long millis) throws InterruptedException {
        // Flushing first pushes queued events out, so the poll measures delivery rather than
        // Sentry's send delay.
        Sentry.flush(5000);
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    void aHandledExceptionIsReportedOnlyWhenEnabledWithADsnAndForeignMixinFailuresAreDropped() throws Exception {
        // The instance is discarded; it is created only for the setup done by its constructor.
        new TestHost();
        // Port 0 lets the OS pick a free port, which the DSN below then reads back.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
                received.add(new String((gzip ? new GZIPInputStream(in) : in).readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                received.add("unreadable");
            }
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        String dsn = "http://public@127.0.0.1:" + listener.getAddress().getPort() + "/1";

        NeroSecurityTelemetry.start(Services.PLATFORM);
        NeroSecurityTelemetry.captureHandledException(new IllegalStateException("no dsn"), "test", "none");
        System.setProperty(NeroSecurityTelemetry.DSN_PROPERTY, dsn);
        ConfigFile.set("telemetryEnabled", false);
        NeroSecurityTelemetry.start(Services.PLATFORM);
        NeroSecurityTelemetry.captureHandledException(new IllegalStateException("switched off"), "test", "off");
        // Neither the DSN-less start nor the disabled start may deliver anything within 300 ms.
        assertNull(next(300));

        ConfigFile.set("telemetryEnabled", true);
        NeroSecurityTelemetry.start(Services.PLATFORM);
        NeroSecurityTelemetry.captureHandledException(
                new IllegalStateException("wrapped", new TestMixinError("Mixin apply failed from mod othermod")),
                "test", "foreign");
        NeroSecurityTelemetry.captureHandledException(new IllegalStateException("reported"), "menu_open", "hub");
        String body = next(10_000);
        assertTrue(body != null && body.contains("reported") && body.contains("menu_open"), String.valueOf(body));
        // After the one expected envelope nothing else arrives, so the foreign mixin failure was
        // dropped rather than only delayed.
        assertNull(next(300));
        assertEquals(0, received.size());
    }
}
