/*
 * Plays Fabric's part for the host. start reads fabric.mod.json from the classpath and registers
 * the mod, each declared dependency and the extra mods with the loader. It then constructs and
 * runs the main entrypoints before the client ones, and finally lets the client-command callbacks
 * fill clientCommands. Later lifecycle, tick, connection and render calls from the host fire the
 * matching Fabric API event invokers. Energy and items go through block lookups, and clientCommand
 * parses against the dispatcher filled during start, so start must run before it.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.FabricEnergyLookup;

/** Fabric: fabric.mod.json entrypoints and Fabric API's events, networking and lookups. */
final class FabricGlue implements LoaderGlue {
    /**
     * Filled once, during start, by the client command registration callbacks; clientCommand
     * executes against it.
     */
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();

    @Override
    public void start(Path root, List<String> mods) {
        JsonObject meta = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject();
        // The loader is started for the client environment with the host's config directory.
        FabricLoader loader = FabricLoader.start(EnvType.CLIENT, false, root.resolve("config"));
        loader.addMod(meta.get("id").getAsString(), meta.get("version").getAsString());
        // Every key under depends is reported as loaded with version 1.0.0, and the extra mods get
        // the same version.
        for (String dependency : meta.getAsJsonObject("depends").keySet()) {
            loader.addMod(dependency, "1.0.0");
        }
        mods.forEach(mod -> loader.addMod(mod, "1.0.0"));
        JsonObject entrypoints = meta.getAsJsonObject("entrypoints");
        // Main entrypoints run before client entrypoints, each list in the order the JSON gives.
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) instantiate(entrypoint.getAsString())).onInitialize();
        }
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) instantiate(entrypoint.getAsString())).onInitializeClient();
        }
        // This runs after the client entrypoints, so callbacks they registered during
        // onInitializeClient are invoked and add their commands.
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
    }

    private static Object instantiate(String className) {
        try {
            // Each entrypoint class needs a no-argument constructor; any reflective failure is
            // rethrown with the class name.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start " + className, e);
        }
    }

    private static String resource(String name) {
        // The resource is read through the class loader as UTF-8; a missing resource and a read
        // failure are both rethrown as IllegalStateException.
        try (InputStream in = FabricGlue.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void observePayloads(BiConsumer<ServerPlayer, CustomPacketPayload> observer) {
        ServerPlayNetworking.setObserver(observer);
    }

    @Override
    public void serverStarted(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
        // Commands are registered into the host's dispatcher before SERVER_STARTED fires.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Override
    public void serverTick(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        // Each call wraps the player in a new connection whose sender and server are handed to the
        // JOIN handlers.
        var connection = new ServerPlayConnectionEvents.Connection(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection.sender(), player.level().getServer());
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        var connection = new ServerPlayConnectionEvents.Connection(player);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, player.level().getServer());
    }

    @Override
    public NeroEnergyStorage energy(ServerLevel level, BlockPos pos, Direction side) {
        return FabricEnergyLookup.ENERGY.find(level, pos, side);
    }

    @Override
    public long moveItems(ServerLevel level, BlockPos pos, Direction side, ItemStack stack, int count, boolean insert) {
        // The sided lookup searches the given face; when it finds no storage, -1 is returned,
        // which the host prints as no item storage.
        Storage<ItemVariant> storage = ItemStorage.SIDED.find(level, pos, side);
        if (storage == null) {
            return -1;
        }
        // The outer transaction is committed straight away, so whatever moved is kept, including a
        // move of zero.
        try (Transaction transaction = Transaction.openOuter()) {
            ItemVariant variant = ItemVariant.of(stack);
            long moved = insert ? storage.insert(variant, count, transaction) : storage.extract(variant, count, transaction);
            transaction.commit();
            return moved;
        }
    }

    @Override
    public void clientPlayer(ServerPlayer player) {
        ClientPlayNetworking.setPlayer(player);
    }

    @Override
    public void clientReceive() {
        ClientPlayNetworking.flush();
    }

    @Override
    public void clientTick(Minecraft minecraft) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    @Override
    public void frameEnd(Minecraft minecraft) {
        // The END render event fires with a null context.
        WorldRenderEvents.END.invoker().onEnd(null);
    }

    @Override
    public void clientDisconnect(Minecraft minecraft) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, minecraft);
    }

    @Override
    public void clientCommand(String command, List<String> out) {
        try {
            // Runs against an empty source; syntax errors become one line in out, and any other
            // exception propagates to the caller.
            clientCommands.execute(command, new FabricClientCommandSource() {
            });
        } catch (CommandSyntaxException e) {
            out.add("client command error: " + e.getMessage());
        }
    }
}
