package za.co.weldedor.nerosecurity.block.door;

import net.minecraft.util.StringRepresentable;

/** Which half of a door is this block; the lower block is the controlling part. */
public enum DoorPart implements StringRepresentable {
    /**
     * LOWER must stay first, because its ordinal 0 is the controller's index in
     * SecurityDoorBlock.partPositions.
     */
    LOWER("lower"),
    UPPER("upper");

    private final String name;

    DoorPart(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
