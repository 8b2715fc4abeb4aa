package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;


import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The client attached to the example host: the game's client side for one player at a time. It
 * mirrors the server level, follows the server's menus with screens, and takes the screen actions.
 */
final class HostClient {
    private final Minecraft minecraft = Minecraft.getInstance();
    private final LoaderGlue glue;
    private final ServerLevel serverLevel;
    private final Consumer<String> chat;
    private ServerPlayer follows;
    private AbstractContainerMenu serverMenu;
    private int blockEventsSeen;
    /** Whether renders drew a frame that has not ended yet. */
    private boolean drawing;

    /**
     * {@code chat} runs a line the client sends (a command when it starts with "/") for the followed
     * player on the server.
     */
    HostClient(LoaderGlue glue, ServerLevel serverLevel, Path screenshots, Consumer<String> chat) {
        this.glue = glue;
        this.serverLevel = serverLevel;
        this.chat = chat;
        // A new server: the screen a previous connection left open goes with it.
        minecraft.setScreen(null);
        minecraft.level = new ClientLevel(serverLevel.dimension());
        minecraft.level.mirror(serverLevel);
        blockEventsSeen = serverLevel.blockEvents().size();
        minecraft.setScreenshotFolder(screenshots);
        minecraft.setChatSender(chat);
    }

    /** The client now plays as {@code player}; the previous player disconnects. */
    void follow(ServerPlayer player) {
        if (player == follows) {
            return;
        }
        if (follows != null) {
            disconnect();
        }
        follows = player;
        LocalPlayer local = new LocalPlayer(minecraft.level, player.nameAndId());
        local.setContainerCloser(id -> {
            if (player.containerMenu != null && player.containerMenu.containerId == id) {
                player.closeContainer();
            }
        });
        minecraft.player = local;
        // A slot click reaches the server's menu, which sends back what changed.
        minecraft.gameMode = new MultiPlayerGameMode((id, slot, button, type) -> {
            if (player.containerMenu != null && player.containerMenu.containerId == id) {
                player.containerMenu.clicked(slot, button, type, player);
                player.containerMenu.broadcastChanges();
            }
        });
        glue.clientPlayer(player);
    }

    /** {@code player} left the server: the client disconnects when it played as them. */
    void left(ServerPlayer player) {
        if (player == follows) {
            disconnect();
        }
    }

    /** The client leaves: the server closes the player's menu, as it does on a disconnect. */
    void disconnect() {
        minecraft.setScreen(null);
        glue.clientDisconnect(minecraft);
        if (follows != null) {
            follows.closeContainer();
        }
        minecraft.player = null;
        minecraft.gameMode = null;
        follows = null;
        serverMenu = null;
        glue.clientReceive();
        glue.clientPlayer(null);
    }

    /** One client tick, after the server's. */
    void tick() {
        sync();
        minecraft.tick();
        glue.clientTick(minecraft);
    }

