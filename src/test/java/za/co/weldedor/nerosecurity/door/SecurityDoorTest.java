/*
 * Drives security and blast doors the way players do, through script commands and menu payloads
 * sent as a player. Setup links Alice's door to her hub and subscribes to that installation's
 * events, so tests can count what was published. Helpers add players at a given access level, read
 * block-state flags, and find the last DoorSnapshot the server sent. The tests cover access
 * checks, auto-close timing, multi-cell placement and breaking, settings validation, power draw,
 * redstone, residents, lockdown, modules and blast resistance. Several tests change config through
 * ConfigFile.
 */
package za.co.weldedor.nerosecurity.door;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;


import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.config.ConfigFile;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;
import za.co.weldedor.nerosecurity.block.door.AbstractSecurityDoorBlock;
import za.co.weldedor.nerosecurity.block.door.DoorRules;
import za.co.weldedor.nerosecurity.block.door.RedstoneMode;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.KeycardSigner;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.keycard.KeycardData;
import za.co.weldedor.nerosecurity.keycard.KeycardPayload;
import za.co.weldedor.nerosecurity.menu.door.DoorPayloads.DoorConfigure;
import za.co.weldedor.nerosecurity.menu.door.DoorPayloads.DoorSnapshot;
import za.co.weldedor.nerosecurity.registry.DoorRegistrations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/** Security and blast doors as players place, use, configure, power and break them through the Fabric start. */
class SecurityDoorTest {
    private static final BlockPos DOOR = new BlockPos(3, 64, 0);
    /**
     * A security door fills two cells, so the upper half is checked with the lower one.
     */
    private static final BlockPos UPPER = DOOR.above();

    private final TestHost host = new TestHost();
    private final ServerLevel level = host.server.overworld();
    /**
     * Filled by the subscription made in setup; only events of this installation arrive.
     */
    private final List<SecurityEvent> events = new ArrayList<>();
    private ServerPlayer alice;
    private SecurityInstallations store;
    private Installation installation;
    private SecurityDoorBlockEntity door;

    /** Alice's hub at 0 64 0 and her security door at 3 64 0, linked, with her hands empty. */
    @BeforeEach
    void placeLinkedDoor() {
        alice = host.join("Alice");
        host.run("tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give linking_tool", "use 0 64 0 sneak", "use 3 64 0", "give security_hub 0");
        store = SecurityInstallations.get(host.server);
        installation = store.all().get(0);
        door = (SecurityDoorBlockEntity) level.getBlockEntity(DOOR);
        // The subscription is made after linking, so the link-time events are not counted.
        SecurityEventBus.subscribe(installation.id(), events::add);
    }

    /**
     * A null level leaves the player as a Public stranger with no membership.
     */
    private ServerPlayer join(String name, AccessLevel level) {
        ServerPlayer player = host.join(name);
        host.run("tp 2 64 2");
        if (level != null) {
            store.setMember(installation.id(), player.getUUID(), level, 64);
        }
        return player;
    }

    private boolean is(BlockPos pos, net.minecraft.world.level.block.state.properties.BooleanProperty property) {
        return level.getBlockState(pos).getValue(property);
    }

    private long count(SecurityEventType type) {
        return events.stream().filter(event -> event.type() == type).count();
    }

    /**
     * Reads the installation from the store again by id, so changes made through the store are
     * seen; it throws if the installation is gone.
     */
    private Installation current() {
        return store.byId(installation.id()).orElseThrow();
    }

    /**
     * Scans every payload sent so far and keeps the last DoorSnapshot; it returns null if none was
     * sent.
     */
    private DoorSnapshot lastSnapshot() {
        DoorSnapshot last = null;
        for (var sent : host.host.sent()) {
            if (sent.payload() instanceof DoorSnapshot snapshot) {
                last = snapshot;
            }
        }
        return last;
    }

