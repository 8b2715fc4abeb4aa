/*
 * Builds the /nerosecurity command tree and runs its verbs through one shared path. register first
 * lets the privacy and alert commands register, then adds the admin, log, keycards, automation,
 * notify_officers, bind and unbind branches. Each executing node ends in run or admin, which
 * resolve the installation argument and hand it to a service call given as a BiFunction. Both go
 * through guarded, which turns the ServiceResult into a feedback line and a command result of 1 or
 * 0. Argument values are read inside the lambdas at execution time, so parsing stays beside the
 * branch that declares it.
 */
package za.co.weldedor.nerosecurity.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.client.screen.Ages;
import za.co.weldedor.nerosecurity.command.InstallationArgument.Scope;
import za.co.weldedor.nerosecurity.compat.BindingService;
import za.co.weldedor.nerosecurity.compat.factions.FactionsCompat;
import za.co.weldedor.nerosecurity.compat.nerospace.NerospaceCompat;
import za.co.weldedor.nerosecurity.event.EventPhrases;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.PlayerNames;
import za.co.weldedor.nerosecurity.installation.ServiceResult;
import za.co.weldedor.nerosecurity.keycard.KeycardService;
import za.co.weldedor.nerosecurity.link.AlertCommands;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/** The {@code /nerosecurity} command tree. Each branch registers under the same root literal. */
public final class SecurityCommands {
    /**
     * Rows shown when /nerosecurity log gets no limit. An explicit limit is held to
     * 1..AuditService.MAX_READ by its integer argument type.
     */
    private static final int DEFAULT_LOG_LIMIT = 10;

