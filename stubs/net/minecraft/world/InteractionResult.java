// Stand-in for Minecraft's InteractionResult: only the members this mod calls, plus the outcomes its blocks and BlockItem return.
package net.minecraft.world;

/**
 * The outcome of using an item or a block. SUCCESS ends the interaction with an effect; FAIL
 * ends it without one (a placement that could not happen); PASS lets the next handler try;
 * TRY_WITH_EMPTY_HAND asks the caller to run the block's empty-hand use instead.
 */
public enum InteractionResult {
    SUCCESS,
    FAIL,
    PASS,
    TRY_WITH_EMPTY_HAND;

    /** Whether this outcome ends the interaction with an effect. */
    public boolean consumesAction() {
        return this == SUCCESS;
    }
}
