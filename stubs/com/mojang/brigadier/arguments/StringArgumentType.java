// Stand-in for Brigadier's StringArgumentType: only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument: a single word, or a word or quoted string. */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    /** One unquoted word: everything up to the next space or quote. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** An unquoted word, or a "double" or 'single' quoted string with backslash escapes. */
    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (quotable && reader.canRead() && isQuote(reader.peek())) {
            return readQuoted(reader);
        }
        // Brigadier's unquoted read takes only ASCII letters, digits, '_', '-', '.' and '+', and
        // returns an empty string instead of throwing; this loop stops only at a space or quote.
        while (reader.canRead() && reader.peek() != ' ' && !isQuote(reader.peek())) {
            reader.read();
        }
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    private static String readQuoted(StringReader reader) throws CommandSyntaxException {
        char quote = reader.read();
        StringBuilder out = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            if (c == '\\') {
                if (!reader.canRead()) {
                    break;
                }
                char escaped = reader.read();
                // Brigadier accepts only the closing quote here.
                if (escaped != '\\' && !isQuote(escaped)) {
                    throw new CommandSyntaxException("Invalid escape sequence '\\" + escaped + "'",
                            reader.getString(), reader.getCursor() - 1);
                }
                out.append(escaped);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string", reader.getString(), reader.getCursor());
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'';
    }
}
