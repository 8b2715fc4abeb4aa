// Stand-in for Forge's FMLLoader: the running loader's side, mode and game folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;

/**
 * Forge's loader for this process. Everything here fails until the host has started Forge, so
 * code tied to Forge finds out that another loader runs.
 */
public final class FMLLoader {
    private record Running(Dist dist, boolean production, Path gameDir) {
    }

    private static volatile Running running;

    private FMLLoader() {
    }

    /** Host: starts Forge for this run on {@code dist}, in {@code gameDir}, with no mods yet. */
    public static synchronized void start(Dist dist, boolean production, Path gameDir) {
        running = new Running(dist, production, gameDir.toAbsolutePath().normalize());
        ModList.start();
    }

    private static Running running() {
        Running current = running;
        if (current == null) {
            throw new IllegalStateException("Forge is not running");
        }
        return current;
    }

    public static Dist getDist() {
        return running().dist();
    }

    public static boolean isProduction() {
        return running().production();
    }

    public static Path getGamePath() {
        return running().gameDir();
    }
}
