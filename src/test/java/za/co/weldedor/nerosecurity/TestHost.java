package za.co.weldedor.nerosecurity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import host.ExampleHost;

/**
 * The mod started through a loader's start by the example host (once per process, as a loader
 * would; Fabric unless named), with a fresh server in a temporary world folder. The sibling mods
 * are marked loaded.
 */
public final class TestHost {
    public static final List<String> SIBLING_MODS =
            List.of("neroeconomy", "nerofactions", "nerocolonies", "nerospace", "openpartiesandclaims");

    public final Path folder;
    public final ExampleHost host;
    public final MinecraftServer server;

    public TestHost() {
        this("fabric");
    }

    /** The mod started through {@code loader}'s start; a process runs one loader only. */
    public TestHost(String loader) {
        try {
            folder = Files.createTempDirectory("nerosecurity-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host = ExampleHost.start(loader, folder, SIBLING_MODS);
        server = host.server();
    }

    /** A player who has joined the server and acts from now on. */
    public ServerPlayer join(String name) {
        host.run("join " + name);
        return host.player(name);
    }

    /** Sends {@code payload} to the server as {@code player}'s client does. */
    public void send(ServerPlayer player, CustomPacketPayload payload) {
        ClientPlayNetworking.setPlayer(player);
        ClientPlayNetworking.send(payload);
    }

    /** Runs host actions in order and returns everything they printed. */
    public List<String> run(String... lines) {
        return java.util.Arrays.stream(lines).flatMap(line -> host.run(line).stream()).toList();
    }
}
