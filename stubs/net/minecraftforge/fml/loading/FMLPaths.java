// Stand-in for Forge's FMLPaths: the folders of the running game.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** This folder of the running game; fails when Forge is not running. */
    public Path get() {
        return relative.isEmpty() ? FMLLoader.getGamePath() : FMLLoader.getGamePath().resolve(relative);
    }
}
