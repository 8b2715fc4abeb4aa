// Stand-in for NeroLandCore's NeroLinkRegistry: the companion-app modules' providers, handlers and event bus.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NeroLinkRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("WeldedorLink");
    private static final Map<String, LinkSnapshotProvider> PROVIDERS = new ConcurrentHashMap<>();
    private static final Map<String, LinkActionHandler> HANDLERS = new ConcurrentHashMap<>();
    private static final Map<String, LinkModuleInfo> MODULES = new ConcurrentHashMap<>();
    private static final EventBus BUS = new EventBus();

    private NeroLinkRegistry() {
    }

    /** Delivers published events to every subscriber, in subscription order. */
    public static final class EventBus {

        private final List<Consumer<LinkEvent>> subscribers = new CopyOnWriteArrayList<>();

        private EventBus() {
        }

        public void publish(LinkEvent event) {
            for (Consumer<LinkEvent> subscriber : subscribers) {
                try {
                    subscriber.accept(event);
                } catch (RuntimeException e) {
                    LOGGER.warn("Link subscriber failed on {}/{}: {}", event.moduleId(), event.topic(), e.toString());
                }
            }
        }

        /** For the host and tests: receives every event published from now on. */
        public void subscribe(Consumer<LinkEvent> subscriber) {
            subscribers.add(java.util.Objects.requireNonNull(subscriber));
        }

        public void unsubscribe(Consumer<LinkEvent> subscriber) {
            subscribers.remove(subscriber);
        }
    }

    public static void registerSnapshotProvider(LinkSnapshotProvider provider, LinkModuleInfo info) {
        checkModule(provider.moduleId(), info);
        PROVIDERS.put(info.moduleId(), provider);
    }

    public static void registerActionHandler(LinkActionHandler handler, LinkModuleInfo info) {
        checkModule(handler.moduleId(), info);
        HANDLERS.put(info.moduleId(), handler);
    }

    public static EventBus eventBus() {
        return BUS;
    }

    /** For the host and tests: the provider registered for a module. */
    public static Optional<LinkSnapshotProvider> snapshotProvider(String moduleId) {
        return Optional.ofNullable(PROVIDERS.get(moduleId));
    }

    /** For the host and tests: the action handler registered for a module. */
    public static Optional<LinkActionHandler> actionHandler(String moduleId) {
        return Optional.ofNullable(HANDLERS.get(moduleId));
    }

    /** For the host and tests: the module's description as registered. */
    public static Optional<LinkModuleInfo> module(String moduleId) {
        return Optional.ofNullable(MODULES.get(moduleId));
    }

    private static void checkModule(String moduleId, LinkModuleInfo info) {
        if (info == null || moduleId == null || !moduleId.equals(info.moduleId())) {
            throw new IllegalArgumentException("module id " + moduleId + " does not match its info " + info);
        }
        MODULES.put(moduleId, info);
    }
}
