/*
 * Drives a force-field emitter through a scripted test host and checks what it does. Before each
 * test, Alice's hub and a south-facing emitter are placed and linked, the emitter gets 4000
 * energy, and Bob stands beyond the plane. A subscription collects the installation's security
 * events from setup onward and is closed after each test. Tests then act through host commands,
 * network payloads and direct calls. They check projected cells, collision per entity, load and
 * energy, state changes between projecting, overloaded, brownout and idle, and the events recorded
 * along the way.
 */
package za.co.weldedor.nerosecurity.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.config.ConfigFile;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.field.FieldPassability;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.field.FieldMenu;
import za.co.weldedor.nerosecurity.menu.field.FieldPayloads;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/**
 * An emitter at 0 64 10 facing south, linked to Alice's hub and powered: its default 5x5 plane
 * stands at z 12, x -2..2, y 62..66.
 */
class ForceFieldTest {
    static final BlockPos EMITTER = new BlockPos(0, 64, 10);
    /**
     * CELL is the plane's centre cell, two blocks south of the emitter.
     */
    static final BlockPos CELL = new BlockPos(0, 64, 12);

    /**
     * JUnit makes a new instance for each test, so every test gets its own host and its own event
     * list.
     */
    final TestHost host = new TestHost();
    final List<SecurityEvent> events = new ArrayList<>();
    ServerLevel level;
    ServerPlayer alice;
    ServerPlayer bob;
    Installation installation;
    SecurityEventBus.Subscription subscription;

    @BeforeEach
    void projectField() {
        level = host.server.overworld();
        alice = host.join("Alice");
        // The linking tool selects the hub with a sneak-use and links the emitter with a plain
        // use. Alice then waits north of the plane at z 8 while the emitter is charged.
        host.run("give security_hub", "place 0 64 0", "give force_field_emitter", "place 0 64 10 south",
                "give linking_tool", "use 0 64 0 sneak", "use 0 64 10", "tp 0 64 8", "energy 0 64 10 4000");
        // The hub placed above is the only installation, so it is first in the list.
        installation = SecurityInstallations.get(host.server).all().get(0);
        // Only events published after this subscription land in events, so the linking done above
        // is not among them.
        subscription = SecurityEventBus.subscribe(installation.id(), events::add);
        bob = host.join("Bob");
        // The first command acts as Bob, moving him south of the plane to z 14. Control then
        // returns to Alice, and two ticks let the emitter project.
        host.run("tp 0 64 14", "as Alice", "tick 2");
    }

    @AfterEach
    void close() throws Exception {
        // The event bus is reached statically, so leaving the subscription open would keep feeding
        // this test's list after the test ends.
        subscription.close();
    }

    /**
     * The block entity is looked up again on every call, so it always reflects the current block
     * at EMITTER.
     */
    ForceFieldEmitterBlockEntity emitter() {
        return (ForceFieldEmitterBlockEntity) level.getBlockEntity(EMITTER);
    }

    boolean cellAt(BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof ForceFieldBlock;
    }

    /**
     * The collision shape depends on the entity passed in, so a non-empty shape means that entity
     * is blocked. A null entity is passed as well (see below).
     */
    boolean collides(Entity entity) {
        return !level.getBlockState(CELL).getCollisionShape(level, CELL, CollisionContext.of(entity)).isEmpty();
    }

    /**
     * Keeps the order in which events were published, so repeated actors appear once per event.
     */
    List<UUID> actorsOf(SecurityEventType type) {
        return events.stream().filter(e -> e.type() == type).map(SecurityEvent::actor).toList();
    }

