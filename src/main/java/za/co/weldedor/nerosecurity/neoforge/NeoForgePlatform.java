/*
 * Serves the platform queries from NeoForge's ModList and FMLLoader, and sends payloads with
 * NeoForge's static distributors. The ModList is captured when the object is built. Sending works
 * for payload types that NeroSecurityNeoForge.registerPayloads registered for that direction.
 */
package za.co.weldedor.nerosecurity.neoforge;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforgespi.language.IModInfo;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.platform.NetworkPlatform;
import za.co.weldedor.nerosecurity.platform.PlatformInfo;

/** NeoForge's platform services. Fails to construct unless FML is running. */
public final class NeoForgePlatform implements PlatformInfo, NetworkPlatform {
    private final ModList mods = ModList.get();

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLLoader.isProduction();
    }

    @Override
    public boolean isClient() {
        // Reports the physical side, so a client in singleplayer reports true even while running
        // server-side logic.
        return FMLLoader.getDist().isClient();
    }

    @Override
    public String getModVersion() {
        // Reads the version from the container's mod info; an unknown MOD_ID yields "unknown".
        return mods.getModContainerById(NeroSecurityCommon.MOD_ID)
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String modId) {
        return mods.isLoaded(modId);
    }

    @Override
    public List<String> getLoadedModIds() {
        return mods.getMods().stream().map(IModInfo::getModId).toList();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // PacketDistributor.sendToPlayer targets only this player's connection, where the type's
        // playToClient handler receives it.
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // ClientPacketDistributor is NeoForge's client-side class, so this path is for the client
        // only.
        ClientPacketDistributor.sendToServer(payload);
    }
}
