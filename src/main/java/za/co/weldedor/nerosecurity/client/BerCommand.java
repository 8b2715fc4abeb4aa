package za.co.weldedor.nerosecurity.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import za.co.weldedor.nerosecurity.platform.VersionCompat;

/**
 * Client-side BER benchmark commands. Everything is client-local — {@code /nsber} reads this
 * player's render stats and nothing else.
 *
 * <ul>
 *   <li>{@code /nsber} prints the rolling averages (same source as the F3 line) as chat feedback.</li>
 *   <li>{@code /nsber reset} clears the window between runs.</li>
 * </ul>
 */
public final class BerCommand {

    private BerCommand() {}

    /**
     * Generic over the source type, so the same tree registers with whatever dispatcher the client
     * provides.
     */
    public static <S> void register(CommandDispatcher<S> dispatcher) {
        dispatcher.register(
                LiteralArgumentBuilder.<S>literal("nsber")
                        .executes(ctx -> print())
                        .then(LiteralArgumentBuilder.<S>literal("reset").executes(ctx -> {
                            BerStats.reset();
                            say("NeroSecurity BER stats reset.");
                            // Returns 1 as the Brigadier success count.
                            return 1;
                        })));
    }

    private static int print() {
        say(BerStats.f3Line());
        say(BerStats.record());
        // Prints the same one-line summary as F3 first, then the multi-line record.
        return 1;
    }

    /** Client-local feedback: a system message to the client player, if there is one. */
    private static void say(String text) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, for example outside a world, the message is dropped without error.
        if (mc != null && mc.player != null) {
            VersionCompat.systemMessage(mc.player, Component.literal(text));
        }
    }
}
