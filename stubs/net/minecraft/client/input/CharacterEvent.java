// Stand-in for Minecraft's CharacterEvent: one typed character as the GUI receives it.
package net.minecraft.client.input;

/** A typed character (a Unicode code point) and the modifier bits held. */
public record CharacterEvent(int codepoint, int modifiers) {
    /** The character as a string. */
    public String codepointAsString() {
        return new String(Character.toChars(codepoint));
    }
}
