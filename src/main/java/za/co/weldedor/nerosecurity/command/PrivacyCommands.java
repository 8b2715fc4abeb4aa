/*
 * Registers the /nerosecurity privacy command tree and routes each subcommand through a single run
 * wrapper. Bare "privacy" and "privacy status" both report the opt-out state, while optout, optin
 * and export delegate to the PrivacyActions instance that current() returns at execution time. run
 * requires a player, applies the action, and turns the Outcome into a chat reply plus a Brigadier
 * result of 1 or 0. It also catches runtime and linkage errors, logging them and reporting a
 * failure.
 */
package za.co.weldedor.nerosecurity.command;

import com.mojang.brigadier.CommandDispatcher;

import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.privacy.PrivacyActions;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

public final class PrivacyCommands {
    /**
     * Translation keys for the status reply; status() picks one from the opt-out flag.
     */
    public static final String KEY_STATUS_OUT =
            "command.nerosecurity.privacy.status.out";
    public static final String KEY_STATUS_IN =
            "command.nerosecurity.privacy.status.in";

    private PrivacyCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each executes lambda passes the operation name that run uses in its log line and failure
        // message, and PrivacyActions.current() is looked up on each execution rather than at
        // registration.
        dispatcher.register(Commands.literal("nerosecurity")
                .then(Commands.literal("privacy")
                        .executes(c -> run(c.getSource(), "status", PrivacyCommands::status))
                        .then(Commands.literal("status")
                                .executes(c -> run(c.getSource(), "status", PrivacyCommands::status)))
                        .then(Commands.literal("optout")
                                .executes(c -> run(c.getSource(), "optout",
                                        player -> PrivacyActions.current()
                                                .setOptOut(player, true))))
                        .then(Commands.literal("optin")
                                .executes(c -> run(c.getSource(), "optin",
                                        player -> PrivacyActions.current()
                                                .setOptOut(player, false))))
                        .then(Commands.literal("export")
                                .executes(c -> run(c.getSource(), "export",
                                        player -> PrivacyActions.current().export(player))))));
    }

    /**
     * A null Status is reported as opted in, and the outcome is always ok, so status answers never
     * take run's outcome-failure branch.
     */
    private static PrivacyActions.Outcome status(ServerPlayer player) {
        PrivacyActions.Status status = PrivacyActions.current().status(player);
        boolean optedOut = status != null && status.optedOut();
        return new PrivacyActions.Outcome(true, Component.translatable(
                optedOut ? KEY_STATUS_OUT : KEY_STATUS_IN));
    }

    private static int run(CommandSourceStack source, String operation,
            Function<ServerPlayer, PrivacyActions.Outcome> action) {
        ServerPlayer player = source.getPlayer();
        // Sources without a player get players_only and result 0.
        if (player == null) {
            source.sendFailure(Component.translatable("command.nerosecurity.players_only"));
            return 0;
        }
        try {
            PrivacyActions.Outcome outcome = action.apply(player);
            // A null outcome from the action is reported with the UNAVAILABLE_KEY message.
            if (outcome == null) {
                source.sendFailure(Component.translatable(PrivacyActions.UNAVAILABLE_KEY));
                return 0;
            }
            if (outcome.ok()) {
                // The message is passed as a supplier, and false keeps the success from being
                // broadcast to operators.
                source.sendSuccess(outcome::message, false);
                return 1;
            }
            source.sendFailure(outcome.message());
            return 0;
        } catch (RuntimeException | LinkageError e) {
            // Only the exception's class name is logged, not its message; the exception itself
            // goes to captureHandledException with a context label and the operation.
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] privacy command {} failed ({}).",
                    operation, e.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(e, "privacy_command", operation);
            // The failure key gets "privacy " plus the operation as its argument, e.g. "privacy
            // export".
            source.sendFailure(Component.translatable(
                    "command.nerosecurity.failed", "privacy " + operation));
            return 0;
        }
    }
}
