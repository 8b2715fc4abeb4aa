// Stand-in for NeroLandCore's PlayerDataErasure: the registered erasers run by the core's erase command.
package za.co.weldedor.nerolandcore.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public final class PlayerDataErasure {

    private static final CopyOnWriteArrayList<PlayerDataEraser> ERASERS = new CopyOnWriteArrayList<>();

    private PlayerDataErasure() {
    }

    /** Adds an eraser; the same eraser registered twice runs once. */
    public static void register(PlayerDataEraser eraser) {
        if (eraser == null) {
            throw new IllegalArgumentException("eraser must not be null");
        }
        ERASERS.addIfAbsent(eraser);
    }

    /**
     * Runs every eraser for the player (what {@code /weldedor data eraseme} does). Every eraser runs
     * even if an earlier one fails; the failures are returned, and an empty list means complete.
     */
    public static List<RuntimeException> eraseAll(MinecraftServer server, UUID player) {
        List<RuntimeException> failures = new ArrayList<>();
        for (PlayerDataEraser eraser : ERASERS) {
            try {
                eraser.erase(server, player);
            } catch (RuntimeException e) {
                failures.add(e);
            }
        }
        return failures;
    }
}