    @Test
    void aPoweredEmitterProjectsItsPlaneThatLetsOnlyMembersThrough() {
        assertTrue(level.getBlockState(EMITTER).getValue(ForceFieldEmitterBlock.ACTIVE));
        // A 5x5 plane holds 25 cells.
        assertEquals(25, emitter().projectedCount());
        // These two cells are opposite corners of the plane: x -2, y 62 and x 2, y 66.
        assertTrue(cellAt(new BlockPos(-2, 62, 12)) && cellAt(new BlockPos(2, 66, 12)));
        // z 11 lies between the emitter and the plane, and x 3 is one past the plane's edge.
        assertFalse(cellAt(new BlockPos(0, 64, 11)) || cellAt(new BlockPos(3, 64, 12)));
        // As written, the expected drain is two ticks at 12 each, so 4000 - 24 = 3976 remains.
        assertEquals(4000 - 2 * 12, emitter().energyAmount());

        // Alice, as owner, passes. A stranger, a mob and a null entity all collide.
        assertFalse(collides(alice));
        assertTrue(collides(bob));
        assertTrue(collides(new LivingEntity(EntityType.ZOMBIE, level, UUID.randomUUID())));
        assertTrue(collides(null));
        assertTrue(FieldPassability.isPassable(level, EMITTER, alice.getUUID()));
        assertFalse(FieldPassability.isPassable(level, EMITTER, bob.getUUID()));
        // Each passability update sent must be addressed to Alice; Bob receives none.
        List<FieldPayloads.FieldPassabilityUpdate> sent = host.host.sent().stream()
                .filter(s -> s.payload() instanceof FieldPayloads.FieldPassabilityUpdate)
                .map(s -> { assertEquals(alice, s.player()); return (FieldPayloads.FieldPassabilityUpdate) s.payload(); })
                .toList();
        // Exactly one update is sent, and it opens the passage for her.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).passable());
        // Moving Alice far away and waiting 20 ticks makes the last payload sent a closing update.
        host.run("tp 0 64 -40", "tick 20");
        Object close = host.host.sent().get(host.host.sent().size() - 1).payload();
        assertFalse(assertInstanceOf(FieldPayloads.FieldPassabilityUpdate.class, close).passable(), "leaving closes the passage");

        // A new member is let through once cached verdicts are dropped.
        SecurityInstallations.get(host.server).setMember(installation.id(), bob.getUUID(), AccessLevel.MEMBER, 64);
        FieldPassability.bump();
        assertFalse(collides(bob));
    }

    @Test
    void meleeAndProjectileHitsFromStrangersLoadTheFieldAndMembersAddNone() {
        // A hit from a member adds no load.
        ServerPlayerGameMode.attack(alice, CELL);
        assertEquals(0.0, emitter().load());
        ServerPlayerGameMode.attack(bob, CELL);
        // Two quick swings from Bob add only 1.0 between them, so the second swing falls inside
        // the pacing window.
        ServerPlayerGameMode.attack(bob, CELL);
        assertEquals(1.0, emitter().load(), "melee swings are paced");
        // The breach events name only Bob; Alice's hit raised none.
        assertEquals(List.of(bob.getUUID()), actorsOf(SecurityEventType.FIELD_BREACH_ATTEMPT));

        Projectile arrow = new Projectile(EntityType.ARROW, level, UUID.randomUUID());
        // The hit is attributed to the arrow's owner, Bob.
        arrow.setOwner(bob);
        BlockState cell = level.getBlockState(CELL);
        cell.onProjectileHit(level, cell, new BlockHitResult(new Vec3(0.5, 64.5, 12.5), Direction.SOUTH, CELL, false), arrow);
        // The arrow raises the load from 1.0 to 3.0, so one projectile hit counts 2.
        assertEquals(3.0, emitter().load());
        // 4000 - 24 - 3 × 50 = 3826.
        assertEquals(4000 - 2 * 12 - 3 * 50, emitter().energyAmount(), "absorbed load drains energy");
    }

