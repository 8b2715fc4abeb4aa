// Stand-in for Brigadier's CommandSyntaxException: thrown when command input cannot be parsed.
package com.mojang.brigadier.exceptions;

/** A parse failure, with the input and the cursor position where it was detected. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]");
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
