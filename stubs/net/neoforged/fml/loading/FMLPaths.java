// Stand-in for FML's FMLPaths: the standard folders under the game folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Each folder is resolved against {@link FMLLoader#getGamePath()}. */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return FMLLoader.getGamePath().resolve(relative);
    }
}
