// Stand-in for Minecraft's FluidState: fluids are not modelled, so only the empty fluid exists.
package net.minecraft.world.level.material;

/** The fluid in a block. This world has no fluids: every block holds the empty one. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(0);

    private final int amount;

    private FluidState(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return amount == 0;
    }
}
