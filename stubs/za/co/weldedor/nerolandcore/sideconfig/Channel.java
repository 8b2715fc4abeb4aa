// Stand-in for NeroLandCore's side-config Channel: what a machine face can move.
package za.co.weldedor.nerolandcore.sideconfig;

public enum Channel {
    ENERGY
}
