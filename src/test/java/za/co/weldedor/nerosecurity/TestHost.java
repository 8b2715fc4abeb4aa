package za.co.weldedor.nerosecurity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

/** A stand-in server in a temporary world folder, with the mod's config registered. */
public final class TestHost {
    public final Path folder;
    public final MinecraftServer server;

    public TestHost() {
        try {
            folder = Files.createTempDirectory("nerosecurity-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConfigManager.setConfigDir(folder.resolve("config"));
        NeroSecurityConfig.init();
        server = new MinecraftServer(folder.resolve("world"));
    }

    /** A player who has joined the server. */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server.overworld(), new NameAndId(UUID.randomUUID(), name));
        server.getPlayerList().add(player);
        return player;
    }
}
