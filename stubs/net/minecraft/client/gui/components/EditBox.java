// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A one-line text field. While focused it takes typed characters at its cursor (up to its maximum
 * length) and the editing keys Backspace, Delete, Left, Right, Home and End; a click moves the
 * cursor under the mouse. Every change of the value is told to the responder. The hint shows while
 * the field is empty and unfocused.
 */
public class EditBox extends AbstractWidget {
    private static final int DEFAULT_MAX_LENGTH = 32;

    private final Font font;
    private String value = "";
    private int maxLength = DEFAULT_MAX_LENGTH;
    private int cursor;
    private boolean editable = true;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = Math.max(0, maxLength);
        if (value.length() > this.maxLength) {
            change(value.substring(0, this.maxLength));
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setHint(@Nullable Component hint) {
        this.hint = hint;
    }

    /** Told the new value after every change. */
    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    /** Replaces the text (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(String text) {
        String next = text == null ? "" : text;
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        change(next);
        cursor = value.length();
    }

    public String getValue() {
        return value;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getCursorPosition() {
        return cursor;
    }

    /** Whether typed keys and characters go into this field: visible, focused and editable. */
    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    /** Inserts {@code text} at the cursor, as much as the maximum length allows. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0 || text.isEmpty()) {
            return;
        }
        String added = text.length() > room ? text.substring(0, room) : text;
        change(value.substring(0, cursor) + added + value.substring(cursor));
        cursor += added.length();
    }

    private void change(String next) {
        boolean changed = !next.equals(value);
        value = next;
        cursor = Math.min(cursor, value.length());
        if (changed && responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (event.key()) {
            case KeyEvent.KEY_BACKSPACE -> {
                if (cursor > 0) {
                    int at = cursor - 1;
                    change(value.substring(0, at) + value.substring(cursor));
                    cursor = at;
                }
            }
            case KeyEvent.KEY_DELETE -> {
                if (cursor < value.length()) {
                    change(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case KeyEvent.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KeyEvent.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KeyEvent.KEY_HOME -> cursor = 0;
            case KeyEvent.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || Character.isISOControl(event.codepoint()) || event.codepoint() == '\u00a7') {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int column = (int) Math.floor((event.x() - getX() - 4) / Font.GLYPH_WIDTH + 0.5);
        cursor = Math.max(0, Math.min(value.length(), column));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        int room = width - 8;
        if (value.isEmpty() && !isFocused() && hint != null) {
            g.text(font, font.plainSubstrByWidth(hint.getString(), room), x + 4, textY, 0xFF707070, false);
        } else {
            // Shows the end of a value wider than the field, so the cursor stays in view.
            String shown = value;
            int start = 0;
            while (font.width(shown) > room && start < cursor) {
                start++;
                shown = value.substring(start);
            }
            shown = font.plainSubstrByWidth(shown, room);
            g.text(font, shown, x + 4, textY, editable ? 0xFFE0E0E0 : 0xFF707070, true);
            if (isFocused()) {
                int cx = x + 4 + font.width(value.substring(start, cursor));
                g.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(Component.literal(value.isEmpty() && hint != null ? hint.getString() : value));
    }
}
