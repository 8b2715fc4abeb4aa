// Stand-in for NeoForge's Dist: which physical side this process is, client or dedicated server.
package net.neoforged.api.distmarker;

/** The physical side: a game client (which also runs an integrated server) or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