    @Test
    void theOwnerOpensALinkedDoorAStrangerIsDeniedAndTheDoorClosesItself() {
        // Twenty ticks let the opening finish, so both halves report OPEN.
        host.run("use 3 64 0", "tick 20");
        assertTrue(is(DOOR, AbstractSecurityDoorBlock.OPEN) && is(UPPER, AbstractSecurityDoorBlock.OPEN));
        assertEquals(1, count(SecurityEventType.DOOR_OPENED));

        join("Bob", null);
        assertTrue(host.run("use 3 64 0").contains("Bob overlay: Needs Member; you are Public."));
        assertEquals(1, count(SecurityEventType.DOOR_DENIED));
        // A second denial straight away publishes no new event.
        host.run("use 3 64 0");
        assertEquals(1, count(SecurityEventType.DOOR_DENIED), "denials are rate-limited per player");

        // Sixty more ticks pass the auto-close, so the door is both shut and no longer opening.
        host.run("tick 60");
        assertFalse(is(DOOR, AbstractSecurityDoorBlock.OPEN) || door.opening(), "auto-close after doorAutoCloseTicks");
        store.setMember(installation.id(), host.host.player("Bob").getUUID(), AccessLevel.MEMBER, 64);
        host.run("use 3 64 0");
        assertTrue(door.opening());
    }

    @Test
    void aDoorReopenedOnItsAutoCloseTickOpensAndClosesItselfAgain() {
        // Opening takes 5 ticks and auto-close follows 10 ticks later. The second use lands on the
        // auto-close tick, and 30 more ticks are well past another 5 + 10.
        ConfigFile.set("doorOpenTicks", 5, "doorAutoCloseTicks", 10);
        host.run("use 3 64 0", "tick 14", "use 3 64 0", "tick 1");
        assertTrue(is(DOOR, AbstractSecurityDoorBlock.OPEN));
        host.run("tick 30");
        assertFalse(door.opening() || is(DOOR, AbstractSecurityDoorBlock.ANIMATING));
    }

    @Test
    void aDoorNeedsEveryCellFreeAndBreakingAnyPartRemovesItAll() {
        // The alarm sits where the new door's upper half would go, so the placement fails and the
        // lower cell stays air.
        host.run("give alarm", "place 6 65 0", "give security_door", "place 6 64 0");
        assertTrue(level.getBlockState(new BlockPos(6, 64, 0)).isAir(), "the upper cell is taken");

        host.run("give blast_door", "place 9 64 0");
        BlockState controller = level.getBlockState(new BlockPos(9, 64, 0));
        AbstractSecurityDoorBlock blast = (AbstractSecurityDoorBlock) controller.getBlock();
        List<BlockPos> parts = blast.partPositions(new BlockPos(9, 64, 0), controller.getValue(AbstractSecurityDoorBlock.FACING));
        // A blast door fills four cells, and each one reports the first position as its
        // controller.
        assertEquals(4, parts.size());
        for (BlockPos part : parts) {
            BlockState state = level.getBlockState(part);
            assertTrue(state.is(blast));
            assertEquals(parts.get(0), blast.controllerPos(part, state));
        }
        SecurityDoorBlockEntity unlinked = (SecurityDoorBlockEntity) level.getBlockEntity(parts.get(0));
        join("Bob", null);
        // Sneak-use on an unlinked door gives Bob a message instead of settings.
        assertTrue(host.run("use 9 65 0 sneak").contains("Bob overlay: Not linked to a hub"));
        host.run("use 9 65 0");
        assertTrue(unlinked.opening(), "an unlinked door opens for anyone");
        // Breaking the last part of the blast door removes all four cells.
        host.run("break " + parts.get(3).getX() + " " + parts.get(3).getY() + " " + parts.get(3).getZ());
        assertTrue(parts.stream().allMatch(part -> level.getBlockState(part).isAir()));

        // A stranger breaking the linked door's upper half forces it: one event, then unlink.
        assertTrue(host.run("break 3 65 0").contains("break done"));
        assertTrue(level.getBlockState(DOOR).isAir());
        assertEquals(1, count(SecurityEventType.DOOR_FORCED));
        assertEquals(host.host.player("Bob").getUUID(), events.stream()
                .filter(e -> e.type() == SecurityEventType.DOOR_FORCED).findFirst().orElseThrow().actor());
        // After the forced break, the door's position has no installation.
        assertTrue(store.atDevice(DevicePos.of(level, DOOR)).isEmpty());
    }

