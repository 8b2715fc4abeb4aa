// Stand-in for Fabric Loader's ClientModInitializer: the client entrypoint a mod's client start class implements.
package net.fabricmc.api;

/** Run once by the loader (here the example host) on the client, after {@link ModInitializer}. */
public interface ClientModInitializer {
    void onInitializeClient();
}
