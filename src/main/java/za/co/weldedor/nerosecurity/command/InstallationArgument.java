/*
 * Builds the Brigadier "installation" string argument and turns its typed value back into an
 * Installation. The suggestion provider in argument and resolve both derive the same filter from
 * the Scope, so a command builds its node with argument(scope) and calls resolve with that same
 * scope in its executor. VISIBLE limits matches to installations the calling player owns or is a
 * member of; ALL matches every installation and needs no player.
 */
package za.co.weldedor.nerosecurity.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationNames;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The shared installation argument: suggests short identifiers and resolves
 * the typed text against the installations the scope allows.
 */
public final class InstallationArgument {
    /**
     * argument registers under this name and StringArgumentType.getString reads back by it, so
     * both must use it.
     */
    private static final String NAME = "installation";

    public enum Scope { VISIBLE, ALL }

    private InstallationArgument() {
    }

    public static RequiredArgumentBuilder<CommandSourceStack, String> argument(Scope scope) {
        // StringArgumentType.string() accepts either a single word or a quoted string.
        return Commands.argument(NAME, StringArgumentType.string()).suggests((context, builder) -> {
            MinecraftServer server = context.getSource().getServer();
            Predicate<Installation> visible = filter(context.getSource(), scope);
            // With no server, or a VISIBLE scope and no player, no suggestions are offered.
            if (server == null || visible == null) return builder.buildFuture();
            // Only the typed text is lowercased, and the test is a case-sensitive prefix match
            // against each short id; typing "Ab" looks for short ids starting with "ab".
            String needle = builder.getRemaining().toLowerCase(Locale.ROOT);
            for (Installation installation : SecurityInstallations.get(server).all()) {
                String shortId = InstallationNames.shortId(installation.id());
                if (visible.test(installation) && shortId.startsWith(needle)) builder.suggest(shortId);
            }
            return builder.buildFuture();
        });
    }

    @Nullable
    public static Installation resolve(CommandContext<CommandSourceStack> context, Scope scope) {
        CommandSourceStack source = context.getSource();
        Predicate<Installation> visible = filter(source, scope);
        // A VISIBLE scope with no player reports the same not_found key as an unknown name.
        if (visible == null || source.getServer() == null) {
            source.sendFailure(Component.translatable("command.nerosecurity.not_found"));
            return null;
        }
        SecurityInstallations.LookupResult result = SecurityInstallations.get(source.getServer())
                .resolveDetailed(StringArgumentType.getString(context, NAME), visible);
        // FOUND returns the installation, and any status other than AMBIGUOUS falls to default;
        // every failure path sends its own message and returns null, so callers only need a null
        // check.
        switch (result.status()) {
            case FOUND:
                return result.installation();
            case AMBIGUOUS:
                source.sendFailure(Component.translatable("command.nerosecurity.ambiguous"));
                return null;
            default:
                source.sendFailure(Component.translatable("command.nerosecurity.not_found"));
                return null;
        }
    }

    /** Null when the scope needs a player and the source has none. */
    @Nullable
    private static Predicate<Installation> filter(CommandSourceStack source, Scope scope) {
        // ALL ignores the source, so sources without a player still get a filter.
        if (scope == Scope.ALL) return installation -> true;
        ServerPlayer player = source.getPlayer();
        if (player == null) return null;
        UUID playerId = player.getUUID();
        // Membership is tested by key in the members map, whatever value that key maps to.
        return installation -> installation.isOwner(playerId) || installation.members().containsKey(playerId);
    }
}
