// Stand-in for Minecraft's ChatScreen: the chat input line.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * The chat line at the bottom of the window, opened with {@code initial} already typed. Enter sends
 * the line (see {@link net.minecraft.client.Minecraft#sendChat}) and closes the screen; Escape closes
 * it without sending.
 */
public class ChatScreen extends Screen {
    private static final int MAX_LENGTH = 256;

    private final String initial;
    private final boolean draft;
    private EditBox input;

    /**
     * @param initial the text the line starts with
     * @param draft   whether that text was put there for the player rather than typed by them
     */
    public ChatScreen(String initial, boolean draft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
        this.draft = draft;
    }

    public boolean isDraft() {
        return draft;
    }

    /** What the line holds now. */
    public String value() {
        return input == null ? initial : input.getValue();
    }

    @Override
    protected void init() {
        String kept = input == null ? initial : input.getValue();
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(MAX_LENGTH);
        input.setValue(kept);
        addRenderableWidget(input);
        setFocused(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KeyEvent.KEY_ENTER || event.key() == net.minecraft.client.gui.navigation.CommonInputs.KEY_KP_ENTER) {
            String line = input.getValue().trim();
            onClose();
            if (!line.isEmpty()) {
                minecraft.sendChat(line);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        super.extractContents(g, mouseX, mouseY, partialTick);
    }
}
