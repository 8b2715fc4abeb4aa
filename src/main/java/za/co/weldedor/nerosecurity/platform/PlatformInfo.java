package za.co.weldedor.nerosecurity.platform;

import java.nio.file.Path;
import java.util.List;

/**
 * Loader-neutral platform services.
 */
public interface PlatformInfo {
    /** The name of the running platform. */
    String getPlatformName();

    /** True when running in a development environment. */
    boolean isDevelopmentEnvironment();

    /** True on the physical client, false on a dedicated server. */
    boolean isClient();

    /** The mod version string. */
    String getModVersion();

    /** True if the mod with {@code modId} is loaded on this platform. */
    boolean isModLoaded(String modId);

    /** Every loaded mod id. */
    List<String> getLoadedModIds();

    /** The platform config directory as a nio {@code Path}. */
    Path getConfigDir();
}
