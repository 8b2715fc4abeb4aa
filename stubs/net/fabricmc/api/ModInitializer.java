// Stand-in for Fabric Loader's ModInitializer: the common entrypoint a mod's start class implements.
package net.fabricmc.api;

/** Run once by the loader (here the example host) when the mod starts, on both sides. */
public interface ModInitializer {
    void onInitialize();
}
