// Stand-in for Minecraft's ChatFormatting: only the constants this mod uses (plus getColor, read by MutableComponent).
package net.minecraft;

/** Chat formatting codes; these are the colour codes. */
public enum ChatFormatting {
    AQUA(0x55FFFF),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    WHITE(0xFFFFFF);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** The colour as 0xRRGGBB, or null for a non-colour code. */
    public Integer getColor() {
        return color;
    }
}
