// Stand-in for NeroLandCore's data commands: /weldedor data eraseme and /weldedor data export.
package za.co.weldedor.nerolandcore.data;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A player erases or exports what every mod holds about them; the reply says how it went. */
public final class DataCommands {

    private DataCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("weldedor").then(Commands.literal("data")
                .then(Commands.literal("eraseme").executes(context -> eraseMe(context.getSource())))
                .then(Commands.literal("export").executes(context -> export(context.getSource())))));
    }

    private static int eraseMe(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Only a player can erase their data."));
            return 0;
        }
        List<RuntimeException> failures = PlayerDataErasure.eraseAll(source.getServer(), player.getUUID());
        if (!failures.isEmpty()) {
            source.sendFailure(Component.literal("Your data was not fully erased (" + failures.size() + " part(s) failed)."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Your data was erased."), false);
        return 1;
    }

    private static int export(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Only a player can export their data."));
            return 0;
        }
        String json = PlayerDataExport.exportAll(source.getServer(), player.getUUID()).toString();
        source.sendSuccess(() -> Component.literal("Your data: " + json), false);
        return 1;
    }
}
