/*
 * Turns security milestones into progression gates, and decides whether a set of linked blocks
 * counts as a fortress. Each Milestone holds a fixed gate identifier in the nerosecurity
 * namespace. Both record overloads pass that gate to ProgressionGates.open and return its result.
 * isFortress is a pure check over identifiers and shares no state.
 */
package za.co.weldedor.nerosecurity.progression;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Security milestones; recording one opens its progression gate.
 */
public final class SecurityMilestones {
    public enum Milestone {
        FIRST_KEYCARD("first_keycard"),
        INSTALLATION_ONLINE("installation_online"),
        LOCKDOWN_DRILL("lockdown_drill"),
        FIRST_ENCRYPTED_KEYCARD("first_encrypted_keycard"),
        FORTRESS("fortress");

        private final Identifier gate;

        Milestone(String path) {
            // The gate is built once per constant; for example, FORTRESS maps to
            // nerosecurity:fortress.
            this.gate = Identifier.fromNamespaceAndPath("nerosecurity", path);
        }

        public Identifier gate() {
            return this.gate;
        }
    }

    public static final int FORTRESS_MIN_CAMERAS = 4;
    private static final String CAMERA = "security_camera";
    private static final String FORCE_FIELD = "force_field_emitter";
    private static final String BLAST_DOOR = "blast_door";

    private SecurityMilestones() {
    }

    public static boolean record(ServerPlayer player, Milestone milestone) {
        return ProgressionGates.open(player, milestone.gate());
    }

    /**
     * Takes the server and a UUID instead of a live player, and returns whatever
     * ProgressionGates.open returns.
     */
    public static boolean record(MinecraftServer server, UUID playerId, Milestone milestone) {
        return ProgressionGates.open(server, playerId, milestone.gate());
    }

    /**
     * Example: with a hub, 4 cameras, 1 emitter and 1 door, the result is true. With only 3
     * cameras, or with no hub, it is false. Extra emitters or doors add nothing.
     */
    public static boolean isFortress(boolean hasHub, Collection<Identifier> linkedBlocks) {
        if (!hasHub) {
            return false;
        }
        int cameras = 0;
        boolean field = false;
        boolean door = false;
        for (Identifier block : linkedBlocks) {
            // Null entries and ids from other namespaces are skipped, even if their path matches.
            if (block == null || !"nerosecurity".equals(block.getNamespace())) {
                continue;
            }
            switch (block.getPath()) {
                case CAMERA -> cameras++;
                case FORCE_FIELD -> field = true;
                case BLAST_DOOR -> door = true;
                default -> {
                }
            }
        }
        return cameras >= FORTRESS_MIN_CAMERAS && field && door;
    }
}
