// Stand-in for Brigadier's LongArgumentType: a long whole-number argument within a range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A long between a minimum and a maximum, both included. */
public final class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /** At least {@code min}, with no upper limit. */
    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = readNumber(reader);
        if (text.isEmpty()) {
            throw new CommandSyntaxException("Expected long", reader.getString(), start);
        }
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid long '" + text + "'", reader.getString(), start);
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Long must not be less than " + minimum + ", found " + value,
                    reader.getString(), start);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Long must not be more than " + maximum + ", found " + value,
                    reader.getString(), start);
        }
        return value;
    }

    /** Reads the run of characters that may make up a number: digits, a sign, a point. */
    private static String readNumber(StringReader reader) {
        int start = reader.getCursor();
        // Brigadier's reader takes only ASCII digits, '.' and '-' here; this loop also takes '+'
        // and other Unicode digits, which Long.parseLong accepts, so "+5" parses as 5 where
        // Brigadier reports an expected long.
        while (reader.canRead() && (Character.isDigit(reader.peek()) || "+-.".indexOf(reader.peek()) >= 0)) {
            reader.read();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
