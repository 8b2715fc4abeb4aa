// Stand-in for Minecraft's FeatureFlags: only the members this mod calls.
package net.minecraft.world.flag;

import java.util.Set;

/** The named feature-flag sets. */
public final class FeatureFlags {
    /** The flags every world has enabled: elements needing only these need no experiment. */
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of("vanilla"));

    private FeatureFlags() {
    }
}
