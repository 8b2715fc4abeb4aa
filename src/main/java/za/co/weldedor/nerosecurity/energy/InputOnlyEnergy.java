/*
 * Defines the input-only energy policy shared by the security door and the force field emitter.
 * sideConfig builds a fresh configuration with that policy. enforceInputOnly forces a restored
 * configuration back to it and reports whether anything changed. externalView wraps a machine's
 * buffer so outside callers see it gated to input.
 */
package za.co.weldedor.nerosecurity.energy;

import java.util.Map;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.sideconfig.Channel;
import za.co.weldedor.nerolandcore.sideconfig.ChannelConfig;
import za.co.weldedor.nerolandcore.sideconfig.RelativeFace;
import za.co.weldedor.nerolandcore.sideconfig.SideConfig;
import za.co.weldedor.nerolandcore.sideconfig.SideGating;
import za.co.weldedor.nerolandcore.sideconfig.SideMode;
import za.co.weldedor.nerolandcore.sideconfig.SidePreset;

/** Input-only energy policy for powered security machines. */
public final class InputOnlyEnergy
{
    private InputOnlyEnergy() {}

    public static SideConfig sideConfig()
    {
        SideConfig.Builder builder = SideConfig.builder()
            .channel(Channel.ENERGY)
            .defaultPreset(SidePreset.ALL_INPUT);
        // Only INPUT is allowed for the energy channel; each other mode in SideMode.VALUES is
        // explicitly disallowed.
        for (SideMode mode : SideMode.VALUES)
        {
            builder.allow(Channel.ENERGY, mode, mode == SideMode.INPUT);
        }
        return builder.build();
    }

    /** Re-asserts Input-only semantics on a possibly older or hand-edited config. */
    public static boolean enforceInputOnly(SideConfig config)
    {
        if (config == null)
        {
            return false;
        }
        boolean changed = false;
        // Every channel in the config is normalised, not just ENERGY, so stray channels from an
        // older config are forced to input as well.
        for (Map.Entry<Channel, ChannelConfig> entry : config.channels().entrySet())
        {
            ChannelConfig channel = entry.getValue();
            for (RelativeFace face : RelativeFace.VALUES)
            {
                if (channel.mode(face) != SideMode.INPUT)
                {
                    channel.setMode(face, SideMode.INPUT);
                    changed = true;
                }
            }
            if (channel.autoEject())
            {
                config.setAutoEject(entry.getKey(), false);
                changed = true;
            }
            if (channel.autoInput())
            {
                config.setAutoInput(entry.getKey(), false);
                changed = true;
            }
        }
        // True only if at least one face mode or auto flag had to be reset, letting callers know
        // the stored config differs.
        return changed;
    }

    /** Exposes the buffer gated to input only, on every side; a null buffer exposes nothing. */
    @Nullable
    public static NeroEnergyStorage externalView(@Nullable NeroEnergyStorage buffer, @Nullable Direction side)
    {
        // The side argument is ignored, because the mode supplier always returns INPUT for every
        // side.
        return buffer == null ? null : SideGating.energy(buffer, () -> SideMode.INPUT);
    }
}
