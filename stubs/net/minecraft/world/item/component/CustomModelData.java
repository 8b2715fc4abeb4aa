// Stand-in for Minecraft's CustomModelData: only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

/** Values an item model can select on: float, flag, string and tint-colour lists. */
public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public CustomModelData {
        floats = List.copyOf(floats);
        flags = List.copyOf(flags);
        strings = List.copyOf(strings);
        colors = List.copyOf(colors);
    }
}
