/*
 * Adapts the host's lifecycle calls to Forge. start reads META-INF/mods.toml, adds the mod, its
 * mandatory dependencies and the host's extra mods to the mod list, and constructs the @Mod class
 * with a loading context on a bus group named by the mod id. It then posts the client setup,
 * renderer and client-command registration events. Later calls post the matching Forge event or
 * hand a player, an observer or a flush to SimpleChannel. Block capabilities are resolved through
 * the block entity at a position.
 */
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.capabilities.BlockEntityCapabilities;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.ForgeEnergyLookup;

/** Forge: the mods.toml and its @Mod class, Forge's event buses, capabilities and network channel. */
final class ForgeGlue implements LoaderGlue {
    /**
     * Filled by listeners of the RegisterClientCommandsEvent posted at the end of start, and run
     * by clientCommand; it has no commands until start has posted that event.
     */
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    @Override
    public void start(Path root, List<String> mods) {
        ModFile file = new ModFile("META-INF/mods.toml");
        // Only the first [[mods]] table is used; get(0) throws when the file has none.
        Map<String, String> mod = file.tables("mods").get(0);
        String modId = mod.get("modId");
        // The loader starts for the client side before ModList.get() is filled below.
        FMLLoader.start(Dist.CLIENT, true, root);
        ModList.get().addMod(modId, mod.get("version"));
        for (Map<String, String> dependency : file.tables("dependencies." + modId)) {
            // A dependency counts only when its mandatory value is exactly the string true after
            // ModFile strips surrounding quotes, so a missing key skips it. Each counted
            // dependency is listed at the fixed version 1.0.0, whatever range the file asks for.
            if ("true".equals(dependency.get("mandatory"))) {
                ModList.get().addMod(dependency.get("modId"), "1.0.0");
            }
        }
        // The host's extra mods join the list at the same fixed version, after the mod and its
        // dependencies.
        mods.forEach(other -> ModList.get().addMod(other, "1.0.0"));

        // The context handed to the constructor and the client setup post below share this group,
        // so listeners the constructor registers on it receive FMLClientSetupEvent.
        BusGroup modBusGroup = BusGroup.create(modId);
        // The class is found by scanning the mod's classes for @Mod whose value equals the id;
        // finding none or several throws IllegalStateException.
        construct(file.modClass(Mod.class, Mod::value, modId), new FMLJavaModLoadingContext(modId, modBusGroup));
        // Setup listeners may run anywhere; their enqueued work runs here, on the main thread, after.
        List<Runnable> mainThreadWork = new ArrayList<>();
        FMLClientSetupEvent.getBus(modBusGroup).post(new FMLClientSetupEvent(mainThreadWork::add));
        // Enqueued tasks run in the order they were added, and only after post has returned to
        // every setup listener.
        mainThreadWork.forEach(Runnable::run);
        EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers());
        // Client commands are registered only after the setup work has run; clientCommand relies
        // on this dispatcher being filled here.
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    /** Constructs the @Mod class with its loading context, or without arguments when it takes none. */
    private static void construct(Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            for (Constructor<?> constructor : modClass.getConstructors()) {
                // A public constructor taking exactly one FMLJavaModLoadingContext is preferred;
                // at most one such constructor can exist, so which one wins is never in question.
                if (constructor.getParameterCount() == 1
                        && constructor.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                    constructor.newInstance(context);
                    return;
                }
            }
            // Otherwise a public no-argument constructor is required; without one getConstructor
            // throws NoSuchMethodException, reported below as IllegalStateException.
            modClass.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            // A RuntimeException thrown by the constructor body is rethrown unwrapped; a checked
            // exception or an Error is wrapped, with it as the cause.
            if (e.getCause() instanceof RuntimeException failure) {
                throw failure;
            }
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    @Override
    public void observePayloads(BiConsumer<ServerPlayer, CustomPacketPayload> observer) {
        SimpleChannel.setObserver(observer);
    }

    @Override
    public void serverStarted(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
        // The current server is set before any event is posted, so command and started listeners
        // can reach it through ServerLifecycleHooks.
        ServerLifecycleHooks.setCurrentServer(server);
        // Commands go into the host's dispatcher before ServerStartedEvent is posted.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverTick(MinecraftServer server) {
        // Work queued on ServerLifecycleHooks runs before the tick's Post event, so Post listeners
        // see it done.
        ServerLifecycleHooks.runQueuedWork();
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** What the block entity at {@code pos} offers of {@code cap} through {@code side}, or null. */
    private static <T> T capability(ServerLevel level, BlockPos pos, Direction side, Capability<T> cap) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // A position with no block entity yields null, and so does an empty capability on that
        // side, through orElse.
        return blockEntity == null ? null
                : BlockEntityCapabilities.getCapability(blockEntity, cap, side).resolve().orElse(null);
    }

    @Override
    public NeroEnergyStorage energy(ServerLevel level, BlockPos pos, Direction side) {
        return capability(level, pos, side, ForgeEnergyLookup.ENERGY);
    }

    @Override
    public long moveItems(ServerLevel level, BlockPos pos, Direction side, ItemStack stack, int count, boolean insert) {
        IItemHandler handler = capability(level, pos, side, ForgeCapabilities.ITEM_HANDLER);
        if (handler == null) {
            // -1 means no item handler, as distinct from 0 items moved.
            return -1;
        }
        int left = count;
        // Slots are visited in order until nothing is left. With insert, each slot gets a fresh
        // copy carrying the remaining count, and the remainder it returns becomes the new count.
        // For example, with count 10, slot 0 takes 6 and returns 4, then slot 1 takes 4 and
        // returns empty, so 10 is returned.
        for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
            if (insert) {
                // Copying leaves the caller's stack and its count untouched.
                ItemStack offer = stack.copy();
                offer.setCount(left);
                left = handler.insertItem(slot, offer, false).getCount();
            } else if (ItemStack.isSameItemSameComponents(handler.getStackInSlot(slot), stack)) {
                left -= handler.extractItem(slot, left, false).getCount();
            }
        }
        // The result is never more than count; with a count of zero or less the loop does not run,
        // and 0 is returned.
        return count - left;
    }

    @Override
    public void clientPlayer(ServerPlayer player) {
        SimpleChannel.setClientPlayer(player);
    }

    @Override
    public void clientReceive() {
        SimpleChannel.flushClient();
    }

    @Override
    public void clientTick(Minecraft minecraft) {
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post(minecraft));
    }

    @Override
    public void frameEnd(Minecraft minecraft) {
        TickEvent.RenderTickEvent.Post.BUS.post(new TickEvent.RenderTickEvent.Post());
    }

    @Override
    public void clientDisconnect(Minecraft minecraft) {
        // The event carries minecraft.player, which is null when HostClient disconnects with no
        // followed player.
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
    }

    @Override
    public void clientCommand(String command, List<String> out) {
        try {
            // Only syntax errors are caught and written to out; any other exception from a command
            // propagates to the caller.
            clientCommands.execute(command, new CommandSourceStack(null, null, 0));
        } catch (CommandSyntaxException e) {
            out.add("client command error: " + e.getMessage());
        }
    }
}
