package za.co.weldedor.nerosecurity.menu;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/// Opens a security panel's menu with crash fencing.
///
/// A Bukkit/Paper compatibility layer, or a plugin reacting to the
/// inventory-open event, can throw while a menu is being opened. The fence
/// fails the interaction, not the server thread.
public final class MenuOpener {
    private MenuOpener() {
    }

    /// Opens [provider] for [player]. Returns the result of the open, or empty
    /// when opening threw — in that case a warning names the menu and the
    /// cause, the player is told, and the failure is reported to telemetry.
    public static OptionalInt open(Player player, MenuProvider provider) {
        try {
            // An empty result from the platform itself passes through unchanged; only a throw is
            // turned into empty here.
            return player.openMenu(provider);
        } catch (RuntimeException | LinkageError e) {
            recover(player, provider, e);
            return OptionalInt.empty();
        }
    }

    private static void recover(Player player, MenuProvider provider, Throwable cause) {
        String menu = describe(provider);
        // The cause goes after the single placeholder, so it is logged as the throwable with its
        // stack trace.
        NeroSecurityCommon.LOGGER.warn("[NeroSecurity] The server platform refused to open menu '{}' "
                + "— the interaction was cancelled instead of being allowed to crash the server thread. "
                + "This is typically a Bukkit/Paper hybrid server, or a plugin reacting to the "
                + "inventory-open event, choking on a modded item. Hybrid servers are not a supported "
                + "platform for NeroSecurity.", menu, cause);
        // Forget whatever half-opened state may exist so the player isn't stuck
        // staring at a non-existent container; best-effort — the menu may never
        // have been sent, and the close itself may fail on the same platform.
        try {
            // Only a server player has a container to close.
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.closeContainer();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // The message is fenced separately, so a failure here doesn't skip the telemetry report.
        try {
            VersionCompat.systemMessage(player, Component.translatable("gui.nerosecurity.menu_open_failed"));
        } catch (RuntimeException | LinkageError ignored) {
        }
        NeroSecurityTelemetry.captureHandledException(cause, "menu_open", menu);
    }

    /// Name for the warning — the translation key when the title is
    /// translatable, the provider's class name otherwise. A broken
    /// `getDisplayName` must not replace the original cause, so any failure
    /// degrades to the class name.
    private static String describe(MenuProvider provider) {
        try {
            Component title = provider.getDisplayName();
            // A null title falls through to the class name.
            if (title != null && title.getContents() instanceof TranslatableContents translatable) {
                return translatable.getKey();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // getClass cannot fail, which makes this the guaranteed fallback.
        return provider.getClass().getName();
    }
}