    private SecurityCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        PrivacyCommands.register(dispatcher);
        AlertCommands.register(dispatcher);
        // Admin verbs require VersionCompat.gamemasters() and resolve with Scope.ALL; every other
        // branch resolves with Scope.VISIBLE and needs a player. The faction and colony binds take
        // an optional member or officer literal as the cap, else BindingService.DEFAULT_MAX_LEVEL.
        // The station bind takes no cap.
        dispatcher.register(Commands.literal("nerosecurity")
                .then(Commands.literal("admin").requires(VersionCompat.gamemasters())
                        .then(Commands.literal("unlock").then(InstallationArgument.argument(Scope.ALL)
                                .executes(c -> admin(c, "admin unlock", InstallationService::adminUnlock))))
                        .then(Commands.literal("dissolve").then(InstallationArgument.argument(Scope.ALL)
                                .executes(c -> admin(c, "admin dissolve", InstallationService::adminDissolve)))))
                .then(Commands.literal("log").then(InstallationArgument.argument(Scope.VISIBLE)
                        .executes(c -> log(c, DEFAULT_LOG_LIMIT))
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, AuditService.MAX_READ))
                                .executes(c -> log(c, IntegerArgumentType.getInteger(c, "limit"))))))
                .then(Commands.literal("keycards").then(Commands.literal("revoke")
                        .then(InstallationArgument.argument(Scope.VISIBLE)
                                .then(Commands.literal("all").executes(c -> run(c, "keycards revoke",
                                        KeycardService::revokeAll)))
                                .then(Commands.argument("serial", LongArgumentType.longArg(0))
                                        .executes(c -> run(c, "keycards revoke", (player, inst) -> KeycardService
                                                .revoke(player, inst, LongArgumentType.getLong(c, "serial"))))))))
                .then(Commands.literal("automation").then(InstallationArgument.argument(Scope.VISIBLE)
                        .then(automation("off", null))
                        .then(automation("member", AccessLevel.MEMBER))
                        .then(automation("officer", AccessLevel.OFFICER))))
                .then(Commands.literal("notify_officers").then(InstallationArgument.argument(Scope.VISIBLE)
                        .then(notifyOfficers("on", true))
                        .then(notifyOfficers("off", false))))
                .then(Commands.literal("bind").then(InstallationArgument.argument(Scope.VISIBLE)
                        .then(Commands.literal("faction").then(Commands.argument("faction", IdentifierArgument.id())
                                .suggests((c, builder) -> {
                                    // Suggestions are only offered to a player source, listing the
                                    // factions that player belongs to. The console gets none, and
                                    // any identifier can still be typed.
                                    ServerPlayer player = c.getSource().getPlayer();
                                    if (player != null) {
                                        FactionsCompat.membershipsOf(c.getSource().getServer(), player.getUUID())
                                                .forEach(id -> builder.suggest(id.toString()));
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(c -> bindFaction(c, BindingService.DEFAULT_MAX_LEVEL))
                                .then(Commands.literal("member").executes(c -> bindFaction(c, AccessLevel.MEMBER)))
                                .then(Commands.literal("officer").executes(c -> bindFaction(c, AccessLevel.OFFICER)))))
                        .then(Commands.literal("colony").then(Commands.argument("colony", UuidArgument.uuid())
                                .executes(c -> bindColony(c, BindingService.DEFAULT_MAX_LEVEL))
                                .then(Commands.literal("member").executes(c -> bindColony(c, AccessLevel.MEMBER)))
                                .then(Commands.literal("officer").executes(c -> bindColony(c, AccessLevel.OFFICER)))))
                        .then(Commands.literal("station").then(Commands.argument("station", IntegerArgumentType.integer(0))
                                .suggests((c, builder) -> {
                                    // For a player, the suggestions are the stations that player
                                    // owns, as numbers. They only help typing; any integer of 0 or
                                    // more is accepted.
                                    ServerPlayer player = c.getSource().getPlayer();
                                    if (player != null) {
                                        NerospaceCompat.stationsOwnedBy(c.getSource().getServer(), player.getUUID())
                                                .forEach(id -> builder.suggest(String.valueOf(id)));
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(c -> run(c, "bind station", (player, inst) -> BindingService.DEFAULT
                                        .bindStation(player, inst, IntegerArgumentType.getInteger(c, "station"))
                                        .result()))))))
                .then(Commands.literal("unbind").then(InstallationArgument.argument(Scope.VISIBLE)
                        .then(Commands.literal("faction").executes(c -> run(c, "unbind faction",
                                (player, inst) -> BindingService.DEFAULT.unbindFaction(player, inst).result())))
                        .then(Commands.literal("colony").executes(c -> run(c, "unbind colony",
                                (player, inst) -> BindingService.DEFAULT.unbindColony(player, inst).result())))
                        .then(Commands.literal("station").executes(c -> run(c, "unbind station",
                                (player, inst) -> BindingService.DEFAULT.unbindStation(player, inst).result()))))));
    }

    /**
     * The "off" token passes a null level to KeycardService.setAutomation, while "member" and
     * "officer" pass their AccessLevel.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> automation(String token, AccessLevel level) {
        return Commands.literal(token).executes(c -> run(c, "automation",
                (player, inst) -> KeycardService.setAutomation(player, inst, level)));
    }

    /**
     * Each on/off literal fixes the boolean passed to setNotifyOfficers, so one helper serves both
     * tokens.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> notifyOfficers(String token, boolean on) {
        return Commands.literal(token).executes(c -> run(c, "notify_officers",
                (player, inst) -> InstallationService.setNotifyOfficers(player, inst, on)));
    }

    /**
     * The faction identifier is read inside the action, so it is only parsed once the player and
     * installation have been checked by run.
     */
    private static int bindFaction(CommandContext<CommandSourceStack> c, AccessLevel max) {
        return run(c, "bind faction", (player, inst) -> BindingService.DEFAULT
                .bindFaction(player, inst, IdentifierArgument.getId(c, "faction"), max).result());
    }

    private static int bindColony(CommandContext<CommandSourceStack> c, AccessLevel max) {
        // The colony UUID is read before run, and the action lambda captures it.
        UUID colony = UuidArgument.getUuid(c, "colony");
        return run(c, "bind colony", (player, inst) -> BindingService.DEFAULT
                .bindColony(player, inst, colony, max).result());
    }

    /** A player's verb on an installation they can see. */
    private static int run(CommandContext<CommandSourceStack> c, String operation,
            BiFunction<ServerPlayer, Installation, ServiceResult> action) {
        CommandSourceStack source = c.getSource();
        ServerPlayer player = source.getPlayer();
        // Only a player can run these verbs; any other source gets the players_only failure and
        // result 0.
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerosecurity.players_only"));
            return 0;
        }
        // A null installation ends the command with 0 without calling the action, and no further
        // message is sent here.
        Installation installation = InstallationArgument.resolve(c, Scope.VISIBLE);
        return installation == null ? 0 : guarded(source, operation, () -> action.apply(player, installation));
    }

    /** An admin verb: console and command blocks are allowed. */
    private static int admin(CommandContext<CommandSourceStack> c, String operation,
            BiFunction<CommandSourceStack, Installation, ServiceResult> action) {
        // No player check: the action receives the command source itself, so any source meeting
        // the gamemasters requirement can run it.
        Installation installation = InstallationArgument.resolve(c, Scope.ALL);
        return installation == null ? 0 : guarded(c.getSource(), operation, () -> action.apply(c.getSource(), installation));
    }

    /** The newest audit rows, one line each. */
    private static int log(CommandContext<CommandSourceStack> c, int limit) {
        // Going through run limits the log to players and installations visible to them.
        return run(c, "log", (player, installation) -> {
            // The null argument passes no filter to AuditService.read, so at most limit of the
            // newest rows come back.
            AuditService.ReadResult read = AuditService.read(player, installation, null, limit);
            // A refused or empty read is passed back as a ServiceResult carrying the read's ok
            // flag and message. guarded then prints that message as a success or a failure line.
            if (!read.ok() || read.entries().isEmpty()) {
                return new ServiceResult(read.ok(), read.message());
            }
            // One clock reading serves every row, so their ages are measured from the same
            // instant.
            long now = System.currentTimeMillis();
            for (AuditEntry entry : read.entries()) {
                // A row without an actor shows PlayerNames.UNKNOWN rather than a looked-up name.
                String actor = entry.actor() == null ? PlayerNames.UNKNOWN
                        : PlayerNames.display(c.getSource().getServer(), entry.actor());
                // Ages are in whole seconds, clamped at 0. For example, an entry 2500 ms old gives
                // (2500) / 1000 = 2, and an entry stamped after now gives 0. The false flag keeps
                // the rows from being broadcast to operators.
                c.getSource().sendSuccess(() -> Component.translatable("command.nerosecurity.log.row",
                        EventPhrases.phrase(entry.type()), actor,
                        Ages.ago(Math.max(0L, (now - entry.at()) / 1000L))), false);
            }
            // Returning null tells guarded the rows are already sent, so it returns 1 without a
            // summary line.
            return null;
        });
    }

    /**
     * Runs one verb: an ok result is a success line and 1, a refusal a failure line and 0, a null
     * result means the verb already replied itself. A throw is logged and reported, never propagated.
     */
    private static int guarded(CommandSourceStack source, String operation,
            Supplier<ServiceResult> body) {
        try {
            ServiceResult result = body.get();
            // A null result counts as success with no extra feedback; log relies on this after
            // printing its rows itself.
            if (result == null) {
                return 1;
            }
            if (result.ok()) {
                // The message goes as a supplier, and false keeps the line from being broadcast to
                // other operators.
                source.sendSuccess(result::message, false);
                return 1;
            }
            source.sendFailure(result.message());
            return 0;
        } catch (RuntimeException | LinkageError e) {
            // Only the exception's class name is logged here, with the operation label. The
            // exception itself goes to telemetry next.
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] command {} failed ({}).", operation, e.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(e, "command", operation);
            // The player sees a generic failure naming the operation, not the exception details.
            source.sendFailure(Component.translatable("command.nerosecurity.failed", operation));
            return 0;
        }
    }
}
