package za.co.weldedor.nerosecurity.api;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The single named access gate: may a player use this device?
 *
 * <p>A device with no installation is freely usable; otherwise the question is routed through
 * {@link AccessResolver}.
 */
public final class SecurityAccess {

    private SecurityAccess() {}

    /**
     * Whether {@code actor} may open/operate the device at {@code pos}.
     *
     * <p>An installation is looked up by its {@link DevicePos} (level + position). Devices with no
     * installation pass freely; others resolve through {@link AccessResolver#DEFAULT}.
     *
     * @return {@code true} to allow; {@code false} to deny
     */
    public static boolean mayOpen(ServerPlayer actor, ServerLevel level, BlockPos pos) {
        DevicePos device = DevicePos.of(level, pos);
        Optional<Installation> installation = SecurityInstallations.get(level.getServer()).atDevice(device);
        // The lookup keys on level and position together, so the same coordinates in another level
        // are a separate device.
        if (installation.isEmpty()) {
            return true; // not under management — free to use
        }
        // Only the OPEN action is asked, and {@code allowed()} is the whole answer.
        return AccessResolver.DEFAULT.resolve(actor, installation.get(), AccessAction.OPEN, device).allowed();
    }
}
