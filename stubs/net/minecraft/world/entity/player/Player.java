// Stand-in for Minecraft's Player: only the members this mod calls, plus the messages it has received.
package net.minecraft.world.entity.player;

import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A player: a living entity with a name that receives chat and action-bar messages. */
public abstract class Player extends LivingEntity {
    /** One message shown to this player: in chat, or on the action bar ({@code overlay}). */
    public record ReceivedMessage(boolean overlay, Component text) {
    }

    private final NameAndId profile;
    private final List<ReceivedMessage> messages = new CopyOnWriteArrayList<>();

    protected Player(Level level, NameAndId profile) {
        super(level, profile.id());
        this.profile = profile;
    }

    /** The player's UUID and name. */
    public NameAndId nameAndId() {
        return profile;
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    /** Shows a line in the player's chat. */
    public void sendSystemMessage(Component message) {
        messages.add(new ReceivedMessage(false, message));
    }

    /** Shows a message on the player's action bar. */
    public void sendOverlayMessage(Component message) {
        messages.add(new ReceivedMessage(true, message));
    }

    /** Every message shown to this player so far, oldest first (a read-only view). */
    public List<ReceivedMessage> receivedMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** Opens the provider's menu; the id of the opened menu, or empty when none opened. */
    public abstract OptionalInt openMenu(@Nullable MenuProvider provider);

    @Override
    public String toString() {
        return "Player[" + profile.name() + "/" + getUUID() + "]";
    }
}
