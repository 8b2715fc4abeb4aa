// Stand-in for Forge's IModInfo: one mod as its mods.toml describes it (the version as text).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();
}
