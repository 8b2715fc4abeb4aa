package za.co.weldedor.nerosecurity.alarm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.EventPhrases;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * Who gets the alarm's chat line, and the line itself.
 *
 * <p>The audience is deliberately narrow: {@link Installation#owners() owners}
 * and, if the {@code notifyOfficers} flag is set, {@link AccessLevel#OFFICER
 * officers}. It exists so a member far from an installation can tell
 * <em>which</em> of their installations an alarm was for.
 *
 * <p>Who is a recipient is a pure function of the owners and member book, kept
 * apart from the line's appearance so each can be tested on its own.
 *
 * <p>{@link #send} is called from {@link AlarmDispatcher} on the server tick.
 */
public final class AlarmChat {

    private AlarmChat() {}

    /** Everyone entitled to the alarm's chat line, or an empty set if there isn't one. */
    public static Set<UUID> recipients(Installation installation) {
        if (installation == null) {
            return Set.of();
        }
        // Owners come straight from the installation; only the member book is filtered by level.
        return recipients(installation.owners(), installation.members(), installation.notifyOfficers());
    }

    /**
     * Everyone entitled to the alarm's chat line, from the raw map.
     *
     * @param owners         the installation's owners
     * @param members        its member book, keyed by uuid
     * @param notifyOfficers whether officers also hear it
     */
    public static Set<UUID> recipients(Collection<UUID> owners,
                                       Map<UUID, AccessLevel> members,
                                       boolean notifyOfficers) {
        // A LinkedHashSet drops an owner who is also an officer and keeps owners ahead of officers
        // in send order.
        Set<UUID> out = new LinkedHashSet<>();
        if (owners != null) {
            for (UUID owner : owners) {
                // Null and tombstone owners are skipped, so an empty or tombstoned owner list can
                // give an empty set.
                if (owner != null && !Installation.TOMBSTONE_OWNER.equals(owner)) {
                    out.add(owner);
                }
            }
        }
        // Only rows exactly at OFFICER are added; other levels never hear the alarm unless they
        // are owners.
        if (notifyOfficers && members != null) {
            for (var row : members.entrySet()) {
                if (row.getKey() != null
                        && row.getValue() == AccessLevel.OFFICER
                        && !Installation.TOMBSTONE_OWNER.equals(row.getKey())) {
                    out.add(row.getKey());
                }
            }
        }
        return out;
    }

    /**
     * The entitled players who are actually on the server.
     *
     * @param online how to find a player: returns {@code null} when they are
     *               offline. A function rather than the player list, so this is
     *               reachable from a test without standing up a server.
     */
    public static <P> List<P> online(Collection<UUID> recipients, Function<UUID, P> online) {
        List<P> out = new ArrayList<>();
        for (UUID id : recipients) {
            // A null result means offline, and that recipient is skipped.
            P player = online.apply(id);
            if (player != null) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * The chat line for one firing: the installation's name, the phrase for the
     * leading event, and how many more events were folded in, if any.
     *
     * @param installationName its installation's name
     * @param firing           what it heard
     */
    public static Component message(String installationName, AlarmFiring firing) {
        // With no folded events an empty literal still fills the template's third argument.
        Component more = firing.extra() > 0
                ? Component.translatable("alarm.nerosecurity.more", firing.extra())
                : Component.literal("");
        // A null name renders as empty text instead of failing.
        MutableComponent line = Component.translatable("alarm.nerosecurity.chat",
                Component.literal(installationName == null ? "" : installationName),
                EventPhrases.phrase(firing.type()),
                more);
        return line.withStyle(colour(firing.severity()));
    }

    /** Critical is the thing worth running towards; info is not. */
    static ChatFormatting colour(SecuritySeverity severity) {
        // The switch covers every severity; a null severity throws NullPointerException.
        return switch (severity) {
            case CRITICAL -> ChatFormatting.RED;
            case WARN -> ChatFormatting.GOLD;
            case INFO -> ChatFormatting.GRAY;
        };
    }

    /**
     * Sends the line to the entitled players who are online.
     *
     * <p>Silent if the chat line is switched off in the config.
     */
    public static void send(MinecraftServer server, Installation installation, AlarmFiring firing) {
        // The config is checked on every call, so toggling the chat line applies at once.
        if (server == null || installation == null || firing == null
                || !NeroSecurityConfig.isAlarmChatEnabled()) {
            return;
        }
        // The line is built once and the same component goes to every recipient.
        Component line = message(installation.name(), firing);
        for (ServerPlayer player : online(recipients(installation),
                id -> server.getPlayerList().getPlayer(id))) {
            player.sendSystemMessage(line);
        }
    }
}
