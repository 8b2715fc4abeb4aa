package za.co.weldedor.nerosecurity.audit;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Environment-wide hook for clearing an audit entry's actor.
 *
 * <p>The built-in {@link #NONE} always returns {@code false}, so an unconfigured environment withholds
 * nothing. The policy governs the actor only — device, time, event type and severity are kept.
 *
 * <p>A policy that throws (including a {@link LinkageError}) is treated by the recorder as
 * "withhold".
 */
@FunctionalInterface
public interface ActorPolicy {

    /** The inert policy: never withholds. Installed by default. */
    ActorPolicy NONE = (server, actor) -> false;

    /**
     * Whether the described actor's identity must be cleared from the audit log.
     *
     * @param server the live server, when one is available; may be {@code null}
     * @param actor the triggering player's UUID
     * @return {@code true} to store the entry with its actor withheld
     */
    boolean withholdActor(@Nullable MinecraftServer server, UUID actor);
}
