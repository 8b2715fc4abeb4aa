/*
 * Immutable record pairing a typed character with its modifier bit flags.
 */
package za.co.weldedor.nerosecurity.client.compat;

public record CharacterEvent(char codepoint, int modifiers) {
}
