package za.co.weldedor.nerosecurity.platform;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;

/**
 * The running loader's platform services, found through {@link ServiceLoader}. Every loader's
 * implementation is listed; one whose loader has not started fails to load and is skipped.
 */
public final class Services {
    public static final PlatformInfo PLATFORM = load(PlatformInfo.class);
    public static final NetworkPlatform NETWORK = load(NetworkPlatform.class);

    private Services() {
    }

    static <T> T load(Class<T> type) {
        Iterator<T> providers = ServiceLoader.load(type, Services.class.getClassLoader()).iterator();
        while (true) {
            try {
                if (!providers.hasNext()) {
                    break;
                }
                T found = providers.next();
                NeroSecurityCommon.LOGGER.debug("Loaded {} for {}", found.getClass().getName(), type.getSimpleName());
                return found;
            } catch (ServiceConfigurationError | LinkageError skipped) {
                NeroSecurityCommon.LOGGER.debug("Skipped a {}: {}", type.getSimpleName(), skipped.toString());
            }
        }
        throw new IllegalStateException("No " + type.getSimpleName() + " for the running loader");
    }
}
