// Stand-in for Minecraft's Component (chat text): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: its contents (literal or translatable) plus a style. */
public interface Component {

    ComponentContents getContents();

    /** The plain text shown, with translation keys resolved through the language table. */
    String getString();

    /** The text in display order, with its colours. */
    FormattedCharSequence getVisualOrderText();

    /** A mutable copy of this component, its siblings included. */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        if (this instanceof MutableComponent mutable) {
            if (mutable.color() != null) {
                copy.withColor(mutable.color());
            }
            mutable.getSiblings().forEach(copy::append);
        }
        return copy;
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
