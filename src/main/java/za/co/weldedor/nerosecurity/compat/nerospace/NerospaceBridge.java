package za.co.weldedor.nerosecurity.compat.nerospace;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The whole coupling between NeroSecurity and Nerospace. An implementation is
 * found through {@link java.util.ServiceLoader}.
 */
public interface NerospaceBridge {

    /** Whether {@code player} owns the station with this id. */
    boolean ownedBy(@Nullable MinecraftServer server, int station, UUID player);

    /** Every station {@code player} owns, as station ids. */
    List<Integer> stationsOwnedBy(@Nullable MinecraftServer server, UUID player);
}
