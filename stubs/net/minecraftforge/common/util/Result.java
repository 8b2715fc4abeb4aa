// Stand-in for Forge's Result: a listener's answer to an event that asks for one.
package net.minecraftforge.common.util;

/** DENY refuses what the event asks about, ALLOW forces it, DEFAULT leaves it to the game. */
public enum Result {
    DENY,
    DEFAULT,
    ALLOW
}
