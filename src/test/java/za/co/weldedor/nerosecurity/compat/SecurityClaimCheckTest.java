/*
 * Asks the land core's ClaimChecks about security blocks, which is what other mods see. Alice
 * builds a hub, a linked door, a linked powered field emitter and a door placed after linking, so
 * that door stays unlinked. Protection covers the hub, the linked door and the field cell, but not
 * the unlinked door or empty ground. Interaction for Bob then follows his access level in the
 * installation.
 */
package za.co.weldedor.nerosecurity.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.protection.ClaimChecks;
import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/** What other mods learn from the core's claim checks: security blocks are protected, and use follows access. */
class SecurityClaimCheckTest {

    @Test
    void hubsLinkedDevicesAndFieldCellsAreProtectedAndInteractionFollowsAccess() {
        TestHost host = new TestHost();
        host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        // The emitter gets 100000 energy and five ticks so its field cell can form at 6 66 0
        // before the checks.
        host.run("as Alice", "tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give force_field_emitter", "place 6 64 0", "give linking_tool", "use 0 64 0 sneak", "use 3 64 0", "use 6 64 0",
                "give security_door", "place 9 64 0", "energy 6 64 0 100000", "tick 5");
        ServerLevel level = host.server.overworld();
        BlockPos hub = new BlockPos(0, 64, 0);
        BlockPos door = new BlockPos(3, 64, 0);
        BlockPos cell = new BlockPos(6, 66, 0);
        // The failure message prints the block state found in the cell if the field did not form.
        assertTrue(level.getBlockState(cell).getBlock() instanceof ForceFieldBlock, level.getBlockState(cell).toString());

        assertTrue(ClaimChecks.isProtected(level, hub));
        assertTrue(ClaimChecks.isProtected(level, door));
        assertTrue(ClaimChecks.isProtected(level, cell));
        assertFalse(ClaimChecks.isProtected(level, new BlockPos(9, 64, 0)));
        // Nothing was ever placed at 0 64 9.
        assertFalse(ClaimChecks.isProtected(level, new BlockPos(0, 64, 9)));

        assertFalse(ClaimChecks.mayInteract(bob, level, door));
        assertTrue(ClaimChecks.mayInteract(bob, level, new BlockPos(9, 64, 0)));
        // A stranger may still interact with the unlinked door and with a field cell, but not with
        // the linked door.
        assertTrue(ClaimChecks.mayInteract(bob, level, cell));
        var store = SecurityInstallations.get(host.server);
        // Member level opens the linked door but not the hub; the hub needs Officer.
        store.setMember(store.all().get(0).id(), bob.getUUID(), AccessLevel.MEMBER, 16);
        assertTrue(ClaimChecks.mayInteract(bob, level, door));
        assertFalse(ClaimChecks.mayInteract(bob, level, hub));
        store.setMember(store.all().get(0).id(), bob.getUUID(), AccessLevel.OFFICER, 16);
        assertTrue(ClaimChecks.mayInteract(bob, level, hub));
    }
}
