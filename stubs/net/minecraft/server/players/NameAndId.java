// Stand-in for Minecraft's NameAndId: a player's UUID paired with their name.
package net.minecraft.server.players;

import java.util.UUID;

/** A player's identity as the server knows it: UUID plus last known name. */
public record NameAndId(UUID id, String name) {
}
