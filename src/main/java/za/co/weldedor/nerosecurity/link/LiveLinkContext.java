/*
 * Implements LinkContext by forwarding each call to the running server's services, fetching the
 * current server from ServerHooks on every call instead of keeping one. Methods that need the
 * server fall back when none is present: null for the installation store and lockdown calls, empty
 * lists, false, an UNLOADED device status, or no action. Settings are re-read from config on each
 * call, time is the wall clock, and access is decided by one fixed resolver that grants no
 * operator rights.
 */
package za.co.weldedor.nerosecurity.link;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.access.AccessSources;
import za.co.weldedor.nerosecurity.access.AdminCheck;
import za.co.weldedor.nerosecurity.alarm.AlarmDispatcher;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.PlayerNames;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * The live adapter over the mod's real system.  Every accessor is a live read of the
 * running server.
 *
 * <p>{@link #installations} does not hold a {@link SecurityInstallations}; the store is
 * re-resolved per call from the current server.
 */
final class LiveLinkContext implements LinkContext {

  /**
   * The only instance, since the constructor is private.
   */
  static final LiveLinkContext INSTANCE = new LiveLinkContext();

  /** The Link module never grants operator rights. */
  private static final AccessResolver NO_OPERATOR =
      new AccessResolver(AccessSources::all, AdminCheck.NONE, NeroSecurityConfig::isLockdownEnabled);

  private LiveLinkContext() {
  }

  @Override
  public @Nullable MinecraftServer server() {
    // Every method here treats a null result as no running server.
    return ServerHooks.currentServer();
  }

  @Override
  public @Nullable SecurityInstallations installations() {
    final MinecraftServer server = server();
    // Resolved again on each call, so a store from an earlier server is never reused.
    return server == null ? null : SecurityInstallations.get(server);
  }

  @Override
  public LinkSettings settings() {
    // A new snapshot per call, so config edits show up on the next call; a caller wanting
    // consistent values through one step should keep the returned record.
    return LinkSettings.fromConfig();
  }

  @Override
  public long now() {
    // Wall-clock milliseconds; LoginAlertSummary compares this against alert snooze times.
    return System.currentTimeMillis();
  }

  @Override
  public List<AuditEntry> peek(final Installation installation, final int limit) {
    final MinecraftServer server = server();
    // Empty list when no server is running.
    return server == null ? List.of() : AuditService.peek(server, installation, limit);
  }

  @Override
  public void publish(final SecurityEvent event) {
    // Goes to the mod's own event bus; publishLink uses the registry's bus instead.
    SecurityEventBus.publish(event);
  }

  @Override
  public DeviceStatusSource deviceStatus() {
    final MinecraftServer server = server();
    if (server == null) {
      // Reports every device as unloaded, whatever installation, position or block is asked about.
      return (installation, pos, blockId, now) -> DeviceStatusSource.Status.UNLOADED;
    }
    // A fresh reader bound to the current server.
    return new DeviceStatusReader(server);
  }

  @Override
  public AccessResolver resolver() {
    // The same resolver every call; its lockdown check is a method reference, so it follows the
    // config value live.
    return NO_OPERATOR;
  }

  /** Empty when no server is running. */
  @Override
  public List<LinkAlert> alerts(final UUID player) {
    final MinecraftServer server = server();
    // A null player also gives an empty list.
    return server == null || player == null
        ? List.of()
        : LinkAlerts.get(server).list(player);
  }

  @Override
  public boolean ackAlert(final UUID player, final String alertId) {
    final MinecraftServer server = server();
    // False when no server is running; otherwise whatever the alert store's ack returns.
    return server != null && LinkAlerts.get(server).ack(server, player, alertId);
  }

  @Override
  public void raiseAlert(final UUID player, final LinkAlert alert) {
    final MinecraftServer server = server();
    if (server != null) {
      // Without a server the alert is dropped.
      LinkAlerts.get(server).raise(server, player, alert);
    }
  }

  @Override
  public void dismissAlert(final UUID player, final String alertId) {
    final MinecraftServer server = server();
    if (server != null) {
      LinkAlerts.get(server).dismiss(player, alertId);
    }
  }

  @Override
  public void publishLink(final LinkEvent event) {
    // Through the registry's shared bus, not the local one.
    NeroLinkRegistry.eventBus().publish(event);
  }

  @Override
  public String displayName(final UUID player) {
    return PlayerNames.display(server(), player);
  }

  @Override
  public boolean isOnline(final UUID player) {
    final MinecraftServer server = server();
    // Online means the server's player list currently holds this UUID; a null player or server
    // gives false.
    return server != null && player != null && server.getPlayerList().getPlayer(player) != null;
  }

  @Override
  public @Nullable Lockdown enterLockdown(final Installation installation, final UUID actor, final long now) {
    final SecurityInstallations store = installations();
    // Null without a store; otherwise the lockdown result from InstallationService, with actor and
    // time passed through.
    return store == null ? null : InstallationService.enterLockdownRemote(server(), store, actor, installation, now);
  }

  @Override
  public @Nullable Lockdown confirmLockdown(final Installation installation, final UUID actor, final long now) {
    final SecurityInstallations store = installations();
    return store == null
        ? null
        : InstallationService.confirmLockdownRemote(server(), store, actor, installation, now);
  }

  @Override
  public @Nullable Lockdown exitLockdown(final Installation installation, final UUID actor, final long now) {
    final SecurityInstallations store = installations();
    return store == null ? null : InstallationService.exitLockdownRemote(server(), store, actor, installation, now);
  }

  @Override
  public void silenceAlarms(final Installation installation, final long until) {
    final SecurityInstallations store = installations();
    if (store != null) {
      // Silences every alarm of the installation until the given time; does nothing without a
      // store.
      AlarmDispatcher.silenceAll(server(), store, installation, until);
    }
  }
}
