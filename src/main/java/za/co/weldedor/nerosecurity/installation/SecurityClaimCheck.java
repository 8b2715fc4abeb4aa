package za.co.weldedor.nerosecurity.installation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.protection.ClaimCheck;
import za.co.weldedor.nerolandcore.protection.ClaimChecks;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;

/**
 * NeroSecurity's claim check: linked devices, hubs and force fields count as protected, and interaction
 * with linked devices and hubs is decided by the access resolver.
 */
public final class SecurityClaimCheck implements ClaimCheck {

    /**
     * The single registered instance. The constructor is private.
     */
    public static final SecurityClaimCheck INSTANCE = new SecurityClaimCheck();

    private SecurityClaimCheck() {
    }

    public static void register() {
        ClaimChecks.register(INSTANCE);
    }

    /** True when {@code pos} is a linked device or a hub of some installation. */
    public static boolean covers(SecurityInstallations store, DevicePos pos) {
        // Matches a hub or device of any installation. The dimension is part of the key, so the
        // same coordinates in another dimension do not match.
        return store.atDevice(pos).isPresent() || store.atHub(pos).isPresent();
    }

    @Override
    public boolean isProtected(ServerLevel level, BlockPos pos) {
        // The store lookup needs no loaded chunk. The block-state check below does.
        if (covers(SecurityInstallations.get(level.getServer()), DevicePos.of(level, pos))) {
            return true;
        }
        // Force fields count as protected whether or not they are linked; only checked in loaded chunks.
        return level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof ForceFieldBlock;
    }

    @Override
    public boolean mayInteract(ServerPlayer player, ServerLevel level, BlockPos pos) {
        SecurityInstallations store = SecurityInstallations.get(level.getServer());
        DevicePos device = DevicePos.of(level, pos);
        // The hub is checked first, so a position that is both a hub and a linked device is
        // decided by OPEN_HUB.
        Optional<Installation> hub = store.atHub(device);
        // Hubs are checked with the hub-open action, linked devices with the plain open action.
        if (hub.isPresent()) {
            return AccessResolver.DEFAULT.resolve(player, hub.get(), AccessAction.OPEN_HUB, device).allowed();
        }
        Optional<Installation> linked = store.atDevice(device);
        if (linked.isPresent()) {
            return AccessResolver.DEFAULT.resolve(player, linked.get(), AccessAction.OPEN, device).allowed();
        }
        // This check does not restrict unlinked positions, including unlinked force fields.
        return true;
    }
}
