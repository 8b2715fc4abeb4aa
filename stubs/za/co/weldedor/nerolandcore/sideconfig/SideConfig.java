// Stand-in for NeroLandCore's SideConfig: a machine's channels, each with per-face modes.
package za.co.weldedor.nerolandcore.sideconfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SideConfig {

    private final Map<Channel, ChannelConfig> channels;

    private SideConfig(Map<Channel, ChannelConfig> channels) {
        this.channels = channels;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<Channel, ChannelConfig> channels() {
        return Collections.unmodifiableMap(channels);
    }

    /** Auto-eject needs a face that may output; asking for it elsewhere is refused. */
    public void setAutoEject(Channel channel, boolean on) {
        ChannelConfig config = channels.get(channel);
        if (config != null && (!on || config.allows(SideMode.OUTPUT) || config.allows(SideMode.BOTH))) {
            config.setAutoEject(on);
        }
    }

    /** Auto-input needs a face that may input; asking for it elsewhere is refused. */
    public void setAutoInput(Channel channel, boolean on) {
        ChannelConfig config = channels.get(channel);
        if (config != null && (!on || config.allows(SideMode.INPUT) || config.allows(SideMode.BOTH))) {
            config.setAutoInput(on);
        }
    }

    public static final class Builder {

        private final Set<Channel> channels = new LinkedHashSet<>();
        private final Map<Channel, Set<SideMode>> allowed = new EnumMap<>(Channel.class);
        private SidePreset preset = SidePreset.ALL_INPUT;

        private Builder() {
        }

        public Builder channel(Channel channel) {
            channels.add(channel);
            return this;
        }

        public Builder defaultPreset(SidePreset preset) {
            this.preset = preset;
            return this;
        }

        /** Whether {@code mode} may be chosen on {@code channel}; every mode is allowed unless refused here. */
        public Builder allow(Channel channel, SideMode mode, boolean allowed) {
            Set<SideMode> set = this.allowed.computeIfAbsent(channel, c -> EnumSet.allOf(SideMode.class));
            if (allowed) {
                set.add(mode);
            } else {
                set.remove(mode);
            }
            return this;
        }

        public SideConfig build() {
            Map<Channel, ChannelConfig> built = new EnumMap<>(Channel.class);
            for (Channel channel : channels) {
                Set<SideMode> modes = allowed.getOrDefault(channel, EnumSet.allOf(SideMode.class));
                built.put(channel, new ChannelConfig(preset, EnumSet.copyOf(modes.isEmpty()
                        ? EnumSet.of(SideMode.DISABLED) : modes)));
            }
            return new SideConfig(built);
        }
    }
}
