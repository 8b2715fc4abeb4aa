// Stand-in for Minecraft's Player: only the members this mod calls, plus hands, inventory, spectating and the messages it has received.
package net.minecraft.world.entity.player;

import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A player: a living entity with a name, an inventory whose selected hotbar slot and offhand
 * slot are its hands, an open menu, and chat and action-bar messages received.
 */
public abstract class Player extends LivingEntity {
    /** One message shown to this player: in chat, or on the action bar ({@code overlay}). */
    public record ReceivedMessage(boolean overlay, Component text) {
    }

    private final NameAndId profile;
    private final Inventory inventory = new Inventory(this);
    private final List<ReceivedMessage> messages = new CopyOnWriteArrayList<>();
    /** The menu the player has open, or null when none is. */
    @Nullable
    public AbstractContainerMenu containerMenu;
    private boolean spectator;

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

    public Inventory getInventory() {
        return inventory;
    }

    /** The stack in {@code hand}: the selected hotbar slot, or the offhand slot. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    @Override
    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    @Override
    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    @Override
    public void setMainHandItem(ItemStack stack) {
        setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    @Override
    public void setOffhandItem(ItemStack stack) {
        setItemInHand(InteractionHand.OFF_HAND, stack);
    }

    /** Whether the player only watches the world (spectator mode). */
    @Override
    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** Whether this is the player the local client controls; a server's player is not. */
    public boolean isLocalPlayer() {
        return false;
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
