// Stand-in for Minecraft's FormattedCharSequence: a line of text ready to draw, in display order.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Text in the order it is drawn, as runs that each may carry their own colour (0xRRGGBB, or null
 * for the colour the drawing call gives). Made by {@code Font.split} and the component's own
 * conversion; measured by {@code Font.width} and drawn by {@code GuiGraphicsExtractor.text}.
 */
public interface FormattedCharSequence {
    /** A line with no characters. */
    FormattedCharSequence EMPTY = List::of;

    /** One run of characters and its colour. */
    record Run(String text, @Nullable Integer rgb) {
    }

    /** The runs, in display order. */
    List<Run> runs();

    /** The characters of every run, without colours. */
    default String plainText() {
        StringBuilder out = new StringBuilder();
        for (Run run : runs()) {
            out.append(run.text());
        }
        return out.toString();
    }

    /** {@code text} as one run in the drawing call's colour. */
    static FormattedCharSequence forward(String text) {
        return forward(text, null);
    }

    /** {@code text} as one run in colour {@code rgb} (null: the drawing call's colour). */
    static FormattedCharSequence forward(String text, @Nullable Integer rgb) {
        List<Run> runs = text.isEmpty() ? List.of() : List.of(new Run(text, rgb));
        return () -> runs;
    }

    /** The sequences one after another. */
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<Run> runs = new ArrayList<>();
        for (FormattedCharSequence part : parts) {
            runs.addAll(part.runs());
        }
        List<Run> fixed = List.copyOf(runs);
        return () -> fixed;
    }
}
