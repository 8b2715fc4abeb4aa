// Stand-in for Brigadier's IntegerArgumentType: a whole-number argument within a range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An int between a minimum and a maximum, both included. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /** At least {@code min}, with no upper limit. */
    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = readNumber(reader);
        if (text.isEmpty()) {
            throw new CommandSyntaxException("Expected integer", reader.getString(), start);
        }
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid integer '" + text + "'", reader.getString(), start);
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value,
                    reader.getString(), start);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be more than " + maximum + ", found " + value,
                    reader.getString(), start);
        }
        return value;
    }

    /** Reads the run of characters that may make up a number: digits, a sign, a point. */
    private static String readNumber(StringReader reader) {
        int start = reader.getCursor();
        // This stub also accepts '+' and any Unicode digit as number characters; Brigadier reads
        // only ASCII 0-9, '.' and '-', so there "+5" gives "Expected integer".
        while (reader.canRead() && (Character.isDigit(reader.peek()) || "+-.".indexOf(reader.peek()) >= 0)) {
            reader.read();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
