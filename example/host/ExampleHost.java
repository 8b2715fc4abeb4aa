/*
 * Runs the mod headlessly from text lines, one action per line. start chooses a loader glue once
 * per process and builds a server. The constructor hooks payload, link, threshold and gate
 * observers that all write into the shared out list. run clears out, fills in the placeholder,
 * dispatches the line through act and syncs the client. report then appends whatever reached
 * players, the client, the console, the world's drops and the sounds since the previous line,
 * using per-source counts in seen. Actions act as the current actor, which join or as sets, and
 * commands fall back to the console when there is none.
 */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import xaero.pac.common.server.api.OpenPACServerAPI;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.players.NameAndId;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerocolonies.colony.Colony;
import za.co.weldedor.nerocolonies.colony.ColonyPermissions;
import za.co.weldedor.nerocolonies.colony.ColonyState;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.nerofactions.api.NeroFactionsApi;
import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.data.DataCommands;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.nerospace.api.NerospaceStations;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationNames;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The example host: does the loader's and the game's part for the mod. Started with a loader name,
 * it runs the mod's start classes as that loader would, starts a server with an overworld, and
 * then runs one action a line, printing what comes back.
 */
public final class ExampleHost {
    /** The mod's start classes run once per process, as a real loader runs them once. */
    private static String startedLoader;
    /**
     * The loader glue built by the first start call; every later host in this process reuses it,
     * so later calls must name the same loader.
     */
    private static LoaderGlue glue;
    /**
     * The host that start built last; the next start stops it before building a replacement.
     */
    private static ExampleHost current;

    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack console;
    /**
     * Lines gathered for the current run. run clears it first, so anything the listeners add
     * between runs is dropped when the next line starts.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * For each source (a player, the client, the console or the level), how many entries of its
     * growing list were already printed; unseen reads and updates it.
     */
    private final Map<Object, Integer> seen = new HashMap<>();
    /**
     * The container menu last reported for each player, compared by reference in report so an open
     * or close is printed once per change.
     */
    private final Map<ServerPlayer, Object> menus = new HashMap<>();
    private final List<Sent> sent = new ArrayList<>();
    /**
     * The player whose actions run; null means commands run as the console, and requireActor
     * rejects actions that need a player.
     */
    private ServerPlayer actor;
    private final HostClient client;
    /** The host listens on the core library's link and threshold buses while this server runs. */
    private final Consumer<LinkEvent> linkPushes = this::linkPush;
    private final Consumer<ThresholdEvents.SourcedCrossing> crossings = this::crossing;

    /** A payload the server sent to a player. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    private ExampleHost(Path root) {
        server = new MinecraftServer(root.resolve("world"));
        // The console source has permission level 4, the game's highest operator level.
        console = new CommandSourceStack(server, null, 4);
        // Observers and bus listeners are hooked before glue.serverStarted, so payloads sent while
        // the server starts still land in sent.
        glue.observePayloads((player, payload) -> {
            sent.add(new Sent(player, payload));
            out.add("payload -> " + player.nameAndId().name() + ": " + payload.type().id());
        });
        NeroLinkRegistry.eventBus().subscribe(linkPushes);
        ThresholdEvents.onSourcedCrossing(crossings);
        ProgressionGates.setObserver((player, gate) -> out.add("gate " + gate + " opened for " + name(player)));
        // The core's data commands go into the dispatcher before the loader's command callbacks
        // add theirs in serverStarted.
        DataCommands.register(dispatcher);
        glue.serverStarted(server, dispatcher);
        // The client is built last because it needs the glue and the started server's overworld.
        client = new HostClient(glue, level(), root.resolve("screenshots"), this::clientChat);
    }

    /** A chat line the client sent: a command runs for the followed player. */
    private void clientChat(String line) {
        // Only a slash line with a current actor runs as a command; with no actor, even a slash
        // line is echoed as chat.
        if (line.startsWith("/") && actor != null) {
            command(line.substring(1));
        } else {
            out.add("chat: " + line);
        }
    }

