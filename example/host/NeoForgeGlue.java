/*
 * Adapts the host's lifecycle calls to NeoForge. start reads META-INF/neoforge.mods.toml and lists
 * the required dependencies and the extra mods, then adds the mod with its own mod bus. It
 * constructs the @Mod class with arguments matched by parameter type and posts the registration
 * events on the mod bus and client-command registration on NeoForge.EVENT_BUS. Later calls post
 * game-bus events, or hand the observer and the client player to NetworkRegistry. serverStarted
 * keeps the server that clientCommand puts in its command source.
 */
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.platform.NeoForgeEnergyLookup;

/** NeoForge: the mods.toml, the @Mod class found by scanning the mod's classes, and the mod and game buses. */
final class NeoForgeGlue implements LoaderGlue {
    /**
     * Read from the classpath by ModFile; its [[mods]] and [[dependencies.<id>]] tables drive
     * start.
     */
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * The one side used both to start the loader and for any constructor parameter of type Dist.
     */
    private static final Dist DIST = Dist.CLIENT;

    /**
     * Filled by listeners of the RegisterClientCommandsEvent posted at the end of start, and run
     * by clientCommand.
     */
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /**
     * Null until serverStarted runs, and it stays set after serverStopping.
     */
    private MinecraftServer server;

    @Override
    public void start(Path root, List<String> mods) {
        ModFile file = new ModFile(MODS_TOML);
        Map<String, String> mod = file.tables("mods").get(0);
        String modId = mod.get("modId");
        // The loader returns the mod list that every addMod below goes to.
        ModList loaded = FMLLoader.start(DIST, false, root);
        for (Map<String, String> dependency : file.tables("dependencies." + modId)) {
            // Only dependencies whose type is exactly required count. They get the fixed version
            // 1.0.0 and no bus.
            if ("required".equals(dependency.get("type"))) {
                loaded.addMod(dependency.get("modId"), "1.0.0", null);
            }
        }
        // The host's extra mods are listed the same way, with no bus.
        mods.forEach(other -> loaded.addMod(other, "1.0.0", null));
        // The bus carries IModBusEvent as its marker type, matching the mod-bus registration
        // events posted below.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // The mod itself is added last with this bus, and the container returned goes to the
        // constructor.
        ModContainer container = loaded.addMod(modId, mod.get("version"), modBus);
        // The class is found by scanning the mod's classes for @Mod whose value equals the id;
        // finding none or several throws IllegalStateException.
        construct(file.modClass(Mod.class, Mod::value, modId), modBus, container);
        // Then the registration and setup events, as FML posts them during start.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // Client commands are registered on the game bus, not the mod bus, into the dispatcher
        // that clientCommand runs.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    /** Constructs the @Mod class; its constructor gets the mod bus, container or side for each parameter. */
    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container) {
        // Element 0 of the public constructors is used; a class with no public constructor makes
        // this throw ArrayIndexOutOfBoundsException.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // Each parameter is matched by exact type: IEventBus gets the mod bus, ModContainer
            // the container and Dist the client side. For example, an (IEventBus, ModContainer)
            // constructor gets (modBus, container), while a (Dist, String) one fails on the
            // String.
            args[i] = types[i] == IEventBus.class ? modBus : types[i] == ModContainer.class ? container
                    : types[i] == Dist.class ? DIST : null;
            if (args[i] == null) {
                // Any other parameter type fails before construction is attempted, and the message
                // names that type.
                throw new IllegalStateException(modClass + " takes an unknown " + types[i]);
            }
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Every exception the constructor throws is wrapped, including a RuntimeException,
            // with the constructor's own exception as the cause.
            throw new IllegalStateException("Cannot start " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start " + modClass.getName(), e);
        }
    }

    @Override
    public void observePayloads(BiConsumer<ServerPlayer, CustomPacketPayload> observer) {
        NetworkRegistry.setObserver(observer);
    }

    @Override
    public void serverStarted(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
        // Kept before the events are posted, so a client command run afterwards gets this server
        // in its source.
        this.server = server;
        // Commands go into the host's dispatcher before ServerStartedEvent is posted.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverTick(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLeft(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public NeroEnergyStorage energy(ServerLevel level, BlockPos pos, Direction side) {
        // Looked up by level, position and side; null means the block offers no energy there.
        return NeoForgeEnergyLookup.ENERGY.getCapability(level, pos, null, null, side);
    }

    @Override
    public long moveItems(ServerLevel level, BlockPos pos, Direction side, ItemStack stack, int count, boolean insert) {
        ResourceHandler<ItemResource> handler = Capabilities.Item.BLOCK.getCapability(level, pos, null, null, side);
        if (handler == null) {
            // -1 means no item handler, as distinct from 0 items moved.
            return -1;
        }
        // The move runs inside a root transaction that is committed before returning; if insert or
        // extract throws, try-with-resources closes it without the commit.
        try (Transaction transaction = Transaction.openRoot()) {
            // The amount asked for comes from count, not from the stack's own size.
            ItemResource resource = ItemResource.of(stack);
            // The handler reports how much it moved, and that int becomes the long result.
            int moved = insert ? handler.insert(resource, count, transaction) : handler.extract(resource, count, transaction);
            transaction.commit();
            return moved;
        }
    }

    @Override
    public void clientPlayer(ServerPlayer player) {
        NetworkRegistry.setClientPlayer(player);
    }

    @Override
    public void clientReceive() {
        NetworkRegistry.flushClient();
    }

    @Override
    public void clientTick(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void frameEnd(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    @Override
    public void clientDisconnect(Minecraft minecraft) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public void clientCommand(String command, List<String> out) {
        try {
            // The client's commands read nothing from their source: they answer the client's player.
            clientCommands.execute(command, new CommandSourceStack(server, null, 0));
        } catch (CommandSyntaxException e) {
            // Only syntax errors are caught and written to out; any other exception from a command
            // propagates to the caller.
            out.add("client command error: " + e.getMessage());
        }
    }
}
