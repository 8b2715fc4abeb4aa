// Stand-in for NeroLandCore's SideMode: what one face of a machine does on one channel.
package za.co.weldedor.nerolandcore.sideconfig;

import java.util.List;

public enum SideMode {
    DISABLED,
    INPUT,
    OUTPUT,
    BOTH;

    public static final List<SideMode> VALUES = List.of(values());

    boolean allowsInput() {
        return this == INPUT || this == BOTH;
    }

    boolean allowsOutput() {
        return this == OUTPUT || this == BOTH;
    }
}
