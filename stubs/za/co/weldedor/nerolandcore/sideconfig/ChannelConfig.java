// Stand-in for NeroLandCore's ChannelConfig: per-face modes and auto flags of one channel.
package za.co.weldedor.nerolandcore.sideconfig;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public final class ChannelConfig {

    private final Map<RelativeFace, SideMode> modes = new EnumMap<>(RelativeFace.class);
    private final Set<SideMode> allowed;
    private boolean autoEject;
    private boolean autoInput;

    ChannelConfig(SidePreset preset, Set<SideMode> allowed) {
        this.allowed = allowed;
        for (RelativeFace face : RelativeFace.VALUES) {
            modes.put(face, preset.modeFor(face));
        }
    }

    public SideMode mode(RelativeFace face) {
        return modes.get(face);
    }

    public void setMode(RelativeFace face, SideMode mode) {
        modes.put(face, mode);
    }

    public boolean autoEject() {
        return autoEject;
    }

    public boolean autoInput() {
        return autoInput;
    }

    boolean allows(SideMode mode) {
        return allowed.contains(mode);
    }

    void setAutoEject(boolean on) {
        autoEject = on;
    }

    void setAutoInput(boolean on) {
        autoInput = on;
    }
}
