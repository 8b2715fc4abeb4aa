package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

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
    private static final String MOD_ANNOTATION = "L" + Mod.class.getName().replace('.', '/') + ";";

    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    @Override
    public void start(Path root, List<String> mods) {
        Map<String, List<Map<String, String>>> toml = readToml(FabricGlue.resource("META-INF/mods.toml"));
        Map<String, String> mod = toml.get("mods").get(0);
        String modId = mod.get("modId");
        FMLLoader.start(Dist.CLIENT, true, root);
        ModList.get().addMod(modId, mod.get("version"));
        for (Map<String, String> dependency : toml.getOrDefault("dependencies." + modId, List.of())) {
            if ("true".equals(dependency.get("mandatory"))) {
                ModList.get().addMod(dependency.get("modId"), "1.0.0");
            }
        }
        mods.forEach(other -> ModList.get().addMod(other, "1.0.0"));

        BusGroup modBusGroup = BusGroup.create(modId);
        construct(findModClass(modId), new FMLJavaModLoadingContext(modId, modBusGroup));
        // Setup listeners may run anywhere; their enqueued work runs here, on the main thread, after.
        List<Runnable> mainThreadWork = new ArrayList<>();
        FMLClientSetupEvent.getBus(modBusGroup).post(new FMLClientSetupEvent(mainThreadWork::add));
        mainThreadWork.forEach(Runnable::run);
        EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers());
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    /** The tables of a mods.toml: top-level keys under "", each {@code [[name]]} entry under its name. */
    static Map<String, List<Map<String, String>>> readToml(String text) {
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        Map<String, String> current = new LinkedHashMap<>();
        tables.put("", new ArrayList<>(List.of(current)));
        for (String raw : text.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[[") && line.endsWith("]]")) {
                current = new LinkedHashMap<>();
                tables.computeIfAbsent(line.substring(2, line.length() - 2).strip(), k -> new ArrayList<>()).add(current);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Bad mods.toml line: " + raw);
            }
            String value = line.substring(eq + 1).strip();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            current.put(line.substring(0, eq).strip(), value);
        }
        return tables;
    }

    /** Scans the mod file holding the mods.toml, as Forge does, for the class marked {@code @Mod(modId)}. */
    static Class<?> findModClass(String modId) {
        ClassLoader loader = ForgeGlue.class.getClassLoader();
        URL toml = loader.getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("Missing resource META-INF/mods.toml");
        }
        try {
            Path root = modFileRoot(toml.toURI());
            List<Path> marked;
            try (Stream<Path> files = Files.walk(root)) {
                marked = files.filter(ForgeGlue::marksMod).toList();
            }
            for (Path file : marked) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return type;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside the mods.toml");
    }

    private static Path modFileRoot(URI toml) throws IOException {
        if (toml.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(toml, Map.of());
            } catch (FileSystemAlreadyExistsException alreadyOpen) {
                // The jar is open already; its paths are reachable through the URI.
            }
        }
        return Path.of(toml).getParent().getParent();
    }

    /** Whether the class file carries the @Mod annotation (its descriptor is in the constant pool). */
    private static boolean marksMod(Path file) {
        if (!file.toString().endsWith(".class")) {
            return false;
        }
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Constructs the @Mod class with its loading context, or without arguments when it takes none. */
    private static void construct(Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            for (Constructor<?> constructor : modClass.getConstructors()) {
                if (constructor.getParameterCount() == 1
                        && constructor.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                    constructor.newInstance(context);
                    return;
                }
            }
            modClass.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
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
        ServerLifecycleHooks.setCurrentServer(server);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void serverTick(MinecraftServer server) {
        ServerLifecycleHooks.runQueuedWork();
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
    }

    @Override
    public void playerJoined(ServerPlayer player) {
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** What the block entity at {@code pos} offers of {@code cap} through {@code side}, or null. */
    private static <T> T capability(ServerLevel level, BlockPos pos, Direction side, Capability<T> cap) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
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
            return -1;
        }
        int left = count;
        for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
            if (insert) {
                ItemStack offer = stack.copy();
                offer.setCount(left);
                left = handler.insertItem(slot, offer, false).getCount();
            } else if (ItemStack.isSameItemSameComponents(handler.getStackInSlot(slot), stack)) {
                left -= handler.extractItem(slot, left, false).getCount();
            }
        }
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
    public void clientDisconnect(Minecraft minecraft) {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
    }

    @Override
    public void clientCommand(String command, List<String> out) {
        try {
            clientCommands.execute(command, new CommandSourceStack(null, null, 0));
        } catch (CommandSyntaxException e) {
            out.add("client command error: " + e.getMessage());
        }
    }
}
