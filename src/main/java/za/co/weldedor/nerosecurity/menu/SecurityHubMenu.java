package za.co.weldedor.nerosecurity.menu;

import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.registry.NeroSecurityBlocks;
import za.co.weldedor.nerosecurity.registry.NeroSecurityMenus;

/**
 * The security hub's menu. It holds no slots; the bound
 * {@link #installationId()} is its main datum.
 *
 * <p>Server-side rate limiting: {@link #tryPrivacy} enforces
 * {@link #PRIVACY_MIN_INTERVAL_TICKS} between accepted calls, so a tampered
 * client can't spam packets faster than that.
 */
public class SecurityHubMenu extends AbstractContainerMenu {

    /** Minimum interval (in ticks) between accepted privacy calls. */
    public static final int PRIVACY_MIN_INTERVAL_TICKS = 10;

    /**
     * This is null when the menu is built through the two-argument constructor.
     */
    @Nullable private final UUID installationId;
    private final ContainerLevelAccess access;
    /** Game time of the last accepted privacy call; {@link Long#MIN_VALUE} if none yet. */
    private long lastPrivacyAt = Long.MIN_VALUE;

    /**
     * Builds a menu with no installation id and ContainerLevelAccess.NULL.
     */
    public SecurityHubMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, ContainerLevelAccess.NULL);
    }

    public SecurityHubMenu(int containerId, Inventory inventory, @Nullable UUID installationId,
            ContainerLevelAccess access) {
        super(NeroSecurityMenus.SECURITY_HUB.get(), containerId);
        this.installationId = installationId;
        this.access = access;
    }

    @Nullable public UUID installationId() {
        return installationId;
    }

    /**
     * Server-side gate for the instant-action buttons. Returns {@code true} if
     * the call is permitted (and records it), {@code false} if the client is
     * calling faster than the rate limit.
     */
    public boolean tryPrivacy(long gameTime) {
        // The first call always passes. A gameTime earlier than the last accepted one also passes
        // and resets the mark. With the last call at 100, a call at 105 is rejected and one at 110
        // is accepted. Rejections leave lastPrivacyAt unchanged.
        if (lastPrivacyAt != Long.MIN_VALUE && gameTime >= lastPrivacyAt
                && gameTime - lastPrivacyAt < PRIVACY_MIN_INTERVAL_TICKS) {
            return false;
        }
        lastPrivacyAt = gameTime;
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Uses the inherited check against the security hub block at the access position.
        return stillValid(access, player, NeroSecurityBlocks.SECURITY_HUB.get());
    }
}
