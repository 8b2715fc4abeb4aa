// Stand-in for NeroLandCore's SideConfigComponent: a machine's side config, saved with the machine.
package za.co.weldedor.nerolandcore.sideconfig;

import java.util.Map;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds one {@link SideConfig}. Saved as one child per channel holding each face's mode by name
 * and the two auto flags; loading applies what was saved onto the channels the config has.
 */
public final class SideConfigComponent {
    private final SideConfig config;

    public SideConfigComponent(SideConfig config) {
        this.config = config;
    }

    public SideConfig config() {
        return config;
    }

    /** Writes every channel's face modes and auto flags. */
    public void save(ValueOutput output) {
        for (Map.Entry<Channel, ChannelConfig> entry : config.channels().entrySet()) {
            ValueOutput channel = output.child(entry.getKey().name());
            ChannelConfig channelConfig = entry.getValue();
            for (RelativeFace face : RelativeFace.VALUES) {
                channel.putString(face.name(), channelConfig.mode(face).name());
            }
            channel.putBoolean("autoEject", channelConfig.autoEject());
            channel.putBoolean("autoInput", channelConfig.autoInput());
        }
    }

    /** Reads back what {@link #save} wrote; unknown or missing modes keep the current mode. */
    public void load(ValueInput input) {
        for (Map.Entry<Channel, ChannelConfig> entry : config.channels().entrySet()) {
            ValueInput channel = input.childOrEmpty(entry.getKey().name());
            ChannelConfig channelConfig = entry.getValue();
            for (RelativeFace face : RelativeFace.VALUES) {
                String saved = channel.getStringOr(face.name(), channelConfig.mode(face).name());
                for (SideMode mode : SideMode.VALUES) {
                    if (mode.name().equals(saved)) {
                        channelConfig.setMode(face, mode);
                    }
                }
            }
            config.setAutoEject(entry.getKey(), channel.getBooleanOr("autoEject", channelConfig.autoEject()));
            config.setAutoInput(entry.getKey(), channel.getBooleanOr("autoInput", channelConfig.autoInput()));
        }
    }
}