    @Test
    void sneakUseOpensTheSettingsWhereKeycardOnlyShutsOutEvenTheOwner() {
        // Sneak-use opens the settings menu. The snapshot shows Alice at Owner level on a linked
        // door that is not yet keycard-only.
        assertTrue(host.run("use 3 64 0 sneak").contains("Alice opened Security Door"));
        DoorSnapshot snapshot = lastSnapshot();
        assertTrue(snapshot.linked() && !snapshot.keycardOnly());
        assertEquals(AccessLevel.OWNER, snapshot.viewerLevel());

        // Arguments in order: position, minimum level, keycard-only, redstone mode, residents
        // pass.
        host.send(alice, new DoorConfigure(DOOR, AccessLevel.MEMBER, true, RedstoneMode.IGNORE, false));
        assertTrue(door.settings().keycardOnly());
        assertTrue(lastSnapshot().keycardOnly() && lastSnapshot().ok());
        assertEquals(1, count(SecurityEventType.DEVICE_CONFIGURED));

        // With keycard-only on, even the owner is treated as Public without a card.
        assertTrue(host.run("use 3 64 0").contains("Alice overlay: Needs Member; you are Public."));
        ServerPlayer bob = join("Bob", null);
        // The card is issued through the store, then its payload is signed against the current
        // installation and put in Bob's main hand.
        long serial = store.issueCard(installation.id(), AccessLevel.MEMBER, false, null, 0L, 64).serial();
        KeycardPayload payload = new KeycardPayload(installation.id(), AccessLevel.MEMBER, serial, false, false, 0L);
        ItemStack card = new ItemStack(NeroSecurityItems.KEYCARD.get(), 1);
        NeroSecurityDataComponents.setKeycard(card, KeycardData.of(payload, KeycardSigner.sign(current(), payload), "Front"));
        bob.setItemInHand(InteractionHand.MAIN_HAND, card);
        host.run("use 3 64 0");
        assertTrue(door.opening());
    }

    @Test
    void settingsChangesAreCheckedAgainstTheViewerAndTheServer() {
        ServerPlayer bob = join("Bob", AccessLevel.OFFICER);
        assertTrue(host.run("use 3 64 0 sneak").contains("Bob opened Security Door"));
        // An Officer may not set the Owner level, so the whole change is refused: the level stays
        // at the default Member and the snapshot reports not ok.
        host.send(bob, new DoorConfigure(DOOR, AccessLevel.OWNER, false, RedstoneMode.IGNORE, false));
        assertEquals(AccessLevel.MEMBER, door.settings().minLevel(), "only an owner sets the Owner level");
        assertFalse(lastSnapshot().ok());

        ConfigFile.set("doorRedstoneAllowed", false);
        // With redstone opening disallowed, the level and residents flag still apply, but the
        // redstone mode falls back to IGNORE.
        host.send(bob, new DoorConfigure(DOOR, AccessLevel.OFFICER, false, RedstoneMode.OPEN_WHILE_POWERED, true));
        assertEquals(AccessLevel.OFFICER, door.settings().minLevel());
        assertTrue(door.residentsPass());
        assertEquals(RedstoneMode.IGNORE, door.redstoneMode(), "the server refuses redstone opening");

        host.send(bob, new DoorConfigure(new BlockPos(9, 9, 9), AccessLevel.MEMBER, false, RedstoneMode.IGNORE, false));
        assertEquals(AccessLevel.OFFICER, door.settings().minLevel(), "a payload for another position is dropped");

        // Officer is now the minimum, so Carol as a Member is refused the settings and no
        // container opens for her.
        join("Carol", AccessLevel.MEMBER);
        List<String> out = host.run("use 3 64 0 sneak");
        assertTrue(out.contains("Carol overlay: Needs Officer; you are Member."), out::toString);
        assertNull(host.host.player("Carol").containerTitle());
    }