    @Test
    void anExplosionOverloadsTheFieldWhichComesBackAfterItsCooldown() {
        // At 20 ticks per second, a 5-second cooldown is 100 ticks.
        ConfigFile.set("forceFieldOverloadSeconds", 5);
        host.run("explode 0 64 14 4", "tick 1");
        assertEquals(FieldState.OVERLOADED, emitter().fieldState());
        assertFalse(cellAt(CELL));
        assertEquals(1, actorsOf(SecurityEventType.FIELD_OVERLOADED).size());
        // An explosion that reaches many cells still produces a single breach event.
        assertEquals(1, actorsOf(SecurityEventType.FIELD_BREACH_ATTEMPT).size(), "one explosion loads the field once");
        // Energy is refilled so that only the cooldown is left to wait for. One tick after the
        // explosion plus 98 more makes 99 ticks, which is still under 100.
        host.run("energy 0 64 10 4000", "tick 98");
        assertEquals(FieldState.OVERLOADED, emitter().fieldState());
        // Three more ticks bring the total to 102, past the 100-tick cooldown, so the field comes
        // back.
        host.run("tick 3");
        assertEquals(FieldState.PROJECTING, emitter().fieldState());
        assertTrue(cellAt(CELL));
        assertEquals(1, actorsOf(SecurityEventType.FIELD_RESTORED).size());
    }

    @Test
    void lockdownRaisesTheFieldToMaximumStrengthSoOneExplosionNoLongerBreaksIt() {
        InstallationService.enterLockdown(alice, installation);
        // The emitter takes up the lockdown on its next tick.
        host.run("tick 1");
        assertTrue(emitter().lockdownBoost());
        assertTrue(level.getBlockState(CELL).getValue(ForceFieldBlock.LOCKDOWN));
        // The explosion that overloaded the field in the previous test does not overload it at a
        // ceiling of 200.
        assertEquals(200.0, emitter().loadCapacity());
        host.run("explode 0 64 14 4", "tick 1");
        assertEquals(FieldState.PROJECTING, emitter().fieldState());
        InstallationService.exitLockdown(alice, installation);
        assertFalse(emitter().lockdownBoost());
        // The expected value reads as a load of 40 out of 200 rescaled to a ceiling of 40: 40 × 40
        // / 200 = 8, within a tolerance of 1.0.
        assertEquals(40.0 * 40.0 / 200.0, emitter().load(), 1.0, "the load keeps its share of the ceiling");
    }

    @Test
    void aStarvedFieldBrownsOutAfterItsGraceAndReformsWhenPowered() {
        // No energy is added, so the field runs on what is left of its setup charge. It still
        // projects after 330 ticks, and 25 ticks later it has browned out, which brackets running
        // dry plus the grace period.
        host.run("tick 330");
        assertEquals(FieldState.PROJECTING, emitter().fieldState());
        host.run("tick 25");
        assertEquals(FieldState.BROWNOUT, emitter().fieldState());
        assertFalse(cellAt(CELL));
        assertEquals(1, actorsOf(SecurityEventType.FIELD_COLLAPSED).size());
        // A single collapse raises both a field event and a power event.
        assertEquals(1, actorsOf(SecurityEventType.POWER_LOST).size());
        // Cells are never placed into someone standing there; they follow once he has left.
        host.run("as Bob", "tp 1 64 12", "as Alice", "energy 0 64 10 4000", "tick 1");
        assertTrue(cellAt(CELL));
        // The cells at Bob's feet and head stay empty while the rest of the plane returns.
        assertFalse(cellAt(new BlockPos(1, 64, 12)) || cellAt(new BlockPos(1, 65, 12)));
        assertEquals(1, actorsOf(SecurityEventType.FIELD_RESTORED).size());
        // Five ticks after Bob steps out, the gap is filled in.
        host.run("as Bob", "tp 1 64 16", "tick 5");
        assertTrue(cellAt(new BlockPos(1, 64, 12)) && cellAt(new BlockPos(1, 65, 12)));
    }

