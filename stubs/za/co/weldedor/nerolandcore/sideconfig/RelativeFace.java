// Stand-in for NeroLandCore's RelativeFace: a machine face named relative to where it faces.
package za.co.weldedor.nerolandcore.sideconfig;

import java.util.List;

public enum RelativeFace {
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    public static final List<RelativeFace> VALUES = List.of(values());
}