    @Test
    void withPowerRequiredOnlyTheOwnerOpensAnUnchargedDoor() {
        // The door starts with no energy, so after a few ticks a single POWER_LOST event appears.
        ConfigFile.set("doorsRequirePower", true);
        join("Bob", AccessLevel.MEMBER);
        host.run("tick 3");
        assertEquals(1, count(SecurityEventType.POWER_LOST), "power loss is published once");

        assertTrue(host.run("use 3 64 0").contains("Bob overlay: Not enough power to open."));
        assertFalse(door.opening());
        host.run("as Alice", "use 3 64 0");
        assertTrue(door.opening(), "an owner opens without power");
        // Alice's second use shuts the door, and 20 ticks let it close before charging.
        host.run("use 3 64 0", "tick 20");

        // Energy goes into the upper half and is counted in the door's shared store of 20000.
        assertTrue(host.run("energy 3 65 0 1000").contains("energy accepted 1000, stored 1000/20000"));
        host.run("tick 10");
        // Ten ticks at 2 each take 1000 down to 980. Bob's opening then costs 200, which leaves
        // 780.
        assertEquals(980, door.getEnergy().getAmount(), "a linked, shut door draws 2 a tick");
        host.run("as Bob", "use 3 64 0");
        assertTrue(door.opening());
        assertEquals(780, door.getEnergy().getAmount(), "an opening costs 200");
    }

    @Test
    void openWhilePoweredFollowsTheSignalOnAnyPartButNotInLockdown() {
        door.applySettings(DeviceAccessSettings.DEFAULT, RedstoneMode.OPEN_WHILE_POWERED);
        // The signal is at 3 66 0, above the upper half, which shows that a signal at any part
        // counts.
        host.run("power 3 66 0 15", "tick 1");
        assertTrue(door.opening());
        host.run("tick 100");
        assertTrue(door.isFullyOpen(), "a redstone-held door does not auto-close");
        // Removing the signal stops the opening at once.
        host.run("power 3 66 0 0", "tick 1");
        assertFalse(door.opening());

        // In lockdown the same signal no longer opens the door.
        assertTrue(InstallationService.enterLockdown(alice, current()).ok());
        host.run("power 3 66 0 15", "tick 1");
        assertFalse(door.opening());
    }

    @Test
    void aResidentNextToTheDoorPassesOnlyWhenResidentsMayPass() {
        // The villager stands next to the door. It is only let through after the three-argument
        // applySettings turns residents pass on.
        host.run("spawn villager 2 64 0", "tick 5");
        assertFalse(door.opening(), "residents pass a linked door only when allowed");
        door.applySettings(DeviceAccessSettings.DEFAULT, RedstoneMode.IGNORE, true);
        host.run("tick 5");
        assertTrue(door.opening());
    }

    @Test
    void anUntaggedMobIsNoResident() {
        door.applySettings(DeviceAccessSettings.DEFAULT, RedstoneMode.IGNORE, true);
        // With residents allowed, a zombie still does not count as a resident.
        host.run("spawn zombie 2 64 0", "tick 5");
        assertFalse(door.opening());
    }