    /**
     * Starts the mod on {@code loader} (once per process) and a fresh server in {@code root}.
     * {@code mods} are other mods to report as loaded, e.g. {@code nerofactions}.
     */
    public static synchronized ExampleHost start(String loader, Path root, List<String> mods) {
        // Set on every call, before the glue check, so each host's config follows its own root
        // even when the mod is not restarted.
        ConfigManager.setConfigDir(root.resolve("config"));
        if (glue == null) {
            LoaderGlue chosen = switch (loader) {
                case "fabric" -> new FabricGlue();
                case "forge" -> new ForgeGlue();
                case "neoforge" -> new NeoForgeGlue();
                default -> throw new IllegalArgumentException("Unknown loader: " + loader);
            };
            // glue is assigned only after start returns, so an unknown loader or a failed start
            // leaves glue null and a later call tries again.
            chosen.start(root, mods);
            glue = chosen;
            startedLoader = loader;
        } else if (!startedLoader.equals(loader)) {
            throw new IllegalStateException("This process already runs the mod on " + startedLoader);
        }
        if (current != null) {
            // The old host's client disconnects, its data is saved and its listeners detach before
            // the new server registers its own.
            current.stop();
        }
        current = new ExampleHost(root);
        return current;
    }

    /** The client leaves and the server stops, saving its data. */
    public void stop() {
        // The client disconnects first, then the loader's stopping event fires, the data is saved,
        // and only then do the bus listeners detach.
        client.disconnect();
        glue.serverStopping(server);
        server.saveAll();
        NeroLinkRegistry.eventBus().unsubscribe(linkPushes);
        ThresholdEvents.removeSourcedCrossingListener(crossings);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** Every payload the server has sent so far, oldest first. */
    public List<Sent> sent() {
        return sent;
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    /** Runs one action line and returns what came back. */
    public List<String> run(String line) {
        out.clear();
        line = expand(line);
        // A blank line splits to a single empty word, so it still goes through endFrame and sync
        // but skips act.
        String[] words = line.trim().split("\\s+");
        try {
            if (!words[0].equals("render")) {
                client.endFrame();
            }
            // The # test runs on the untrimmed line, so a # preceded by spaces is not treated as a
            // comment and reaches act as an unknown action.
            if (!line.isBlank() && !line.startsWith("#")) {
                act(line.trim(), words);
            }
            client.sync();
        } catch (RuntimeException e) {
            out.add("error: " + e);
        }
        report();
        // A copy is returned because out is cleared and reused by the next run.
        return List.copyOf(out);
    }

    /** Replaces {@code {installation}} with the short id of the newest installation. */
    private String expand(String line) {
        // The last entry of all() is taken as the newest. With no installations, the placeholder
        // stays in the line as written.
        if (!line.contains("{installation}")) {
            return line;
        }
        List<Installation> all = SecurityInstallations.get(server).all();
        return all.isEmpty() ? line
                : line.replace("{installation}", InstallationNames.shortId(all.get(all.size() - 1).id()));
    }

    /**
     * w comes from the trimmed line split on whitespace. A missing word throws
     * ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException; run reports
     * both as error lines.
     */
    private void act(String line, String[] w) {
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "leave" -> leave(requirePlayer(w[1]));
            case "as" -> {
                // "as console" clears the actor but does not call follow, so the client keeps
                // following the player it had before.
                actor = w[1].equals("console") ? null : requirePlayer(w[1]);
                if (actor != null) {
                    client.follow(actor);
                }
            }
            // Everything after the word, with one leading slash removed, goes to the client as a
            // command.
            case "client" -> client.command(line.substring("client".length()).trim().replaceFirst("^/", ""), out);
            case "screen" -> client.screen(w.length > 1 ? w[1] : null, out);
            case "click" -> client.click(line.substring("click".length()).trim(), out);
            // Exactly one leading space is dropped, so further spaces are typed: "type  a" types "
            // a".
            case "type" -> client.type(line.substring("type".length()).replaceFirst("^ ", ""));
            case "close" -> client.close();
            case "enter" -> client.enter();
            case "slot" -> client.slot(Integer.parseInt(w[1]), w.length > 2 && w[2].equals("shift"), out);
            case "tooltip" -> client.tooltip(requireActor().getMainHandItem().copy(), out);
            case "render" -> client.render(pos(w, 1), out);
            case "give" -> give(w);
            // The fifth word optionally names the face, case-insensitively: "place 0 64 0 north"
            // uses NORTH. The default is UP, and an unknown name throws.
            case "place" -> use(pos(w, 1), w.length > 4 ? Direction.valueOf(w[4].toUpperCase(Locale.ROOT)) : Direction.UP, false);
            // The click always lands on the top face; "sneak" as the fifth word holds shift for
            // that one use.
            case "use" -> use(pos(w, 1), Direction.UP, w.length > 4 && w[4].equals("sneak"));
            case "break" -> breakBlock(pos(w, 1), w.length > 4 && w[4].equals("sneak"));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "block" -> block(pos(w, 1));
            case "tp" -> {
                BlockPos to = pos(w, 1);
                // The actor is placed at the centre of the block in x and z, standing at its y.
                requireActor().setPos(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
                out.add(requireActor().nameAndId().name() + " at " + to.getX() + " " + to.getY() + " " + to.getZ());
            }
            case "spawn" -> spawn(w[1], pos(w, 2));
            case "power" -> {
                level().setPower(pos(w, 1), Integer.parseInt(w[4]));
                out.add("power " + w[4] + " at " + w[1] + " " + w[2] + " " + w[3]);
            }
            case "explode" -> {
                BlockPos at = pos(w, 1);
                // The explosion is centred in the block with strength w[4] and a null source.
                level().explode(null, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, Float.parseFloat(w[4]));
                out.add("explosion at " + w[1] + " " + w[2] + " " + w[3]);
            }
            case "energy" -> energy(pos(w, 1), Long.parseLong(w[4]));
            case "items" -> items(pos(w, 1), w[4].equals("insert"), w[5], Integer.parseInt(w[6]));
            // With a split limit of 5, the fifth part keeps the rest of the line intact, so JSON
            // containing spaces survives: in "app bob action open {"a": 1}", rest is {"a": 1}.
            case "app" -> app(requirePlayer(w[1]), w[2], w[3], line.split("\\s+", 5).length > 4 ? line.split("\\s+", 5)[4] : "");
            case "map" -> map(requirePlayer(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            case "faction" -> {
                // A bare faction name gets the default namespace prefixed. An optional fifth word
                // is passed to join, and null is passed when it is absent.
                Identifier faction = Identifier.tryParse(w[1].contains(":") ? w[1] : "nerofactions:" + w[1]);
                if (w[2].equals("join")) {
                    NeroFactionsApi.join(server, requirePlayer(w[3]).getUUID(), faction, w.length > 4 ? w[4] : null);
                } else {
                    NeroFactionsApi.leave(server, requirePlayer(w[3]).getUUID(), faction);
                }
                out.add("faction " + faction + " " + w[2] + " " + w[3]);
            }
            case "colony" -> colony(w);
            case "station" -> {
                // "none" clears the station's owner; any other word must be an online player.
                NerospaceStations.put(server, Integer.parseInt(w[1]), w[2].equals("none") ? null : requirePlayer(w[2]).getUUID());
                out.add("station " + w[1] + " owner " + w[2]);
            }
            case "claim" -> {
                int x = Integer.parseInt(w[1]);
                int z = Integer.parseInt(w[2]);
                // x >> 4 turns a block coordinate into its chunk coordinate by floor division by
                // 16, so x = 17 gives chunk 1 and x = -1 gives chunk -1.
                OpenPACServerAPI.claim(level().dimension().identifier(), x >> 4, z >> 4, requirePlayer(w[3]).getUUID(), java.util.Set.of());
                out.add("chunk " + (x >> 4) + " " + (z >> 4) + " claimed by " + w[3]);
            }
            case "balance" -> {
                SiblingEconomy.setBalance(server, requirePlayer(w[1]).getUUID(), Long.parseLong(w[2]));
                out.add("balance of " + w[1] + " is " + w[2]);
            }
            default -> {
                // Unrecognised slash lines run as server commands through command, either as the
                // actor or as the console.
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else {
                    out.add("unknown action: " + w[0]);
                }
            }
        }
    }

    private void join(String name, boolean op) {
        // The UUID is derived only from the name, so the same name gets the same id on every run
        // and saved data keyed by it matches again.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(level(), new NameAndId(id, name));
        player.setPermissionLevel(op ? 4 : 0);
        server.getPlayerList().add(player);
        // The player is already in the player list when the loader's join event fires. Joining
        // also makes them the actor and the player the client follows.
        glue.playerJoined(player);
        actor = player;
        client.follow(player);
        out.add(name + " joined" + (op ? " as op" : ""));
    }

    /** The player leaves: their client disconnects, their menu closes, the loader's leave event fires, the server drops them. */
    private void leave(ServerPlayer player) {
        client.left(player);
        player.closeContainer();
        glue.playerLeft(player);
        server.getPlayerList().remove(player.getUUID());
        // The actor is cleared only when the leaving player was the actor; otherwise it stays as
        // it was.
        if (actor == player) {
            actor = null;
        }
        out.add(player.nameAndId().name() + " left");
    }

    private void give(String[] w) {
        Identifier id = itemId(w[1]);
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            out.add("unknown item " + w[1]);
            return;
        }
        // The count is the third word unless that word is "off". "give x off" gives 1 in the off
        // hand, "give x 5 off" gives 5 in the off hand, and "give x 5" gives 5 in the main hand.
        int count = w.length > 2 && !w[2].equals("off") ? Integer.parseInt(w[2]) : 1;
        boolean off = w[w.length - 1].equals("off");
        requireActor().setItemInHand(off ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, new ItemStack(item, count));
        out.add("gave " + count + " " + id + (off ? " (off hand)" : ""));
    }

    private void use(BlockPos pos, Direction face, boolean sneak) {
        ServerPlayer player = requireActor();
        // Shift is held only for this one use; the finally block releases it even when the use
        // throws, so later actions do not sneak.
        player.setShiftKeyDown(sneak);
        try {
            // The hit is at the centre of the block on the given face, with the inside flag false.
            BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), face, pos, false);
            ServerPlayerGameMode.useItemOn(player, level(), player.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND, hit);
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private void spawn(String type, BlockPos at) {
        // A bare entity name defaults to the minecraft namespace; item names default differently,
        // through itemId.
        Identifier id = type.contains(":") ? Identifier.tryParse(type) : Identifier.fromNamespaceAndPath("minecraft", type);
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(id);
        if (entityType == null) {
            out.add("unknown entity " + type);
            return;
        }
        // A zombie becomes Hostile so that code testing for the Enemy interface treats it as a
        // monster; every other type is a plain LivingEntity.
        LivingEntity entity = entityType == EntityType.ZOMBIE ? new Hostile(entityType, level(), UUID.randomUUID())
                : new LivingEntity(entityType, level(), UUID.randomUUID());
        entity.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level().addFreshEntity(entity);
        out.add("spawned " + id + " " + entity.getUUID());
    }

    /** A hostile mob, as the game's monsters are. */
    private static final class Hostile extends LivingEntity implements Enemy {
        Hostile(EntityType<?> type, ServerLevel level, UUID id) {
            super(type, level, id);
        }
    }

    /** Offers energy to the block from above, as a cable would. */
    private void energy(BlockPos pos, long amount) {
        // The storage is looked up on the UP side; a null result means the block exposes no energy
        // there.
        NeroEnergyStorage storage = glue.energy(level(), pos, Direction.UP);
        if (storage == null) {
            out.add("no energy storage at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            return;
        }
        long accepted = storage.insert(amount, false);
        // The accepted amount may be lower than the amount offered; the stored amount and capacity
        // are read after the insert.
        out.add("energy accepted " + accepted + ", stored " + storage.getAmount() + "/" + storage.getCapacity());
    }

    /** Moves items in or out of the block from above, as a hopper would. */
    private void items(BlockPos pos, boolean insert, String item, int count) {
        Item type = BuiltInRegistries.ITEM.get(itemId(item));
        if (type == null) {
            out.add("unknown item " + item);
            return;
        }
        // The one-item stack only names the kind of item, and the quantity travels in count. The
        // glue returns a negative number when the block has no item storage.
        long moved = glue.moveItems(level(), pos, Direction.UP, new ItemStack(type, 1), count, insert);
        out.add(moved < 0 ? "no item storage" : (insert ? "inserted " : "extracted ") + moved);
    }

    /** The NeroLink app asking the mod's link module, as the core's app bridge does. */
    private void app(ServerPlayer player, String kind, String what, String rest) {
        if (kind.equals("snapshot")) {
            Map<String, String> params = new HashMap<>();
            // Pairs are separated by whitespace and split at the first = only: "a=1 b=x=y c" gives
            // a=1, b=x=y and c="".
            for (String pair : rest.isBlank() ? new String[0] : rest.trim().split("\\s+")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            NeroLinkRegistry.snapshotProvider(NeroSecurityCommon.MOD_ID).ifPresentOrElse(
                    provider -> out.add(String.valueOf(provider.snapshot(player.getUUID(), what, params))),
                    () -> out.add("no link module"));
        } else {
            // Action parameters must form one JSON object; anything else throws, and run turns
            // that into an error line.
            JsonObject params = rest.isBlank() ? new JsonObject() : JsonParser.parseString(rest).getAsJsonObject();
            NeroLinkRegistry.actionHandler(NeroSecurityCommon.MOD_ID).ifPresentOrElse(handler -> {
                LinkActionResult result = handler.execute(player.getUUID(), what, params);
                // A null error counts as success and prints the returned state; otherwise the
                // error code and its message are printed.
                out.add(result.error() == null ? "ok " + result.state() : "error " + result.error() + ": " + result.message());
            }, () -> out.add("no link module"));
        }
    }

    /** The core's map asking every layer provider for what the player sees around (x, z). */
    private void map(ServerPlayer player, int x, int z) {
        // The viewer carries the player's current block position, which can differ from the
        // queried (x, z).
        MapViewer viewer = new MapViewer(server, player.getUUID(), java.util.Optional.of(player.blockPosition()));
        MapLayerRegistry.Result result = MapLayerRegistry.query(viewer, level().dimension(), new MapBounds(x, z, 256), 100);
        result.markers().forEach(marker -> out.add("marker " + marker));
        result.areas().forEach(area -> out.add("area " + area));
        out.add(result.markers().size() + " markers, " + result.areas().size() + " areas");
    }

    /** {@code colony <name> <x y z> <radius>} founds a colony; {@code colony <name> role <player> <role>} sets a role. */
    private void colony(String[] w) {
        // The colony id is derived from the name, so a role line finds the colony that a found
        // line with the same name created, in this run or in a later one.
        UUID id = UUID.nameUUIDFromBytes(("colony:" + w[1]).getBytes(StandardCharsets.UTF_8));
        if (w[2].equals("role")) {
            // The role name is upper-cased, so it is case-insensitive; an unknown role makes
            // valueOf throw.
            ColonyState.get(server).setRole(id, requirePlayer(w[3]).getUUID(), ColonyPermissions.Role.valueOf(w[4].toUpperCase(Locale.ROOT)));
            out.add("colony " + w[1] + " role of " + w[3] + " is " + w[4]);
            return;
        }
        // Founding reads the centre from w[2..4] and the radius from w[5].
        ColonyState.get(server).addColony(new Colony(id, level().dimension(), pos(w, 2), Integer.parseInt(w[5])));
        out.add("colony " + w[1] + " founded, id " + id);
    }

    private void breakBlock(BlockPos pos, boolean sneak) {
        ServerPlayer player = requireActor();
        player.setShiftKeyDown(sneak);
        try {
            // The result of destroyBlock is printed as done or refused, and shift is released in
            // finally, as in use.
            out.add("break " + (ServerPlayerGameMode.destroyBlock(player, pos) ? "done" : "refused"));
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private void tick(int count) {
        // Each tick advances the server, then fires the loader's end-of-tick event, then ticks the
        // client, in that order.
        for (int i = 0; i < count; i++) {
            server.tick();
            glue.serverTick(server);
            client.tick();
        }
        out.add("ticked " + count);
    }

    private void block(BlockPos pos) {
        BlockEntity be = level().getBlockEntity(pos);
        // The block state is always printed, and the simple class name of its block entity is
        // added only when there is one.
        out.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + level().getBlockState(pos)
                + (be == null ? "" : " [" + be.getClass().getSimpleName() + "]"));
    }

    private void command(String command) {
        // Commands run as the actor's own source, or as the console when there is no actor. Syntax
        // errors become one line; any other exception rises to run's catch.
        CommandSourceStack source = actor == null ? console : actor.createCommandSourceStack();
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            out.add("command error: " + e.getMessage());
        }
    }

    /** Prints what reached players and the console since the last action. */
    private void report() {
        // Output order: each player's new messages and menu change, then the client's report,
        // client sounds, console messages, drops and level sounds.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (Player.ReceivedMessage message : unseen(player, player.receivedMessages())) {
                out.add(player.nameAndId().name() + (message.overlay() ? " overlay: " : " chat: ") + message.text().getString());
            }
            // A null title is reported as a closed menu.
            if (player.containerMenu != menus.get(player)) {
                menus.put(player, player.containerMenu);
                Component title = player.containerTitle();
                out.add(player.nameAndId().name() + (title == null ? " closed the menu" : " opened " + title.getString()));
            }
        }
        client.report(this::unseen, out);
        for (ClientLevel.PlayedSound sound : unseen(client, client.playedSounds())) {
            out.add("client sound " + sound.sound().location() + " at " + sound.pos().getX() + " " + sound.pos().getY() + " " + sound.pos().getZ());
        }
        for (CommandSourceStack.Message message : unseen(console, console.messages())) {
            out.add("console" + (message.failure() ? " failure: " : ": ") + message.text().getString());
        }
        for (Containers.Drop drop : Containers.takeDrops()) {
            out.add("dropped " + drop.stack().getCount() + " " + BuiltInRegistries.ITEM.getKey(drop.stack().getItem())
                    + " at " + drop.pos().getX() + " " + drop.pos().getY() + " " + drop.pos().getZ());
        }
        for (ServerLevel.PlayedSound sound : unseen(level(), level().playedSounds())) {
            out.add("sound " + sound.sound().location() + " at " + sound.pos().getX() + " " + sound.pos().getY() + " " + sound.pos().getZ());
        }
    }

    <T> List<T> unseen(Object owner, List<T> all) {
        // When a list grows from 3 to 5 entries, from is 3, entries 3 and 4 are returned and 5 is
        // recorded. If the list shrank to or below the recorded size, nothing is returned and the
        // smaller size becomes the new start.
        int from = seen.getOrDefault(owner, 0);
        seen.put(owner, all.size());
        // The sublist is a view over the owner's list, not a copy.
        return from >= all.size() ? List.of() : all.subList(from, all.size());
    }

    /** A NeroLink push to the companion app: its recipient, module, topic and the row's type. */
    private void linkPush(LinkEvent event) {
        // The row's type is appended only when the payload has a "type" member.
        out.add("link push -> " + name(event.player()) + ": " + event.moduleId() + " " + event.topic()
                + (event.payload().has("type") ? " " + event.payload().get("type").getAsString() : ""));
    }

    /** A threshold crossing a mod fired on the core library's bus. */
    private void crossing(ThresholdEvents.SourcedCrossing event) {
        ThresholdEvents.ThresholdCrossing crossing = event.crossing();
        out.add("threshold " + crossing.channel() + " " + crossing.key() + (crossing.rising() ? " rose to " : " fell to ")
                + crossing.value() + " of " + crossing.threshold() + " (from " + event.sourceModId() + ")");
    }

    /** A player's last known name, or their UUID when the server never saw them. */
    private String name(UUID id) {
        // The name comes from the server's name cache; an id the cache does not hold is printed as
        // the UUID itself.
        return server.services().nameToIdCache().get(id).map(NameAndId::name).orElse(String.valueOf(id));
    }

    private ServerPlayer requireActor() {
        if (actor == null) {
            throw new IllegalStateException("no player: use join or as first");
        }
        return actor;
    }

    private ServerPlayer requirePlayer(String name) {
        ServerPlayer player = player(name);
        if (player == null) {
            throw new IllegalStateException("no player named " + name);
        }
        return player;
    }

    private static Identifier itemId(String name) {
        // A bare item name gets the mod's own namespace, so "give camera" and "give
        // nerosecurity:camera" name the same item.
        return name.contains(":") ? Identifier.tryParse(name) : Identifier.fromNamespaceAndPath("nerosecurity", name);
    }

    private static BlockPos pos(String[] w, int at) {
        // Three consecutive words are read from index at: in "block 1 64 -3", pos(w, 1) gives (1,
        // 64, -3).
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    /** {@code ExampleHost <loader> [mod...]}: reads actions from standard input. */
    public static void main(String[] args) throws IOException {
        // With no arguments the loader is fabric; any further arguments are extra mods to report
        // as loaded.
        String loader = args.length > 0 ? args[0] : "fabric";
        List<String> mods = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of();
        Path world = Path.of("run", "world");
        // The world's blocks live in memory only, so each run starts on a fresh world (saved data
        // included) and keeps its config.
        if (Files.exists(world)) {
            try (Stream<Path> paths = Files.walk(world)) {
                // Reverse order puts each path after its own children, so files and subdirectories
                // are deleted before the directory that holds them.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // The root is run, so the server's world is run/world, the folder just cleared, while the
        // config in run/config is kept.
        ExampleHost host = start(loader, world.getParent(), mods);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Each input line is echoed, followed by its output lines indented beneath it.
            System.out.println("> " + line);
            host.run(line).forEach(text -> System.out.println("  " + text));
        }
        // The host stops once standard input ends, which saves the server's data.
        host.stop();
    }
}
