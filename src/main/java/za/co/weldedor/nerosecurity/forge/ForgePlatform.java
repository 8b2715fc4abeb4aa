/*
 * Serves the platform queries from Forge's ModList and FMLLoader, and sends payloads over the
 * SimpleChannel built in NeroSecurityForge. The ModList is captured when the object is built.
 * Sends work only for payload types that addToChannel gave the channel for that direction.
 */
package za.co.weldedor.nerosecurity.forge;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.PacketDistributor;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.platform.NetworkPlatform;
import za.co.weldedor.nerosecurity.platform.PlatformInfo;

/** Forge's platform services. Fails to construct unless Forge is running. */
public final class ForgePlatform implements PlatformInfo, NetworkPlatform {
    private final ModList mods = ModList.get();

    @Override
    public String getPlatformName() {
        return "Forge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLLoader.isProduction();
    }

    @Override
    public boolean isClient() {
        // The distribution is the physical side, so a client running its integrated server also
        // reports true here.
        return FMLLoader.getDist().isClient();
    }

    @Override
    public String getModVersion() {
        // IModInfo's version object is turned into text with toString; an unknown MOD_ID yields
        // "unknown".
        return mods.getModInfoById(NeroSecurityCommon.MOD_ID).map(IModInfo::getVersion).map(Object::toString).orElse("unknown");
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
        // PLAYER.with targets only this player's connection, and the payload is read by the
        // PLAY_TO_CLIENT handler added for its type.
        NeroSecurityForge.CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        NeroSecurityForge.CHANNEL.send(payload, PacketDistributor.SERVER.noArg());
    }
}
