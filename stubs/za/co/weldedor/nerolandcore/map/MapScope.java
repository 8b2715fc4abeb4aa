// Stand-in for NeroLandCore's MapScope: who a map layer is meant for.
package za.co.weldedor.nerolandcore.map;

public enum MapScope {
    /** Only players the providing mod counts as members; the provider trims what it emits itself. */
    MEMBERS
}
