package za.co.weldedor.nerosecurity.installation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.protection.ClaimChecks;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.access.MemberEditRule;
import za.co.weldedor.nerosecurity.audit.SecurityAuditLog;
import za.co.weldedor.nerosecurity.block.DeviceIds;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.field.FieldPassability;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;
import za.co.weldedor.nerosecurity.item.SelectedHub;
import za.co.weldedor.nerosecurity.lockdown.LockdownHooks;
import za.co.weldedor.nerosecurity.lockdown.LockdownRules;
import za.co.weldedor.nerosecurity.notice.InstallationAreas;
import za.co.weldedor.nerosecurity.progression.SecurityMilestones;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;

/**
 * Mutations of installations, shared by the Security Hub block, the Wireless
 * Access Device and the commands. Every action re-checks access here, not in
 * the UI, publishes the matching {@link SecurityEvent} where there is one, and
 * reports back a single translatable line.
 */
public final class InstallationService {
	private InstallationService() {}

    /**
     * The installation is null whenever the result is a failure.
     */
    public record CreateOutcome(ServiceResult result, @Nullable Installation installation) {
    }

    /**
     * Create an installation whose hub block already exists at {@code pos}.
     * Used by the placement hook.
     */
    public static CreateOutcome createForHub(ServerPlayer placer, ServerLevel level, BlockPos pos) {
        // A hub on claimed ground the placer may not interact with is refused.
        if (claimedAgainst(placer, level, pos)) {
            return new CreateOutcome(ServiceResult.failure(Component.translatable("tool.nerosecurity.claimed")), null);
        }
        MinecraftServer server = level.getServer();
        int max = NeroSecurityConfig.maxInstallationsPerPlayer();
        SecurityInstallations.CreateResult result =
                SecurityInstallations.get(server).create(placer.getUUID(), "", DevicePos.of(level, pos), now(), max);
        switch (result.status()) {
            case OK -> {
                Installation created = result.installation();
                // The server config's automation default, applied to the new installation.
                AccessLevel chestDefault = NeroSecurityConfig.chestAutomationDefault();
                // A null default leaves whatever automation level the store gave the new
                // installation.
                if (chestDefault != null) {
                    SecurityInstallations.get(server).setAutomationLevel(created.id(), chestDefault);
                }
                // The new hub changes the installation's areas, so any cached ones are dropped.
                InstallationAreas.invalidate(created.id());
                publish(SecurityEventType.INSTALLATION_CREATED, created.id(), created.hubPos(), placer.getUUID());
                return new CreateOutcome(
                        ServiceResult.success(Component.translatable("hub.nerosecurity.created", created.name())),
                        created);
            }
            case LIMIT_REACHED -> {
                return new CreateOutcome(
                        ServiceResult.failure(Component.translatable("hub.nerosecurity.limit", max)), null);
            }
            case POSITION_TAKEN -> {
                return new CreateOutcome(
                        ServiceResult.failure(Component.translatable("hub.nerosecurity.position_taken")), null);
            }
        }
        // A switch statement over an enum is not checked for exhaustiveness, so the method needs a
        // terminating throw. It is reached only if the store returns a status that none of the
        // cases handle.
        throw new IllegalStateException("Unhandled status " + result.status());
    }

