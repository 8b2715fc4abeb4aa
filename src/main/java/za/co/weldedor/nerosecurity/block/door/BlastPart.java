package za.co.weldedor.nerosecurity.block.door;

import net.minecraft.util.StringRepresentable;

/** Which cell of the 2×2 blast-door footprint a block is. */
public enum BlastPart implements StringRepresentable {
    /**
     * Declaration order is load-bearing: ordinals index BlastDoorBlock.partPositions, so
     * reordering moves cells to the wrong positions.
     */
    BOTTOM_LEFT("bottom_left", false, false),
    BOTTOM_RIGHT("bottom_right", false, true),
    TOP_LEFT("top_left", true, false),
    TOP_RIGHT("top_right", true, true);

    private final String name;
    /** True on the upper row of the footprint. */
    public final boolean top;
    /** True on the column to the controller's right. */
    public final boolean right;

    BlastPart(String name, boolean top, boolean right) {
        this.name = name;
        this.top = top;
        this.right = right;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
