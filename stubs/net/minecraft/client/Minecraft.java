// Stand-in for Minecraft's Minecraft: the one client of this process, with its player, level, screen and font.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

import org.jetbrains.annotations.Nullable;

/**
 * The client. The host sets its {@link #player} and {@link #level}, ticks it, and drives the open
 * screen with mouse, key and character input in GUI pixels; {@link #extractFrame()} draws the screen
 * onto an image whose texts can be printed. The GUI is {@link #guiWidth()} x {@link #guiHeight()}
 * pixels (480 x 320 until {@link #resize}).
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler();
    /** The player this client controls, or null when not in a world. */
    public @Nullable LocalPlayer player;
    /** The level this client shows, or null when not in a world. */
    public @Nullable ClientLevel level;
    /** Sends the player's actions to the server (set by the host), or null when not in a world. */
    public @Nullable MultiPlayerGameMode gameMode;
    /** The screen shown, or null when none is. */
    public @Nullable Screen screen;

    private final SoundManager soundManager = new SoundManager();
    private final List<String> sentChat = new CopyOnWriteArrayList<>();
    private @Nullable Consumer<String> chatSender;
    private final List<Path> screenshots = new CopyOnWriteArrayList<>();
    private Path screenshotFolder = Path.of("screenshots");
    private int guiWidth = 480;
    private int guiHeight = 320;
    private double mouseX = -1;
    private double mouseY = -1;

    protected Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Shows {@code next} (null: none): the shown screen is told it is removed, the new one is laid out. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) {
            old.removed();
        }
        if (next != null) {
            next.init(guiWidth, guiHeight);
        }
    }

    /** One client tick: the shown screen, then the level. */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
        if (level != null) {
            level.tick();
        }
    }

    // ---- chat ----

    /** Sends a chat line (a command when it starts with "/") through the host's sender, and keeps it. */
    public void sendChat(String line) {
        sentChat.add(line);
        Consumer<String> sender = chatSender;
        if (sender != null) {
            sender.accept(line);
        }
    }

    /** Host: where chat lines the client sends go. */
    public void setChatSender(@Nullable Consumer<String> sender) {
        this.chatSender = sender;
    }

    /** Every chat line sent so far, oldest first. */
    public List<String> sentChat() {
        return Collections.unmodifiableList(sentChat);
    }

    // ---- window and input (host) ----

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Resizes the GUI; the shown screen is laid out again. */
    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) {
            screen.init(width, height);
        }
    }

    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** Presses {@code button} at (x, y); whether the screen used it. */
    public boolean mousePress(double x, double y, int button, int modifiers) {
        moveMouse(x, y);
        if (button == MouseButtonEvent.BUTTON_LEFT) {
            mouseHandler.setLeftPressed(true);
        }
        return screen != null && screen.mouseClicked(new MouseButtonEvent(x, y, button, modifiers), false);
    }

    /** Releases {@code button} at (x, y); whether the screen used it. */
    public boolean mouseRelease(double x, double y, int button, int modifiers) {
        moveMouse(x, y);
        if (button == MouseButtonEvent.BUTTON_LEFT) {
            mouseHandler.setLeftPressed(false);
        }
        return screen != null && screen.mouseReleased(new MouseButtonEvent(x, y, button, modifiers));
    }

    /** A left click (press and release) at (x, y); whether the screen used the press. */
    public boolean click(double x, double y) {
        boolean used = mousePress(x, y, MouseButtonEvent.BUTTON_LEFT, 0);
        mouseRelease(x, y, MouseButtonEvent.BUTTON_LEFT, 0);
        return used;
    }

    /**
     * Draws a frame and clicks the middle of the text {@code label} drawn in it (outside tooltips),
     * or else of the first visible widget whose message or tooltip is {@code label}; false when
     * there is none or the screen did not use the click.
     */
    public boolean clickText(String label) {
        GuiGraphicsExtractor.DrawnText text = extractFrame().findText(label);
        if (text != null) {
            return click(text.x() + text.width() / 2.0, text.y() + 4);
        }
        for (AbstractWidget widget : screen == null ? List.<AbstractWidget>of() : screen.renderables()) {
            Tooltip tooltip = widget.getTooltip();
            if (widget.visible && (widget.getMessage().getString().equals(label)
                    || tooltip != null && tooltip.message().getString().equals(label))) {
                return click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
            }
        }
        return false;
    }

    /** Turns the mouse wheel by {@code amount} (positive: up) at (x, y). */
    public boolean scroll(double x, double y, double amount) {
        moveMouse(x, y);
        return screen != null && screen.mouseScrolled(x, y, 0, amount);
    }

    /** Presses key {@code key} (a GLFW key code) with the modifier bits; whether the screen used it. */
    public boolean keyPress(int key, int modifiers) {
        return screen != null && screen.keyPressed(new KeyEvent(key, 0, modifiers));
    }

    /** Types {@code text} into the screen, one character at a time. */
    public void type(String text) {
        text.codePoints().forEach(cp -> {
            if (screen != null) {
                screen.charTyped(new CharacterEvent(cp, 0));
            }
        });
    }

    // ---- screenshots ----

    /**
     * Saves the client's current frame ({@link #extractFrame()}) as {@code <folder>/<name>.png}
     * ({@code name} may hold sub-folders); fails unchecked when the file cannot be written.
     */
    public static void screenshot(String name) {
        Minecraft client = getInstance();
        Path file = client.screenshotFolder.resolve(name + ".png");
        try {
            client.extractFrame().savePng(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Screenshot " + file + " failed", e);
        }
        client.screenshots.add(file);
    }

    /** Host: the folder screenshots are saved in ("screenshots" under the working folder until set). */
    public void setScreenshotFolder(Path folder) {
        this.screenshotFolder = folder;
    }

    /** Every screenshot file saved so far, oldest first. */
    public List<Path> screenshots() {
        return Collections.unmodifiableList(screenshots);
    }

    /** Draws the shown screen with the mouse where it was last put, tooltip included. */
    public GuiGraphicsExtractor extractFrame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(guiWidth, guiHeight);
        if (screen != null) {
            screen.extractRenderState(g, (int) Math.floor(mouseX), (int) Math.floor(mouseY), 0.0F);
        }
        return g;
    }
}
