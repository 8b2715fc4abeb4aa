package za.co.weldedor.nerosecurity.link;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The seam between the link façade and the live mod: every server, store and
 * subsystem access the link handlers need goes through this interface.
 */
interface LinkContext {

    /**
     * Nullable: every caller must handle a missing server.
     */
    @Nullable MinecraftServer server();

    /** The live installation registry, or null when none is available. */
    @Nullable SecurityInstallations installations();

    LinkSettings settings();

    /**
     * Handlers take times from here, so compare them only with values from this same source.
     */
    long now();

    /** Bounded audit read of an installation. */
    List<AuditEntry> peek(Installation installation, int limit);

    void publish(SecurityEvent event);

    DeviceStatusSource deviceStatus();

    AccessResolver resolver();

    List<LinkAlert> alerts(UUID player);

    /**
     * True only when the store acknowledged the alert.
     */
    boolean ackAlert(UUID player, String alertId);

    void raiseAlert(UUID player, LinkAlert alert);

    void dismissAlert(UUID player, String alertId);

    void publishLink(LinkEvent event);

    String displayName(UUID player);

    boolean isOnline(UUID player);

    /**
     * Each lockdown transition may return null, so callers must check the result before using it.
     */
    @Nullable Lockdown enterLockdown(Installation installation, UUID owner, long now);

    @Nullable Lockdown confirmLockdown(Installation installation, UUID owner, long now);

    @Nullable Lockdown exitLockdown(Installation installation, UUID owner, long now);

    /** Silences the installation's alarms until {@code until}. */
    void silenceAlarms(Installation installation, long until);
}