    /** Brings the client level and the open screen up to date with the server. */
    void sync() {
        glue.clientReceive();
        for (Level.BlockUpdate update : serverLevel.drainBlockUpdates()) {
            minecraft.level.apply(update);
        }
        // Block events reach the client's block entities too (a chest's lid follows its openers).
        List<Level.BlockEventData> events = serverLevel.blockEvents();
        for (; blockEventsSeen < events.size(); blockEventsSeen++) {
            Level.BlockEventData event = events.get(blockEventsSeen);
            minecraft.level.blockEvent(event.pos(), event.block(), event.id(), event.param());
        }
        minecraft.level.setGameTime(serverLevel.getGameTime());
        if (follows == null || follows.containerMenu == serverMenu) {
            return;
        }
        serverMenu = follows.containerMenu;
        if (serverMenu == null) {
            // Only a menu's screen goes with the menu (the chat a screen opened stays).
            if (minecraft.screen instanceof AbstractContainerScreen) {
                minecraft.setScreen(null);
            }
            minecraft.player.containerMenu = null;
            return;
        }
        if (MenuScreens.open(serverMenu.getType(), serverMenu.containerId, follows.containerTitle()) == null) {
            return;
        }
        AbstractContainerMenu shown = minecraft.player.containerMenu;
        serverMenu.addSlotListener(new ContainerListener() {
            @Override
            public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
                shown.getSlot(slot).set(stack);
            }

            @Override
            public void dataChanged(AbstractContainerMenu menu, int index, int value) {
                shown.setData(index, value);
            }
        });
    }

    /** Prints what the client player was shown since the last report. */
    void report(BiFunction<Object, List<Player.ReceivedMessage>, List<Player.ReceivedMessage>> unseen, List<String> out) {
        if (minecraft.player != null) {
            for (Player.ReceivedMessage message : unseen.apply(minecraft.player, minecraft.player.receivedMessages())) {
                out.add("client " + (message.overlay() ? "overlay: " : "chat: ") + message.text().getString());
            }
        }
    }

    /** The sounds played on the client level so far, oldest first. */
    List<ClientLevel.PlayedSound> playedSounds() {
        return minecraft.level.playedSounds();
    }

    /** Runs a client command ({@code /} already stripped). */
    void command(String command, List<String> out) {
        glue.clientCommand(command, out);
    }

    /** Prints the shown screen's texts, and saves it as a PNG when a file is given. */
    void screen(String file, List<String> out) {
        if (minecraft.screen == null) {
            out.add("no screen");
            return;
        }
        GuiGraphicsExtractor frame = minecraft.extractFrame();
        out.add("screen " + minecraft.screen.getTitle().getString());
        for (GuiGraphicsExtractor.DrawnText text : frame.texts()) {
            out.add("  " + text.text());
        }
        if (file != null) {
            try {
                frame.savePng(Path.of(file));
                out.add("saved " + file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    void click(String label, List<String> out) {
        out.add(minecraft.clickText(label) ? "clicked " + label : "nothing labelled " + label);
    }

    void type(String text) {
        minecraft.type(text);
    }

    /** Presses Enter on the shown screen (the chat sends its line). */
    void enter() {
        minecraft.keyPress(KeyEvent.KEY_ENTER, 0);
    }

    /** Left-clicks slot {@code index} of the shown menu, with Shift when {@code shift}, and prints the slot and the cursor. */
    void slot(int index, boolean shift, List<String> out) {
        if (!(minecraft.screen instanceof AbstractContainerScreen<?> shown) || index < 0 || index >= shown.getMenu().slots.size()) {
            out.add("no slot " + index);
            return;
        }
        int[] at = shown.slotCentre(index);
        minecraft.mousePress(at[0], at[1], MouseButtonEvent.BUTTON_LEFT, shift ? KeyEvent.MOD_SHIFT : 0);
        minecraft.mouseRelease(at[0], at[1], MouseButtonEvent.BUTTON_LEFT, shift ? KeyEvent.MOD_SHIFT : 0);
        out.add("slot " + index + ": " + stack(shown.getMenu().getSlot(index).getItem())
                + (serverMenu == null || serverMenu.getCarried().isEmpty() ? "" : ", carrying " + stack(serverMenu.getCarried())));
    }

    /** Prints the tooltip of {@code stack} as the client shows it on hover: its name, then the item's lines. */
    void tooltip(ItemStack stack, List<String> out) {
        if (stack.isEmpty()) {
            out.add("no item in hand");
            return;
        }
        out.add("tooltip " + Component.translatable(stack.getItem().getDescriptionId()).getString());
        stack.getItem().appendHoverText(stack, new Item.TooltipContext() {
        }, new TooltipDisplay(), line -> out.add("  " + line.getString()), new TooltipFlag() {
        });
    }

    private static String stack(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    void close() {
        if (minecraft.screen != null) {
            minecraft.screen.onClose();
        }
    }

    /** Runs the block entity's renderer at {@code pos} for one frame and prints what it submitted. */
    void render(BlockPos pos, List<String> out) {
        BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        if (blockEntity == null) {
            out.add("no block entity at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            return;
        }
        SubmitNodeCollector collector = BlockEntityRenderDispatcher.render(blockEntity, 0.0F,
                new Vec3(pos.getX() + 0.5, pos.getY() + 1.6, pos.getZ() - 2.5));
        out.add(collector == null ? "no renderer" : "rendered " + collector.summary());
        drawing = true;
    }

    /** Ends the frame that the renders in a row drew, as the game does after drawing one. */
    void endFrame() {
        if (drawing) {
            drawing = false;
            glue.frameEnd(minecraft);
        }
    }
}