    /**
     * Dissolve an installation when a player breaks its hub; needs the
     * DISSOLVE access.
     */
    public static ServiceResult dissolveByBreak(ServerPlayer actor, Installation installation) {
        AccessDecision decision = resolve(actor, installation, AccessAction.DISSOLVE);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // Read before the dissolve so the event still has the hub position.
        DevicePos hub = installation.hubPos();
        if (!store(actor).dissolve(installation.id())) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.hub_gone"));
        }
        afterDissolve(actor.level().getServer(), installation.id());
        publish(SecurityEventType.INSTALLATION_DISSOLVED, installation.id(), hub, actor.getUUID());
        return ServiceResult.success(Component.translatable("hub.nerosecurity.dissolved"));
    }

    /**
     * Orphan an installation whose hub block was lost without a player
     * breaking it. An orphaned installation can be dissolved by an admin.
     */
    public static void orphanByLoss(MinecraftServer server, Installation installation) {
        // Captured first so the orphan event carries the hub position.
        DevicePos hub = installation.hubPos();
        if (SecurityInstallations.get(server).orphan(installation.id())) {
            InstallationAreas.invalidate(installation.id());
            publish(SecurityEventType.INSTALLATION_ORPHANED, installation.id(), hub, null);
        }
    }

    /**
     * Unlink a device that has left the world without a player, skipping the
     * access check. False when the link was already gone.
     */
    public static boolean unlinkByLoss(
            net.minecraft.server.MinecraftServer server, Installation installation, DevicePos devicePos) {
        // Null arguments are treated as "nothing unlinked" instead of throwing.
        if (server == null || installation == null || devicePos == null) {
            return false;
        }
        if (!SecurityInstallations.get(server).unlink(installation.id(), devicePos)) {
            return false;
        }
        InstallationAreas.invalidate(installation.id());
        publish(SecurityEventType.DEVICE_UNLINKED, installation.id(), devicePos, null);
        return true;
    }

    /**
     * Add, change, or remove a member. Refuses the actor themselves, owners,
     * and edits the actor's own level does not allow.
     */
    public static ServiceResult setMember(
            ServerPlayer actor, Installation installation, UUID target, AccessLevel newLevel) {
        AccessDecision decision = resolve(actor, installation, AccessAction.EDIT_MEMBERS);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // Access is resolved first, so a denied actor sees the access message, not "unknown
        // player".
        if (target == null || newLevel == null) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.member.unknown_player"));
        }
        if (target.equals(actor.getUUID())) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.member.self"));
        }
        // The store also answers IS_OWNER below, which covers an owner change between this
        // snapshot and the write.
        if (installation.owners().contains(target)) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.member.is_owner"));
        }
        AccessLevel current = installation.memberLevel(target);
        // Uses the actor's effective level from the decision, not a level read from the member
        // table.
        if (!canEdit(decision.effective(), current, newLevel)) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.member.rank_too_high"));
        }
        int max = NeroSecurityConfig.maxMembersPerInstallation();
        SecurityInstallations.MemberResult result = store(actor).setMember(installation.id(), target, newLevel, max);
        // A membership change can change field passability.
        FieldPassability.bump();
        MinecraftServer server = actor.level().getServer();
        String name = PlayerNames.display(server, target);
        // Only ADDED, CHANGED and REMOVED publish events. The events carry the actor but not the
        // target, and no position.
        return switch (result) {
            case ADDED -> {
                publish(SecurityEventType.MEMBER_ADDED, installation.id(), null, actor.getUUID());
                yield ServiceResult.success(
                        Component.translatable("hub.nerosecurity.member.added", name, newLevel.displayName()));
            }
            case CHANGED -> {
                publish(SecurityEventType.LEVEL_CHANGED, installation.id(), null, actor.getUUID());
                yield ServiceResult.success(
                        Component.translatable("hub.nerosecurity.member.changed", name, newLevel.displayName()));
            }
            case REMOVED -> {
                publish(SecurityEventType.MEMBER_REMOVED, installation.id(), null, actor.getUUID());
                yield ServiceResult.success(Component.translatable("hub.nerosecurity.member.removed", name));
            }
            case UNCHANGED -> ServiceResult.success(Component.translatable("hub.nerosecurity.member.unchanged", name));
            case LIMIT_REACHED ->
                ServiceResult.failure(Component.translatable("hub.nerosecurity.member.limit", max));
            case IS_OWNER -> ServiceResult.failure(Component.translatable("hub.nerosecurity.member.is_owner"));
            case NOT_A_MEMBER_LEVEL ->
                ServiceResult.failure(Component.translatable("hub.nerosecurity.member.rank_too_high"));
            case NO_INSTALLATION ->
                ServiceResult.failure(Component.translatable("tool.nerosecurity.hub_gone"));
        };
    }

    /**
     * Whether {@code target} already has an explicit row in the installation's
     * member table, the table {@link #setMember} writes.
     */
    public static boolean isExistingMemberRow(Installation installation, UUID target) {
        // Null installation or target yields false rather than throwing.
        return installation != null && target != null && installation.members().containsKey(target);
    }

    /** The member editability rule, delegated to {@link MemberEditRule}. */
    public static boolean canEdit(AccessLevel actor, AccessLevel targetCurrent, AccessLevel targetNew) {
        return MemberEditRule.canEdit(actor, targetCurrent, targetNew);
    }

    /** Rename the installation. */
    public static ServiceResult rename(ServerPlayer actor, Installation installation, String name) {
        AccessDecision decision = resolve(actor, installation, AccessAction.RENAME);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // A rename publishes no event.
        if (!store(actor).rename(installation.id(), name)) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.hub_gone"));
        }
        return ServiceResult.success(Component.translatable("hub.nerosecurity.renamed"));
    }

    /**
     * Turn officer notifications on or off. An event is published only when
     * the setting actually changed.
     */
    public static ServiceResult setNotifyOfficers(ServerPlayer actor, Installation installation, boolean on) {
        AccessDecision decision = resolve(actor, installation, AccessAction.SET_NOTIFY_OFFICERS);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // Compared against the caller's snapshot before the write, which overwrites the stored
        // value.
        boolean changed = installation.notifyOfficers() != on;
        if (!store(actor).setNotifyOfficers(installation.id(), on)) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.hub_gone"));
        }
        if (changed) {
            publish(SecurityEventType.NOTIFY_OFFICERS_CHANGED, installation.id(), null, actor.getUUID());
        }
        return ServiceResult.success(Component.translatable(on
                ? "command.nerosecurity.notify_officers.on"
                : "command.nerosecurity.notify_officers.off"));
    }

    /**
     * Select an installation on the Wireless Access Device — writes the tool's
     * selected-hub component.
     */
    public static ServiceResult selectHub(ServerPlayer actor, ItemStack tool, Installation installation) {
        // Selecting a hub needs LINK_DEVICE access, checked against the claim at the hub.
        AccessDecision decision = resolve(actor, installation, AccessAction.LINK_DEVICE);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // The tool stores the id together with the name as it is at selection time.
        NeroSecurityDataComponents.setSelectedHub(tool, new SelectedHub(installation.id(), installation.name()));
        return ServiceResult.success(Component.translatable("tool.nerosecurity.selected", installation.name()));
    }

    /** Whether a block is a Security Device and may be linked. */
    public static boolean isDevice(BlockState state) {
        // Both the class and the DEVICES tag must match; a SecurityDevice block outside the tag
        // cannot be linked.
        return state.getBlock() instanceof SecurityDevice && state.is(SecurityDevice.DEVICES);
    }

    /**
     * The position a maintenance click links for {@code clicked}: the
     * controller position a device reports for it, or the clicked block itself
     * when there is none.
     */
    public static DevicePos devicePosOf(ServerLevel level, BlockPos clicked) {
        BlockState state = level.getBlockState(clicked);
        if (state.getBlock() instanceof SecurityDevice device) {
            BlockPos controller = device.devicePos(level, clicked, state);
            // A device that reports no controller links at the clicked block itself.
            return DevicePos.of(level, controller == null ? clicked : controller);
        }
        return DevicePos.of(level, clicked);
    }

    /**
     * Link a Security Device into the installation: checks access, claims, the
     * Manhattan distance limit, the device ceiling, "already linked somewhere"
     * and "hub can't also be a device", then tells the device it was linked.
     */
    public static ServiceResult linkDevice(ServerPlayer actor, Installation installation, ServerLevel level, BlockPos clicked) {
        // Resolve the clicked block to its device's canonical position first;
        // everything stored keys on that position.
        DevicePos device = devicePosOf(level, clicked);
        BlockPos pos = device.pos();

        // The shared access rule, scoped to this device.
        AccessDecision decision = AccessResolver.DEFAULT.resolve(
                new AccessQuery(
                        level.getServer(), actor.getUUID(), installation, AccessAction.LINK_DEVICE, device),
                AccessAction.LINK_DEVICE.defaultMinimum);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // A device on claimed ground the actor may not interact with is refused.
        if (claimedAgainst(actor, level, pos)) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.claimed"));
        }
        // The state is read at the canonical position, which may differ from the clicked block
        // when a device reports a controller.
        BlockState state = level.getBlockState(pos);
        if (!isDevice(state)) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.not_a_device"));
        }
        DevicePos hub = installation.hubPos();
        if (hub == null) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.hub_gone"));
        }
        int maxDistance = NeroSecurityConfig.maxDeviceDistance();
        // For example, a hub at (0, 64, 0) and a device at (10, 60, 5) are 10 + 4 + 5 = 19 apart,
        // and 19 is compared with the limit.
        if (!device.withinManhattan(hub, maxDistance)) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.too_far", maxDistance));
        }

        // Taken before the link, so the "first device" test sees the count from before this link.
        int before = installation.deviceCount();
        int maxDevices = NeroSecurityConfig.maxDevicesPerInstallation();
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        SecurityInstallations.LinkResult result = store(actor).link(installation.id(), device, blockId, maxDevices);
        switch (result) {
            case OK -> {
                InstallationAreas.invalidate(installation.id());
                publish(SecurityEventType.DEVICE_LINKED, installation.id(), device, actor.getUUID());
                // Always true after isDevice; the pattern only binds the device for the callback.
                if (state.getBlock() instanceof SecurityDevice securityDevice) {
                    securityDevice.onLinked(level, pos, installation.id());
                }
                if (before == 0) {
                    // First device advances every owner's "Installation online" milestone.
                    MinecraftServer server = level.getServer();
                    for (UUID owner : installation.owners()) {
                        // The tombstone owner is a placeholder, not a player, so it earns no
                        // milestone.
                        if (!Installation.TOMBSTONE_OWNER.equals(owner)) {
                            SecurityMilestones.record(server, owner, SecurityMilestones.Milestone.INSTALLATION_ONLINE);
                        }
                    }
                }
                // Re-read the installation after the link and credit every owner
                // with the fortress milestone when it now qualifies.
                store(actor).atDevice(device).ifPresent(linked -> {
                    if (SecurityMilestones.isFortress(linked.hubPos() != null, linked.devices().values())) {
                        MinecraftServer linkedServer = level.getServer();
                        for (UUID linkedOwner : linked.owners()) {
                            if (!Installation.TOMBSTONE_OWNER.equals(linkedOwner)) {
                                SecurityMilestones.record(
                                        linkedServer, linkedOwner, SecurityMilestones.Milestone.FORTRESS);
                            }
                        }
                    }
                });
                return ServiceResult.success(Component.translatable("tool.nerosecurity.linked", installation.name()));
            }
            case ALREADY_LINKED_HERE -> {
                return ServiceResult.failure(Component.translatable("tool.nerosecurity.already_linked"));
            }
            case LINKED_ELSEWHERE -> {
                return ServiceResult.failure(Component.translatable("tool.nerosecurity.linked_elsewhere"));
            }
            case IS_HUB -> {
                return ServiceResult.failure(Component.translatable("tool.nerosecurity.not_a_device"));
            }
            case LIMIT_REACHED -> {
                return ServiceResult.failure(
                        Component.translatable("tool.nerosecurity.device_limit", maxDevices));
            }
            case NO_INSTALLATION -> {
                return ServiceResult.failure(Component.translatable("tool.nerosecurity.hub_gone"));
            }
        }
        throw new IllegalStateException("Unhandled status " + result);
    }

    /**
     * Whether a claim refuses the action: the ground is protected and the
     * actor may not interact there. Kept pure so it can be tested on its own.
     */
    public static boolean claimRefuses(boolean protectedGround, boolean mayInteract) {
        return protectedGround && !mayInteract;
    }

    private static boolean claimedAgainst(ServerPlayer actor, ServerLevel level, BlockPos pos) {
        if (!ClaimChecks.isProtected(level, pos)) {
            return false;
        }
        // With protected ground fixed to true this reduces to !mayInteract, but it keeps the
        // tested rule as the single source.
        return claimRefuses(true, ClaimChecks.mayInteract(actor, level, pos));
    }

    /** Unlink a Security Device from the installation. */
    public static ServiceResult unlinkDevice(ServerPlayer actor, Installation installation, DevicePos device) {
        // Same device-scoped LINK_DEVICE access rule as linking.
        AccessDecision decision = AccessResolver.DEFAULT.resolve(
                new AccessQuery(
                        actor.level().getServer(),
                        actor.getUUID(),
                        installation,
                        AccessAction.LINK_DEVICE,
                        device),
                AccessAction.LINK_DEVICE.defaultMinimum);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // A false result from the store means the position was not linked to this installation.
        if (!store(actor).unlink(installation.id(), device)) {
            return ServiceResult.failure(Component.translatable("tool.nerosecurity.not_a_device"));
        }
        InstallationAreas.invalidate(installation.id());
        publish(SecurityEventType.DEVICE_UNLINKED, installation.id(), device, actor.getUUID());
        // Notify the device block only when it is in the actor's own level.
        if ((Object) actor.level() instanceof ServerLevel level
                && level.dimension().identifier().equals(device.dimension())
                && level.getBlockState(device.pos()).getBlock() instanceof SecurityDevice securityDevice) {
            securityDevice.onUnlinked(level, device.pos(), installation.id());
        }
        return ServiceResult.success(Component.translatable("tool.nerosecurity.unlinked", installation.name()));
    }

    // ------------------------------------------------------------------------
    // Lockdown
    // ------------------------------------------------------------------------

    /**
     * Enter lockdown manually. Refused while lockdowns are disabled; an
     * alarm-entered lockdown is {@code confirmed} rather than replaced.
     */
    public static ServiceResult enterLockdown(ServerPlayer actor, Installation installation) {
        AccessDecision decision = resolve(actor, installation, AccessAction.LOCKDOWN_TOGGLE);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        if (!NeroSecurityConfig.isLockdownEnabled()) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.lockdown.disabled"));
        }
        Lockdown current = installation.lockdown();
        boolean byOwner = installation.isOwner(actor.getUUID());
        // This is tested before the active check, so an alarm lockdown takes the confirm path and
        // never reaches the "already" refusal.
        if (current.isAlarm()) {
            // Confirmation only rewrites the lockdown state; the field bump and lockdown hooks are
            // not fired again here.
            store(actor).setLockdown(installation.id(), current.confirmed(byOwner));
            publish(SecurityEventType.LOCKDOWN_CONFIRMED, installation.id(), null, actor.getUUID());
            return ServiceResult.success(Component.translatable("hub.nerosecurity.lockdown.confirmed"));
        }
        if (current.active()) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.lockdown.already"));
        }
        store(actor).setLockdown(installation.id(), Lockdown.manual(now(), byOwner));
        publish(SecurityEventType.LOCKDOWN_ENTERED, installation.id(), null, actor.getUUID());
        applyLockdownEntered(actor.level().getServer(), installation);
        return ServiceResult.success(Component.translatable("hub.nerosecurity.lockdown.entered"));
    }

    /**
     * Exit lockdown. Ending an alarm lockdown stamps its end time, which the
     * alarm cooldown counts from, and an exit that counts as a drill records
     * the drill milestone.
     */
    public static ServiceResult exitLockdown(ServerPlayer actor, Installation installation) {
        AccessDecision decision = resolve(actor, installation, AccessAction.LOCKDOWN_TOGGLE);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        if (!NeroSecurityConfig.isLockdownEnabled()) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.lockdown.disabled"));
        }
        Lockdown previous = installation.lockdown();
        if (!previous.active()) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.lockdown.already"));
        }
        long now = now();
        SecurityInstallations store = store(actor);
        // Only an alarm lockdown stamps the end time. Exiting a manual lockdown leaves the alarm
        // cooldown where it was.
        store.setLockdown(installation.id(), Lockdown.NONE);
        if (previous.isAlarm()) {
            store.setLastAlarmLockdownEndedAt(installation.id(), now);
        }
        publish(SecurityEventType.LOCKDOWN_EXITED, installation.id(), null, actor.getUUID());
        applyLockdownExited(actor.level().getServer(), installation);
        // Uses the lockdown read before it was cleared, since the store now holds NONE.
        if (LockdownRules.countsForDrill(previous, installation.isOwner(actor.getUUID()))) {
            SecurityMilestones.record(actor, SecurityMilestones.Milestone.LOCKDOWN_DRILL);
        }
        return ServiceResult.success(Component.translatable("hub.nerosecurity.lockdown.exited"));
    }

    /**
     * Per installation, the alarm-lockdown end time whose cooldown suppression
     * has already been reported, so the suppression is published once per
     * cooldown. Process-local; lost on restart.
     */
    private static final Map<UUID, Long> SUPPRESSION_REPORTED = new ConcurrentHashMap<>();

    /**
     * Enter lockdown from a linked alarm, as decided by
     * {@link LockdownRules#alarmEntry}. Returns true when the lockdown was
     * freshly entered. While the alarm cooldown holds it back,
     * {@code ALARM_LOCKDOWN_SUPPRESSED} is published once per cooldown.
     */
    public static boolean enterLockdownByAlarm(
            MinecraftServer server,
            Installation installation,
            DevicePos alarmPos,
            SecuritySeverity severity,
            long now) {
        // Null arguments mean no lockdown is entered.
        if (server == null || installation == null || alarmPos == null) {
            return false;
        }
        SecurityInstallations store = SecurityInstallations.get(server);
        Installation current = store.byId(installation.id()).orElse(null);
        // Only an alarm still linked at that position may trigger a lockdown.
        if (current == null || !DeviceIds.ALARM.equals(current.devices().get(alarmPos))) {
            return false;
        }
        // Multiplying by a long literal keeps the product in long arithmetic, so a large seconds
        // value cannot overflow int. For example, 300 s gives 300000 ms.
        long cooldownMs = NeroSecurityConfig.alarmLockdownCooldownSeconds() * 1000L;
        LockdownRules.Verdict verdict = LockdownRules.alarmEntry(
                current.lockdown(),
                current.lastAlarmLockdownEndedAt(),
                now,
                severity,
                NeroSecurityConfig.alarmLockdownMinSeverity(),
                NeroSecurityConfig.isLockdownEnabled(),
                NeroSecurityConfig.isAlarmLockdownEnabled(),
                cooldownMs);
        switch (verdict) {
            case ENTER -> {
                // For example, now = 1000000 with a 60 s auto-release gives autoReleaseAt =
                // 1060000.
                long autoReleaseAt = now + NeroSecurityConfig.alarmLockdownAutoReleaseSeconds() * 1000L;
                store.setLockdown(current.id(), Lockdown.alarm(now, autoReleaseAt));
                SecurityEventBus.publish(
                        SecurityEvent.of(SecurityEventType.LOCKDOWN_ENTERED, current.id(), alarmPos, null, now));
                applyLockdownEntered(server, current);
                return true;
            }
            case COOLDOWN -> {
                // Report once per cooldown: only a new end time reports again.
                Long reported = SUPPRESSION_REPORTED.put(current.id(), current.lastAlarmLockdownEndedAt());
                if (reported == null || reported != current.lastAlarmLockdownEndedAt()) {
                    SecurityEventBus.publish(SecurityEvent.of(
                            SecurityEventType.ALARM_LOCKDOWN_SUPPRESSED, current.id(), alarmPos, null, now));
                }
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Release a lockdown that {@link LockdownRules#dueForAutoRelease} says is
     * due, and stamp the end time the alarm cooldown counts from. No drill
     * credit is granted here.
     */
    public static void autoRelease(MinecraftServer server, Installation installation, long now) {
        // While lockdowns are disabled, nothing is released.
        if (server == null || installation == null || !NeroSecurityConfig.isLockdownEnabled()) {
            return;
        }
        SecurityInstallations store = SecurityInstallations.get(server);
        Installation current = store.byId(installation.id()).orElse(null);
        // Due-ness is judged on the freshly read state, not on the caller's snapshot.
        if (current == null || !LockdownRules.dueForAutoRelease(current.lockdown(), now)) {
            return;
        }
        // Unlike exitLockdown, this always stamps the end time, whatever kind of lockdown
        // dueForAutoRelease released.
        store.setLockdown(current.id(), Lockdown.NONE);
        store.setLastAlarmLockdownEndedAt(current.id(), now);
        SecurityEventBus.publish(
                SecurityEvent.of(SecurityEventType.LOCKDOWN_AUTO_RELEASED, current.id(), null, null, now));
        applyLockdownExited(server, current);
    }

    /**
     * The side effects of entering lockdown: bump the field-passability state
     * and fire the lockdown hooks.
     */
    private static void applyLockdownEntered(MinecraftServer server, Installation installation) {
        FieldPassability.bump();
        LockdownHooks.fire(server, installation, true);
    }

    /** The side effects of a lockdown ending — see {@code applyLockdownEntered}. */
    private static void applyLockdownExited(MinecraftServer server, Installation installation) {
        FieldPassability.bump();
        LockdownHooks.fire(server, installation, false);
    }

    /**
     * Enter a manual lockdown over the remote path. Returns the new state on a
     * real transition, null when the installation is gone or already in
     * lockdown. Fires the same side effects as {@link #enterLockdown} when a
     * server is given.
     */
    @Nullable
    public static Lockdown enterLockdownRemote(
            @Nullable MinecraftServer server, SecurityInstallations store, UUID actor, Installation installation, long now) {
        // No access decision is resolved here; only the stored lockdown state gates the
        // transition.
        Installation current = store.byId(installation.id()).orElse(null);
        if (current == null || current.lockdown().active()) {
            return null;
        }
        Lockdown next = Lockdown.manual(now, true);
        store.setLockdown(current.id(), next);
        SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.LOCKDOWN_ENTERED, current.id(), null, actor, now));
        if (server != null) {
            applyLockdownEntered(server, current);
        }
        return next;
    }

    /** Confirm an alarm lockdown over the remote path. Null when nothing confirms. */
    @Nullable
    public static Lockdown confirmLockdownRemote(
            @Nullable MinecraftServer server, SecurityInstallations store, UUID actor, Installation installation, long now) {
        Installation current = store.byId(installation.id()).orElse(null);
        if (current == null || !current.lockdown().isAlarm()) {
            return null;
        }
        // Remote confirmation fires no hooks and no field bump, as on the player path.
        Lockdown next = current.lockdown().confirmed(true);
        store.setLockdown(current.id(), next);
        SecurityEventBus.publish(
                SecurityEvent.of(SecurityEventType.LOCKDOWN_CONFIRMED, current.id(), null, actor, now));
        return next;
    }

    /**
     * Exit a lockdown over the remote path. Fires the same side effects as
     * {@link #exitLockdown} when a server is given, but grants no drill
     * credit. Null when there was no lockdown.
     */
    @Nullable
    public static Lockdown exitLockdownRemote(
            @Nullable MinecraftServer server, SecurityInstallations store, UUID actor, Installation installation, long now) {
        Installation current = store.byId(installation.id()).orElse(null);
        if (current == null || !current.lockdown().active()) {
            return null;
        }
        boolean wasAlarm = current.lockdown().isAlarm();
        store.setLockdown(current.id(), Lockdown.NONE);
        if (wasAlarm) {
            store.setLastAlarmLockdownEndedAt(current.id(), now);
        }
        SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.LOCKDOWN_EXITED, current.id(), null, actor, now));
        if (server != null) {
            applyLockdownExited(server, current);
        }
        // A non-null result signals that a real exit happened; null means nothing changed.
        return Lockdown.NONE;
    }

    /**
     * Emergency-unlock an installation from a command source — ends its
     * lockdown immediately, subject to the ADMIN_UNLOCK access rule. An alarm
     * lockdown's end time is stamped as on any other exit.
     */
    public static ServiceResult adminUnlock(CommandSourceStack source, Installation installation) {
        AccessDecision decision = AccessResolver.DEFAULT.resolve(source, installation, AccessAction.ADMIN_UNLOCK);
        if (!decision.allowed()) {
            return ServiceResult.failure(decision.message());
        }
        // Nothing to release, so nothing is published either.
        if (!installation.lockdown().active()) {
            return ServiceResult.failure(Component.translatable("hub.nerosecurity.lockdown.already"));
        }
        // Read before the state is cleared, because the cleared state is NONE.
        boolean wasAlarm = installation.lockdown().isAlarm();
        SecurityInstallations store = SecurityInstallations.get(source.getServer());
        store.setLockdown(installation.id(), Lockdown.NONE);
        if (wasAlarm) {
            store.setLastAlarmLockdownEndedAt(installation.id(), now());
        }
        ServerPlayer player = source.getPlayer();
        publish(SecurityEventType.ADMIN_UNLOCK, installation.id(), null,
                player == null ? null : player.getUUID());
        // Same side effects as any other lockdown exit.
        applyLockdownExited(source.getServer(), installation);
        return ServiceResult.success(Component.translatable(
                "command.nerosecurity.admin.unlocked", InstallationNames.shortId(installation.id())));
    }

    /**
     * Dissolve an orphaned installation from a command source. Needs an
     * allowed admin decision and refuses an installation that is not orphaned.
     */
    public static ServiceResult adminDissolve(CommandSourceStack source, Installation installation) {
        AccessDecision decision = AccessResolver.DEFAULT.resolve(source, installation, AccessAction.ADMIN_UNLOCK);
        // An allowed decision that is not an admin one is refused as well.
        if (!decision.allowed() || !decision.admin()) {
            return ServiceResult.failure(decision.message());
        }
        if (!installation.isOrphaned()) {
            return ServiceResult.failure(Component.translatable("command.nerosecurity.admin.not_orphaned"));
        }
        // The hub is captured before dissolve so the event can still carry it once the store entry
        // is gone.
        DevicePos hub = installation.hubPos();
        if (!SecurityInstallations.get(source.getServer()).dissolve(installation.id())) {
            return ServiceResult.failure(Component.translatable("command.nerosecurity.not_found"));
        }
        afterDissolve(source.getServer(), installation.id());
        ServerPlayer player = source.getPlayer();
        publish(SecurityEventType.INSTALLATION_DISSOLVED, installation.id(), hub,
                player == null ? null : player.getUUID());
        return ServiceResult.success(Component.translatable(
                "command.nerosecurity.admin.dissolved", InstallationNames.shortId(installation.id())));
    }

    /**
     * Clears the process-local state of a dissolved installation: its cached
     * areas, its suppression memory and its audit log.
     */
    private static void afterDissolve(MinecraftServer server, UUID installationId) {
        // Cached areas and suppression memory are cleared even without a server. Only the audit
        // log needs one.
        InstallationAreas.invalidate(installationId);
        SUPPRESSION_REPORTED.remove(installationId);
        if (server == null) {
            return;
        }
        try {
            // Only the exception class is logged, and the dissolve still counts as done.
            SecurityAuditLog.get(server).drop(installationId);
        } catch (RuntimeException | LinkageError e) {
            // A failure here must not undo a dissolve that already happened.
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] dropping a dissolved installation's audit log failed ({}).",
                    e.getClass().getName());
        }
    }

    private static AccessDecision resolve(
            ServerPlayer actor, Installation installation, AccessAction action) {
        return AccessResolver.DEFAULT.resolve(
                actor, installation, action, claimPosition(action, installation));
    }

    /**
     * The position whose claim is checked for an action: the hub for DISSOLVE
     * and LINK_DEVICE, none for every other action.
     */
    @Nullable
    static DevicePos claimPosition(AccessAction action, Installation installation) {
        // Only DISSOLVE and LINK_DEVICE are checked against the claim at the hub.
        if (action != AccessAction.DISSOLVE && action != AccessAction.LINK_DEVICE) {
            return null;
        }
        return installation.hubPos();
    }

    private static SecurityInstallations store(ServerPlayer actor) {
        return SecurityInstallations.get(actor.level().getServer());
    }

    private static void publish(
            SecurityEventType type, UUID installationId, @Nullable DevicePos pos, @Nullable UUID actor) {
        SecurityEventBus.publish(SecurityEvent.of(type, installationId, pos, actor, now()));
    }

    private static long now() {
        // Wall-clock milliseconds. Lockdown times and cooldowns compare against this clock, and
        // the alarm and auto-release paths take their now from the caller in the same unit.
        return System.currentTimeMillis();
    }
}
