// Stand-in for Minecraft's MutableComponent: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A component whose style can be changed in place; the style here is a text colour. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private Integer color;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    /** Sets the text colour (0xRRGGBB) and returns this component. */
    public MutableComponent withColor(int color) {
        this.color = color & 0xFFFFFF;
        return this;
    }

    /** Applies a formatting code (its colour) and returns this component. */
    public MutableComponent withStyle(ChatFormatting format) {
        // Only the colour is kept in this stub, so a format without a colour, such as bold or
        // italic, leaves the component unchanged; Minecraft's withStyle applies those formats to
        // the style as well.
        Integer formatColor = format.getColor();
        if (formatColor != null) {
            this.color = formatColor;
        }
        return this;
    }

    /** The text colour, or null when none was set. */
    Integer color() {
        return color;
    }

    /** Adds {@code text} after this component's own text. */
    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The components appended after this one's own text. */
    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        parts.add(FormattedCharSequence.forward(ownText(), color));
        for (Component sibling : siblings) {
            FormattedCharSequence text = sibling.getVisualOrderText();
            parts.add(color == null ? text : () -> text.runs().stream()
                    .map(run -> run.rgb() == null ? new FormattedCharSequence.Run(run.text(), color) : run).toList());
        }
        return FormattedCharSequence.composite(parts);
    }

    private String ownText() {
        if (contents instanceof PlainTextContents plain) {
            return plain.text();
        }
        if (contents instanceof TranslatableContents translatable) {
            return format(Language.getInstance().getOrDefault(translatable.getKey()), translatable.getArgs());
        }
        // Any contents other than plain or translatable text give empty text in this stub.
        return "";
    }

    /** Fills "%s" (next argument), "%N$s" (argument N) and "%%" (a percent sign) in {@code pattern}. */
    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            char after = pattern.charAt(i + 1);
            if (after == '%') {
                out.append('%');
                i += 2;
            } else if (after == 's') {
                out.append(argText(args, next++));
                i += 2;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(argText(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 2;
                } else {
                    out.append(c);
                    i++;
                }
            }
        }
        return out.toString();
    }

    private static String argText(Object[] args, int index) {
        // An argument number outside the array gives empty text in this stub.
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof MutableComponent component
                && contents.equals(component.contents) && Objects.equals(color, component.color)
                && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        // Siblings are left out of this hash, unlike Minecraft's, which hashes them with the
        // contents and style.
        return 31 * contents.hashCode() + Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return "Component{" + contents + (color == null ? "" : String.format(", color=#%06X", color)) + "}";
    }
}
