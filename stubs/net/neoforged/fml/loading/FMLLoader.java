// Stand-in for FML's FMLLoader: the running loader's side, game folder and production flag.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Started once by the host; every getter fails before that, as NeoForge is then not the running loader. */
public final class FMLLoader {
    private record Environment(Dist dist, boolean production, Path gameDir) {
    }

    private static volatile @Nullable Environment environment;

    private FMLLoader() {
    }

    /** Host: starts FML on {@code dist} in {@code gameDir} with an empty {@link ModList}, which it returns. */
    public static ModList start(Dist dist, boolean production, Path gameDir) {
        environment = new Environment(dist, production, gameDir.toAbsolutePath().normalize());
        return ModList.start();
    }

    private static Environment current() {
        Environment current = environment;
        if (current == null) {
            throw new IllegalStateException("FML is not running");
        }
        return current;
    }

    public static Dist getDist() {
        return current().dist();
    }

    /** False in a development environment. */
    public static boolean isProduction() {
        return current().production();
    }

    public static Path getGamePath() {
        return current().gameDir();
    }
}