    @Test
    void theOwnerReshapesTheFieldFromItsMenuAndInvalidShapesAreRefused() {
        // With an empty hand, using the emitter opens its menu instead of applying a held item.
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.run("use 0 64 10");
        assertInstanceOf(FieldMenu.class, alice.containerMenu);
        assertEquals(AccessLevel.OWNER, lastSnapshot(alice).viewerLevel());
        // A 3x3 plane has 9 cells and no longer reaches x 2.
        host.send(alice, new FieldPayloads.FieldConfigure(EMITTER, FieldSettings.DEFAULT.withSize(3, 3, 1)));
        assertEquals(9, emitter().projectedCount());
        assertFalse(cellAt(new BlockPos(2, 64, 12)));
        assertTrue(lastSnapshot(alice).ok());
        // A 4-wide shape is refused, although widths of 3 and 5 were accepted.
        host.send(alice, new FieldPayloads.FieldConfigure(EMITTER, FieldSettings.DEFAULT.withSize(4, 3, 1)));
        assertFalse(lastSnapshot(alice).ok());
        host.send(alice, new FieldPayloads.FieldConfigure(EMITTER, FieldSettings.DEFAULT.withOffset(9)));
        assertFalse(lastSnapshot(alice).ok(), "reach 9 is past the base range of 8");
        // The refused configurations left the accepted 3x3 shape in place.
        assertEquals(FieldSettings.DEFAULT.withSize(3, 3, 1), emitter().settings());
        // The range module goes into the first module slot.
        emitter().modules().setStack(0, new ItemStack(NeroSecurityItems.RANGE_MODULE.get()));
        host.send(alice, new FieldPayloads.FieldConfigure(EMITTER, FieldSettings.DEFAULT.withOffset(9)));
        assertTrue(lastSnapshot(alice).ok(), "a range module reaches 12");
        // An offset of 9 from the emitter at z 10 puts the plane at z 19.
        assertTrue(cellAt(new BlockPos(0, 64, 19)));
        // Only the two accepted configurations are logged; refusals raise no event.
        assertEquals(List.of(alice.getUUID(), alice.getUUID()), actorsOf(SecurityEventType.DEVICE_CONFIGURED));

        bob.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Bob stands beside the emitter with an empty hand, but as a stranger he gets no menu.
        host.run("as Bob", "tp 0 64 9", "use 0 64 10");
        assertFalse(bob.containerMenu instanceof FieldMenu);
    }

    @Test
    void onlyTheOwnerMayBreakACellAndARefusedBreakLoadsTheField() {
        // The host returns its output lines, including the overlay text Bob is shown.
        List<String> out = host.run("as Bob", "break 0 64 12");
        assertTrue(out.contains("break refused") && out.contains("Bob overlay: Only an owner can break this force field."),
                out::toString);
        assertTrue(cellAt(CELL));
        // A refused break adds 1.0 load, the same as one melee hit.
        assertEquals(1.0, emitter().load());
        assertTrue(host.run("as Alice", "break 0 64 12").contains("break done"));
        assertFalse(cellAt(CELL));
        // Given 40 ticks, the emitter puts back the cell that Alice broke.
        host.run("tick 40");
        assertTrue(cellAt(CELL), "the emitter re-projects a lost cell");
    }

    @Test
    void unlinkingTheEmitterPullsItsFieldDownAtOnceAndForgetsItsSettings() {
        // The settings are changed first so that the reset to DEFAULT after unlinking can be seen.
        emitter().setSettings(FieldSettings.DEFAULT.withSize(3, 3, 1));
        // Alice still holds the linking tool, so a sneak-use on the emitter unlinks it.
        host.run("tick 1", "use 0 64 10 sneak");
        assertFalse(cellAt(CELL));
        assertEquals(0, emitter().projectedCount());
        assertEquals(FieldSettings.DEFAULT, emitter().settings());
        // The state reaches IDLE only after further ticks, even though the cells were removed at
        // once.
        host.run("tick 2");
        assertEquals(FieldState.IDLE, emitter().fieldState());
    }

    /**
     * Returns the newest FieldSnapshot sent to that player: reduce keeps the last match, and
     * orElseThrow fails the test if none was sent.
     */
    FieldPayloads.FieldSnapshot lastSnapshot(ServerPlayer player) {
        return host.host.sent().stream().filter(s -> s.player() == player)
                .map(s -> s.payload()).filter(FieldPayloads.FieldSnapshot.class::isInstance)
                .map(FieldPayloads.FieldSnapshot.class::cast).reduce((a, b) -> b).orElseThrow();
    }
}
