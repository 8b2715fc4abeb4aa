/*
 * Adds an alerts inbox under the /nerosecurity command that lists a player's unread alerts from
 * this module and acknowledges them, either all at once or by a typed handle prefix. register
 * builds the command tree, and every executes callback goes through run, so an error thrown inside
 * becomes a failure message. list and ack both read the shared LinkAlerts store through unread.
 * handle produces the short id shown in each listed row, and ack matches typed prefixes against
 * that same handle or against the id without its module prefix, so the two must stay in step. Both
 * verbs need a player source and leave the store untouched while the link module is disabled.
 */
package za.co.weldedor.nerosecurity.link;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

public final class AlertCommands {
    private AlertCommands() {
    }

    /** Registers the inbox branch under {@code /nerosecurity}; never breaks server boot. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        try {
            registerTree(dispatcher);
        } catch (RuntimeException | LinkageError e) {
            // The command tree is optional: on failure only this branch is skipped.
            NeroSecurityCommon.LOGGER
                    .warn("[NeroSecurity] /nerosecurity alerts not registered ({}).", e.getClass().getName());
        }
    }

    private static void registerTree(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The literal "all" is its own branch and passes an empty prefix, which ack treats as
        // matching every unread alert.
        dispatcher.register(Commands.literal("nerosecurity")
                .then(Commands.literal("alerts")
                        .executes(ctx -> run(ctx.getSource(), "alerts", () -> list(ctx.getSource())))
                        .then(Commands.literal("ack")
                                .then(Commands.literal("all")
                                        .executes(ctx -> run(ctx.getSource(), "alerts ack",
                                                () -> ack(ctx.getSource(), ""))))
                                .then(Commands.argument("handle", StringArgumentType.word())
                                        .executes(ctx -> run(ctx.getSource(), "alerts ack",
                                                () -> ack(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "handle")))))
                        )));
    }

    private static int list(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // Sources without a player get a failure and result 0, since the inbox is keyed by player
        // UUID.
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerosecurity.players_only"));
            return 0;
        }
        // Link disabled = quiet inbox: no store is queried, no state changes.
        if (!NeroSecurityConfig.isLinkModuleEnabled()) {
            source.sendSuccess(() -> Component.translatable("command.nerosecurity.alerts.none"), false);
            return 1;
        }
        var server = source.getServer();
        long now = System.currentTimeMillis();
        // The store returns all of the player's alerts, and unread narrows them to this module's
        // unacked, unsnoozed ones that have an id. The same now value also feeds the row ages
        // below.
        List<LinkAlert> mine = unread(LinkAlerts.get(server).list(player.getUUID()), now);
        if (mine.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.nerosecurity.alerts.none"), false);
            return 1;
        }
        for (LinkAlert alert : mine) {
            Component row = Component.translatable("command.nerosecurity.alerts.row",
                    SecurityLinkSnapshots.ago(now, alert.createdAt()), alert.text(), handle(alert.id()));
            source.sendSuccess(() -> row, false);
        }
        // The result is the number of rows sent, so 3 unread alerts return 3, while the empty and
        // disabled paths return 1.
        return mine.size();
    }

    private static int ack(CommandSourceStack source, String prefix) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerosecurity.players_only"));
            return 0;
        }
        // Link disabled = quiet inbox, symmetric with list: no mutation.
        if (!NeroSecurityConfig.isLinkModuleEnabled()) {
            // The reply still reports 0, which is the same message a player gets when acking with
            // nothing unread.
            source.sendSuccess(() -> Component.translatable("command.nerosecurity.alerts.acked", 0), false);
            return 0;
        }
        var server = source.getServer();
        LinkAlerts store = LinkAlerts.get(server);
        // Both the typed prefix and each candidate are lowered with Locale.ROOT, so matching is
        // case-insensitive and does not depend on the server locale.
        String wanted = prefix.toLowerCase(Locale.ROOT);
        int acked = 0;
        for (LinkAlert alert : unread(store.list(player.getUUID()), System.currentTimeMillis())) {
            // An empty prefix skips this filter. Otherwise an alert matches when the prefix starts
            // its handle or its module-stripped id. For the id nerosecurity.abcdef123456.x, typing
            // abcd matches the handle abcdef12.x, while abcdef1234 matches only through the
            // stripped id abcdef123456.x.
            if (!wanted.isEmpty()
                    && !handle(alert.id()).toLowerCase(Locale.ROOT).startsWith(wanted)
                    && !stripModule(alert.id()).toLowerCase(Locale.ROOT).startsWith(wanted)) {
                continue;
            }
            // Count only the alerts the store actually acknowledged.
            if (store.ack(server, player.getUUID(), alert.id())) {
                acked++;
            }
        }
        // The lambda below can capture only an effectively final variable, so the counter is
        // copied here.
        final int count = acked;
        source.sendSuccess(() -> Component.translatable("command.nerosecurity.alerts.acked", count), false);
        return acked;
    }

    /** This module's alerts that are unacked, not snoozed and have an id. */
    static List<LinkAlert> unread(List<LinkAlert> alerts, long now) {
        List<LinkAlert> out = new ArrayList<>();
        for (LinkAlert alert : alerts) {
            // The snooze test uses <=, so an alert whose snoozedUntil equals now counts as unread
            // again. The null-id test keeps handle and stripModule from being called on a null id.
            if ("nerosecurity".equals(alert.moduleId())
                    && !alert.acked()
                    && alert.snoozedUntil() <= now
                    && alert.id() != null) {
                out.add(alert);
            }
        }
        return out;
    }

    /**
     * Short handle for an alert id: the module prefix is stripped and the part
     * before the first dot is cut to 8 characters. Acking accepts any prefix of
     * this handle or of the id without its module prefix.
     */
    static String handle(String alertId) {
        // For the id nerosecurity.abcdef123456.door, rest is abcdef123456.door and the handle is
        // abcdef12.door. When there is no dot, the whole rest is cut to 8 characters.
        String rest = stripModule(alertId);
        int dot = rest.indexOf('.');
        if (dot < 0) {
            return rest.length() > 8 ? rest.substring(0, 8) : rest;
        }
        String installation = rest.substring(0, dot);
        return (installation.length() > 8 ? installation.substring(0, 8) : installation)
                + rest.substring(dot);
    }

    private static String stripModule(String alertId) {
        final String prefix = "nerosecurity.";
        // Ids without the nerosecurity. prefix pass through unchanged, so handle still gives them
        // a value.
        return alertId.startsWith(prefix) ? alertId.substring(prefix.length()) : alertId;
    }

    // --- Error boundary: no player-typed verb may crash the server thread;
    // anything unexpected degrades to a failure line. ---

    private static int run(CommandSourceStack source, String subcommand, Body body) {
        // Catching LinkageError as well as RuntimeException keeps class-loading failures from
        // reaching the dispatcher, and only the exception class name is logged.
        try {
            return body.run();
        } catch (RuntimeException | LinkageError e) {
            NeroSecurityCommon.LOGGER.error("[NeroSecurity] /nerosecurity {} failed ({})",
                    subcommand, e.getClass().getName());
            source.sendFailure(Component.translatable("command.nerosecurity.failed", subcommand));
            return 0;
        }
    }

    @FunctionalInterface
    private interface Body {
        int run();
    }
}
