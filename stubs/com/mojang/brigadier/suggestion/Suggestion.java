// Stand-in for Brigadier's Suggestion: one completion for the input from a start position.
package com.mojang.brigadier.suggestion;

/** Text that would replace the input from {@code start} to its end. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }
}
