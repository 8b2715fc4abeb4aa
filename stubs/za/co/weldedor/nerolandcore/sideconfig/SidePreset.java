// Stand-in for NeroLandCore's SidePreset: a starting mode for every face of a channel.
package za.co.weldedor.nerolandcore.sideconfig;

public enum SidePreset {
    ALL_INPUT(SideMode.INPUT);

    private final SideMode mode;

    SidePreset(SideMode mode) {
        this.mode = mode;
    }

    SideMode modeFor(RelativeFace face) {
        return mode;
    }
}
