package za.co.weldedor.nerosecurity.link;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * One quiet line greeting a player on login when Link has alerts waiting.
 *
 * <p>Delayed a fixed number of ticks after the player joins.
 */
public final class LoginAlertSummary {

  /** 2 seconds at 20 TPS. */
  static final int DELAY_TICKS = 40;

  /**
   * Makes the hooks register only once. A later init with another context is ignored, and the
   * first context stays in use.
   */
  private static final AtomicBoolean INITIALISED = new AtomicBoolean();

  /** player -> ticks remaining; LinkedHashMap for bounded oldest-first eviction. */
  private static final LinkedHashMap<UUID, Integer> PENDING = new LinkedHashMap<>();

  private static final int MAX_PENDING = 4096;

  private LoginAlertSummary() {
  }

  static void init(final LinkContext ctx) {
    if (!INITIALISED.compareAndSet(false, true)) {
      return;
    }
    ServerHooks.onPlayerJoin(player -> schedule(player.getUUID()));
    ServerHooks.onPlayerLeave(player -> forget(player.getUUID()));
    ServerHooks.onStopping(server -> {
      synchronized (PENDING) {
        PENDING.clear();
      }
    });
    ServerHooks.onTick(server -> tick(server, ctx));
  }

  static void schedule(final UUID player) {
    if (player == null) {
      return;
    }
    synchronized (PENDING) {
      // Removing first makes a rejoin restart the delay and move to the newest end. It also keeps
      // the rejoining player out of the eviction count. Evicting the oldest entry loses that
      // player's greeting.
      PENDING.remove(player);
      while (PENDING.size() >= MAX_PENDING) {
        final Iterator<UUID> oldest = PENDING.keySet().iterator();
        oldest.next();
        oldest.remove();
      }
      PENDING.put(player, DELAY_TICKS);
    }
  }

  private static void tick(final MinecraftServer server, final LinkContext ctx) {
    // Due players are collected under the lock and greeted outside it. Player lookup and message
    // sending therefore never hold PENDING.
    final List<UUID> due = new ArrayList<>();
    synchronized (PENDING) {
      if (PENDING.isEmpty()) {
        return;
      }
      final Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
      while (it.hasNext()) {
        final Map.Entry<UUID, Integer> e = it.next();
        // An entry scheduled with 40 reaches 0 on the 40th tick after scheduling and becomes due
        // then.
        final int left = e.getValue() - 1;
        if (left > 0) {
          e.setValue(left);
        } else {
          it.remove();
          due.add(e.getKey());
        }
      }
    }
    for (final UUID id : due) {
      final ServerPlayer player = server.getPlayerList().getPlayer(id);
      if (player == null) {
        continue; // disconnected before the delay elapsed - nothing to tell.
      }
      // Settings and alerts are read at delivery time, not at join.
      deliver(ctx.settings(), () -> ctx.alerts(id), ctx.now(),
          counts -> player.sendSystemMessage(
              Component.translatable("link.nerosecurity.login_summary",
                  counts.alerts(), counts.installations())));
    }
  }

  record Counts(int alerts, int installations) {
  }

  /**
   * Null when there is nothing worth saying (no alerts, or only acked / snoozed
   * ones), else the alert count and the number of distinct installations.
   */
  static @Nullable Counts counts(final List<LinkAlert> alerts, final long now) {
    if (alerts == null) {
      return null;
    }
    int n = 0;
    final Set<String> installations = new HashSet<>();
    // The installation is the id segment after the prefix up to the next dot.
    // "nerosecurity.abc.door" and "nerosecurity.abc.alarm" count as one installation.
    // "nerosecurity.abc" counts as abc.
    final String prefix = "nerosecurity.";
    for (final LinkAlert alert : alerts) {
      // An alert snoozed until exactly now is counted again.
      if (alert == null || !"nerosecurity".equals(alert.moduleId())
          || alert.acked() || alert.snoozedUntil() > now || alert.id() == null
          || !alert.id().startsWith(prefix)) {
        continue;
      }
      n++;
      final String rest = alert.id().substring(prefix.length());
      final int dot = rest.indexOf('.');
      installations.add(dot < 0 ? rest : rest.substring(0, dot));
    }
    return n == 0 ? null : new Counts(n, installations.size());
  }

  /**
   * Gate, count, render.  Returns true if a line was sent.  Any unexpected failure
   * is logged and swallowed - login must never pay for an optional feature.
   */
  static boolean deliver(final LinkSettings settings,
      final Supplier<List<LinkAlert>> alerts,
      final long now,
      final Consumer<Counts> send) {
    try {
      // All three switches must be on.
      if (!settings.moduleEnabled() || !settings.pushEnabled() || !settings.loginSummaryEnabled()) {
        return false;
      }
      final Counts counts = counts(alerts.get(), now);
      if (counts == null) {
        return false;
      }
      send.accept(counts);
      return true;
    } catch (final RuntimeException | LinkageError e) {
      NeroSecurityCommon.LOGGER.warn(
          "[NeroSecurity] login alert summary failed ({}).", e.getClass().getName());
      return false;
    }
  }

  /** Player left - they can no longer be greeted. */
  static void forget(final UUID player) {
    if (player == null) {
      return;
    }
    synchronized (PENDING) {
      PENDING.remove(player);
    }
  }

  /** Whether a delayed greeting is still pending for this player. */
  static boolean holdsAnyFor(final UUID player) {
    if (player == null) {
      return false;
    }
    synchronized (PENDING) {
      return PENDING.containsKey(player);
    }
  }
}
