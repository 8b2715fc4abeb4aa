package za.co.weldedor.nerosecurity.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import za.co.weldedor.nerosecurity.command.GalleryLayout;
import za.co.weldedor.nerosecurity.platform.VersionCompat;

/**
 * Component gallery capture harness: {@code /nsgallery capture <x> <y> <z>} queues one screenshot
 * per gallery device ({@link GalleryLayout#devices()} around that origin) and {@link #tick()}
 * takes them, one a client tick, named {@code gallery/NN_x_y_z} after the device and seen from
 * {@link #VIEW_DISTANCE} blocks south of it. Client-local; a new capture replaces a running one,
 * and leaving the world drops it.
 */
public final class GalleryCaptureHarness {

    /** Block coordinates the origin may take (the world border's reach). */
    private static final int COORD_LIMIT = 30_000_000;

    /** How far south of a device the player stands for its shot, in blocks. */
    private static final int VIEW_DISTANCE = 4;

    /** The running capture, or null when idle. Client thread only (commands and ticks). */
    private static Capture current;

    private GalleryCaptureHarness() {}

    /** Generic over the source type, like {@link BerCommand}, for every loader's client dispatcher. */
    public static <S> void registerClientCommands(CommandDispatcher<S> dispatcher) {
        dispatcher.register(
                LiteralArgumentBuilder.<S>literal("nsgallery")
                        .then(LiteralArgumentBuilder.<S>literal("capture")
                                .then(coordinate("x", coordinate("y", coordinate("z", null))))));
    }

    /** One coordinate argument; the last of the three runs the command. */
    private static <S> RequiredArgumentBuilder<S, Integer> coordinate(String name,
            RequiredArgumentBuilder<S, Integer> next) {
        RequiredArgumentBuilder<S, Integer> arg = RequiredArgumentBuilder.<S, Integer>argument(name,
                IntegerArgumentType.integer(-COORD_LIMIT, COORD_LIMIT));
        return next != null ? arg.then(next) : arg.executes(GalleryCaptureHarness::start);
    }

    private static int start(CommandContext<?> ctx) {
        BlockPos origin = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"),
                IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
        List<BlockPos> targets = new ArrayList<>();
        for (GalleryLayout.Offset offset : GalleryLayout.devices()) {
            targets.add(offset.at(origin));
        }
        current = new Capture(targets);
        aim(Minecraft.getInstance(), targets.get(0));
        say(String.format(Locale.ROOT, "Gallery capture: %d devices around %d %d %d, one a tick.",
                targets.size(), origin.getX(), origin.getY(), origin.getZ()));
        return targets.size();
    }

    /** Takes the next shot of a running capture; returns at once when idle. */
    public static void tick() {
        Capture run = current;
        if (run == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            // Left the world mid-capture: the remaining devices are gone with it.
            current = null;
            return;
        }
        int index = run.next++;
        BlockPos pos = run.targets.get(index);
        Minecraft.screenshot(String.format(Locale.ROOT, "gallery/%02d_%d_%d_%d",
                index, pos.getX(), pos.getY(), pos.getZ()));
        if (run.next >= run.targets.size()) {
            current = null;
            say("Gallery capture done: " + run.targets.size() + " shots.");
        } else {
            aim(mc, run.targets.get(run.next));
        }
    }

    /**
     * Stands the player {@link #VIEW_DISTANCE} blocks south of {@code pos}, feet on its row, facing
     * north and looking at its middle. A shot saves the frame last drawn, so each device is aimed at
     * a tick before its shot.
     */
    private static void aim(Minecraft mc, BlockPos pos) {
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5 + VIEW_DISTANCE);
        player.setYRot(180.0F);
        double drop = player.getEyePosition().y - (pos.getY() + 0.5);
        player.setXRot((float) Math.toDegrees(Math.atan2(drop, VIEW_DISTANCE)));
    }

    /** Client-local feedback, as {@link BerCommand} gives it. */
    private static void say(String text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            VersionCompat.systemMessage(mc.player, Component.literal(text));
        }
    }

    /** The devices still to shoot and the index of the next one. */
    private static final class Capture {
        final List<BlockPos> targets;
        int next;

        Capture(List<BlockPos> targets) {
            this.targets = targets;
        }
    }
}
