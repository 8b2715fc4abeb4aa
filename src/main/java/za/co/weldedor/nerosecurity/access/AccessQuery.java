package za.co.weldedor.nerosecurity.access;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * The full set of inputs to an arbitration: who, what, where, against <em>which</em> installation.
 *
 * @param server       may be {@code null} off the server
 * @param at           {@code null} for GUI/command-initiated checks with no location
 * @param installation {@code null} means <b>no installation</b>, which fails closed to
 *                     {@link AccessLevel#PUBLIC}
 */
public record AccessQuery(
        @Nullable MinecraftServer server,
        UUID actor,
        @Nullable Installation installation,
        AccessAction action,
        @Nullable DevicePos at) {
}
