// Stand-in for Weldedor Core's side-config Channel: what a machine face can move.
package za.co.weldedor.nerolandcore.sideconfig;

public enum Channel {
    ENERGY
}
