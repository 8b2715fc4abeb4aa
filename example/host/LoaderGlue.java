package host;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

/** What one loader does for the host: starts the mod its way and fires its own events. */
interface LoaderGlue {
    /** Reads the loader metadata and runs the mod's start classes, common and client. */
    void start(Path root, List<String> mods);

    /** Every payload the server sends to a player is also shown to {@code observer}. */
    void observePayloads(BiConsumer<ServerPlayer, CustomPacketPayload> observer);

    /** The server's commands are registered and the server has started. */
    void serverStarted(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher);

    void serverStopping(MinecraftServer server);

    /** The end of one server tick. */
    void serverTick(MinecraftServer server);

    void playerJoined(ServerPlayer player);

    /** The player leaves the server (before the player list drops them). */
    void playerLeft(ServerPlayer player);

    /** The loader's energy capability of the block at {@code pos}, seen from {@code side}. */
    @Nullable NeroEnergyStorage energy(ServerLevel level, BlockPos pos, Direction side);

    /** Moves up to {@code count} of {@code stack}'s item through the loader's item capability; -1 when there is none. */
    long moveItems(ServerLevel level, BlockPos pos, Direction side, ItemStack stack, int count, boolean insert);

    /** The client plays as {@code player} (null: no client connected). */
    void clientPlayer(@Nullable ServerPlayer player);

    /** The client handles the payloads that reached it. */
    void clientReceive();

    void clientTick(Minecraft minecraft);

    /** The end of one rendered frame. */
    void frameEnd(Minecraft minecraft);

    void clientDisconnect(Minecraft minecraft);

    /** Runs a client command; problems go to {@code out}. */
    void clientCommand(String command, List<String> out);
}