    @Test
    void lockdownSealsTheDoorAndClosesAllButTheOwnersOpening() {
        join("Bob", AccessLevel.MEMBER);
        host.run("use 3 64 0", "tick 20");
        assertTrue(door.isFullyOpen());

        // Entering lockdown seals both halves of the door.
        assertTrue(InstallationService.enterLockdown(alice, current()).ok());
        assertTrue(is(DOOR, AbstractSecurityDoorBlock.SEALED) && is(UPPER, AbstractSecurityDoorBlock.SEALED));
        host.run("tick 1");
        // One tick later, the open door that Bob opened is closing.
        assertFalse(door.opening(), "lockdown closes a member's opening");
        assertTrue(host.run("use 3 64 0").contains("Bob overlay: Locked down: only owners can get in."));

        // Alice's opening during lockdown completes and stays.
        host.run("as Alice", "use 3 64 0", "tick 25");
        assertTrue(door.isFullyOpen(), "the owner's opening stays");
        assertTrue(InstallationService.exitLockdown(alice, current()).ok());
        // Leaving lockdown clears the seal.
        assertFalse(is(UPPER, AbstractSecurityDoorBlock.SEALED));
    }

    @Test
    void anOpenSpeedModuleShiftClickedIntoTheDoorOpensItFasterAndDropsWhenForced() {
        // Menu slot 29 is the hotbar slot of the hand: after the two module slots and 27 inventory slots.
        host.run("use 3 64 0 sneak", "give open_speed_module", "slot 29 shift", "close", "use 3 64 0", "tick 13");
        assertTrue(door.isFullyOpen(), "20 ticks / 1.5");
        join("Bob", null);
        // Bob breaking the linked door forces it, and the installed module drops at the door's
        // position.
        assertTrue(host.run("break 3 64 0").contains("dropped 1 nerosecurity:open_speed_module at 3 64 0"));
    }

    @Test
    void hardnessModulesSlowMiningAndBlastResistanceStaysUnderTheCap() {
        // Each hardness module multiplies the divisor by 1.5, so two modules give 2.25. Five would
        // give about 7.59, but the divisor is capped at 3600 / 600 = 6. With resistance over the
        // cap the divisor stays 1.
        assertEquals(0.1f / 2.25f, DoorRules.destroyProgress(0.1f, 600f, 2, 3600), 1e-6);
        assertEquals(0.1f / 6f, DoorRules.destroyProgress(0.1f, 600f, 5, 3600), 1e-6, "capped at 3600 / 600");
        assertEquals(0.1f, DoorRules.destroyProgress(0.1f, 5000f, 3, 3600), 1e-6, "never faster, even over the cap");
        // Blast resistance grows by the same factor: 600 with one module gives 900. Five modules
        // reach the cap of 3600, and a base above the cap is cut down to 3600.
        assertEquals(900f, DoorRules.blastResistance(600f, 1, 3600));
        assertEquals(3600f, DoorRules.blastResistance(600f, 5, 3600));
        assertEquals(3600f, DoorRules.blastResistance(5000f, 0, 3600));

        assertEquals(1200f, DoorRegistrations.BLAST_DOOR.get().getExplosionResistance());
        ConfigFile.set("doorMaxBlastResistance", 1000.0);
        // Lowering the cap to 1000 cuts the blast door from 1200. The security door's 600 is below
        // the cap and stays as it was.
        assertEquals(1000f, DoorRegistrations.BLAST_DOOR.get().getExplosionResistance());
        assertEquals(600f, DoorRegistrations.SECURITY_DOOR.get().getExplosionResistance());
    }

    @Test
    void aHardenedDoorSurvivesABlastThatBreaksABareOne() {
        // With a hardness module in the door, a blast of 200 two blocks away leaves the door
        // standing.
        host.run("use 3 64 0 sneak", "give hardness_module", "slot 29 shift", "close", "explode 3 64 2 200");
        assertTrue(level.getBlockState(DOOR).getBlock() instanceof AbstractSecurityDoorBlock);
        // Emptying module slot 0 removes the hardening, so the same blast now destroys the door.
        door.modules().setStack(0, ItemStack.EMPTY);
        host.run("explode 3 64 2 200");
        assertTrue(level.getBlockState(DOOR).isAir());
    }
}
