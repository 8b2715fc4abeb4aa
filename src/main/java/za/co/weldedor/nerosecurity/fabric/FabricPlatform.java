/*
 * Answers the common code's platform queries (side, environment, mod list, version, config folder)
 * from Fabric Loader, and sends payloads through Fabric's networking API. One FabricLoader
 * instance, read when the object is built, backs every query. The two send methods work only for
 * payload types that FabricSecurityNetwork has registered in the matching direction.
 */
package za.co.weldedor.nerosecurity.fabric;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.platform.NetworkPlatform;
import za.co.weldedor.nerosecurity.platform.PlatformInfo;

/** Fabric's platform services. Fails to construct unless Fabric Loader is running. */
public final class FabricPlatform implements PlatformInfo, NetworkPlatform {
    private final FabricLoader loader = FabricLoader.getInstance();

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return loader.isDevelopmentEnvironment();
    }

    @Override
    public boolean isClient() {
        return loader.getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public String getModVersion() {
        // The version string comes from this mod's own metadata; if no container is found under
        // MOD_ID the result is "unknown", never an empty Optional or null.
        return loader.getModContainer(NeroSecurityCommon.MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String modId) {
        return loader.isModLoaded(modId);
    }

    @Override
    public List<String> getLoadedModIds() {
        // Stream.toList gives an unmodifiable list, so callers cannot add to it.
        return loader.getAllMods().stream().map(mod -> mod.getMetadata().getId()).toList();
    }

    @Override
    public Path getConfigDir() {
        return loader.getConfigDir();
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
