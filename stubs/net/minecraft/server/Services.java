// Stand-in for the server's bundle of outside services: only the name cache this mod reads.
package net.minecraft.server;

import net.minecraft.server.players.NameToIdCache;

/** The services a server holds beside its worlds. */
public record Services(NameToIdCache nameToIdCache) {
}
