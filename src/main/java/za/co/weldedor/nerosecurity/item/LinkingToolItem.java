/*
 * Handles the wiring tool's right clicks on the server. Each click is sorted into one of three
 * cases: a hub to select, a registered position to unlink, or a device to link. The change is
 * handed to the installation service, and the result is shown to the player as an overlay message.
 * The stack's selected-hub component is read only on a plain click, and it is cleared once the
 * store no longer knows its installation. The tooltip lists the cached hub name, if any, above the
 * usage hint.
 */
package za.co.weldedor.nerosecurity.item;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import za.co.weldedor.nerosecurity.block.entity.SecurityHubBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.installation.ServiceResult;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;

/**
 * Wires devices to a security hub.
 *
 * <p>Flow: sneak right click a hub to select it; then right click any device to link it to
 * that hub's installation. Sneak right click a device to unlink it. All state lives in the
 * installation; the tool carries only the selected hub as a read cache.
 */
public class LinkingToolItem extends Item {
    public LinkingToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        // The cached name can be empty, because SelectedHub's codec loads a missing name as "", so
        // this line may show a blank hub name.
        SelectedHub selected = NeroSecurityDataComponents.selectedHub(stack);
        if (selected != null) {
            tooltip.accept(Component.translatable("item.nerosecurity.linking_tool.selected",
                    selected.name()).withStyle(ChatFormatting.AQUA));
        }
        tooltip.accept(Component.translatable("item.nerosecurity.linking_tool.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Client-side calls, and uses without a server player, change nothing. Every branch still
        // returns SUCCESS, so outcomes reach the player only through overlay messages.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack tool = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        SecurityInstallations store = SecurityInstallations.get(level.getServer());
        // Read once, so the hub, unlink and link branches all test the same value.
        boolean sneaking = player.isShiftKeyDown();

        // Sneak right click a hub: (re)select it for wiring.
        if (sneaking && level.getBlockEntity(pos) instanceof SecurityHubBlockEntity hub) {
            Installation installation = hub.installation(level.getServer());
            // A hub without an installation only reports that it is inert and leaves the tool's
            // current selection untouched.
            if (installation == null) {
                VersionCompat.overlay(player, Component.translatable("hub.nerosecurity.inert"));
            } else {
                VersionCompat.overlay(player,
                        InstallationService.selectHub(player, tool, installation).message());
            }
            return InteractionResult.SUCCESS;
        }

        // Computed before the sneak branch because unlinking looks the position up in the store
        // rather than checking the block state. A registered position can therefore be unlinked
        // without passing isDevice.
        DevicePos device = InstallationService.devicePosOf(level, pos);

        // Sneak right click anything else: unlink any device registered here.
        if (sneaking) {
            // Unlinking does not depend on the tool's selection, so it works even with no hub
            // selected.
            Optional<Installation> linked = store.atDevice(device);
            if (linked.isPresent()) {
                ServiceResult unlinked = InstallationService.unlinkDevice(player, linked.get(), device);
                VersionCompat.overlay(player, unlinked.message());
                if (unlinked.ok()) {
                    SecuritySounds.LINK.play(level, pos);
                }
            } else {
                VersionCompat.overlay(player, Component.translatable("tool.nerosecurity.not_a_device"));
            }
            return InteractionResult.SUCCESS;
        }

        // Plain use: requires a selected hub, the target must be a device.
        if (!InstallationService.isDevice(level.getBlockState(pos))) {
            VersionCompat.overlay(player, Component.translatable("tool.nerosecurity.not_a_device"));
            return InteractionResult.SUCCESS;
        }
        SelectedHub selected = NeroSecurityDataComponents.selectedHub(tool);
        if (selected == null) {
            VersionCompat.overlay(player, Component.translatable("tool.nerosecurity.no_hub"));
            return InteractionResult.SUCCESS;
        }
        // The selection is only a cache and is resolved again on every use. If the installation
        // has gone, the stale selection is removed, so the next click reports no_hub rather than
        // hub_gone again.
        Optional<Installation> installation = store.byId(selected.installationId());
        if (installation.isEmpty()) {
            NeroSecurityDataComponents.clearSelectedHub(tool);
            VersionCompat.overlay(player, Component.translatable("tool.nerosecurity.hub_gone"));
            return InteractionResult.SUCCESS;
        }
        ServiceResult result = InstallationService.linkDevice(player, installation.get(), level, pos);
        VersionCompat.overlay(player, result.message());
        // As in the unlink branch, the sound plays only when the service reports success.
        if (result.ok()) {
            SecuritySounds.LINK.play(level, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
