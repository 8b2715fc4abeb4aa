/*
 * Checks how AccessResolver turns a player, an installation and an action into an AccessDecision.
 * Every test gets a new TestHost in which Owner has created the "Vault" installation at 0 64 0 and
 * Member has been added at MEMBER level, while Stranger has no membership at all. The tests cover
 * each action's minimum level, the gamemaster bypass and admin-only actions, lockdown, held
 * keycards, and a resolver built by hand whose throwing source is counted as a deny.
 */
package za.co.weldedor.nerosecurity.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.KeycardSigner;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.keycard.KeycardData;
import za.co.weldedor.nerosecurity.keycard.KeycardPayload;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;

class AccessResolutionTest {
    private TestHost host;
    private SecurityInstallations store;
    private Installation installation;
    private ServerPlayer owner;
    private ServerPlayer member;
    private ServerPlayer stranger;

    @BeforeEach
    void setUp() {
        host = new TestHost();
        // Called in every setUp, before any resolve, so each test resolves against the sources
        // that init sets up.
        AccessSources.init();
        owner = host.join("Owner");
        member = host.join("Member");
        stranger = host.join("Stranger");
        store = SecurityInstallations.get(host.server);
        // Creating the installation with Owner's UUID makes Owner its owner; the tests keep only
        // the Installation value from the result.
        installation = store.create(owner.getUUID(), "Vault",
                DevicePos.of(host.server.overworld(), new BlockPos(0, 64, 0)), 0L, 4).installation();
        store.setMember(installation.id(), member.getUUID(), AccessLevel.MEMBER, 16);
    }

    /**
     * The last argument is always null here. The keycard test still works because the resolver
     * reads the card from the player's main hand.
     */
    private AccessDecision resolve(ServerPlayer player, AccessAction action) {
        return AccessResolver.DEFAULT.resolve(player, installation, action, null);
    }

    @Test
    void levelsDecideAgainstTheActionsMinimum() {
        assertEquals(AccessLevel.OWNER, resolve(owner, AccessAction.RENAME).effective());
        assertTrue(resolve(owner, AccessAction.RENAME).allowed());
        // Member may OPEN but not RENAME, so RENAME's minimum lies above MEMBER and OPEN's minimum
        // is at or below it.
        assertTrue(resolve(member, AccessAction.OPEN).allowed());
        AccessDecision memberRename = resolve(member, AccessAction.RENAME);
        assertFalse(memberRename.allowed());
        assertEquals(DenyReason.INSUFFICIENT_LEVEL, memberRename.reason());
        AccessDecision strangerOpen = resolve(stranger, AccessAction.OPEN);
        assertFalse(strangerOpen.allowed());
        // A player with no membership resolves to PUBLIC, and PUBLIC is below OPEN's minimum.
        assertEquals(AccessLevel.PUBLIC, strangerOpen.effective());
        // With no installation the answer is a denial, even for the owner.
        assertFalse(AccessResolver.DEFAULT.resolve(owner, null, AccessAction.OPEN, null).allowed());
    }

    @Test
    void gamemastersBypassButAdminOnlyActionsStayClosedToOwners() {
        // Permission level 2 is enough for the default resolver to treat Stranger as an admin, so
        // DISSOLVE passes with the admin flag set.
        stranger.setPermissionLevel(2);
        AccessDecision admin = resolve(stranger, AccessAction.DISSOLVE);
        assertTrue(admin.allowed());
        assertTrue(admin.admin());
        assertTrue(resolve(stranger, AccessAction.ADMIN_UNLOCK).allowed());
        AccessDecision ownerUnlock = resolve(owner, AccessAction.ADMIN_UNLOCK);
        assertFalse(ownerUnlock.allowed());
        // Ownership alone never reaches admin-only actions: the owner is refused with ADMIN_ONLY,
        // not INSUFFICIENT_LEVEL.
        assertEquals(DenyReason.ADMIN_ONLY, ownerUnlock.reason());
    }

    @Test
    void lockdownRaisesTheRequirementToOwner() {
        store.setLockdown(installation.id(), Lockdown.manual(0L, true));
        // The field still holds the snapshot taken before the lockdown, so it is read again.
        // Without this, resolve would not see the lockdown.
        installation = store.byId(installation.id()).orElseThrow();
        AccessDecision memberOpen = resolve(member, AccessAction.OPEN);
        assertFalse(memberOpen.allowed());
        // Member would pass OPEN without the lockdown, so the reason is LOCKDOWN and the required
        // level is raised to OWNER.
        assertEquals(DenyReason.LOCKDOWN, memberOpen.reason());
        assertEquals(AccessLevel.OWNER, memberOpen.required());
        // Stranger would fail even without the lockdown, so the plain level reason is reported
        // instead.
        assertEquals(DenyReason.INSUFFICIENT_LEVEL, resolve(stranger, AccessAction.OPEN).reason());
        assertTrue(resolve(owner, AccessAction.OPEN).allowed());
    }

    @Test
    void aHeldKeycardGrantsItsLevelOnlyForKeycardActions() {
        // The serial from issuing goes into the payload and is later used to revoke this same
        // card.
        var issued = store.issueCard(installation.id(), AccessLevel.OFFICER, false, null, 0L, 64);
        var payload = new KeycardPayload(installation.id(), AccessLevel.OFFICER, issued.serial(), false, false, 0L);
        // Any item will do: the card is recognised by its keycard data component, not by its item
        // type.
        ItemStack card = new ItemStack(new Item(new Item.Properties()), 1);
        NeroSecurityDataComponents.setKeycard(card,
                KeycardData.of(payload, KeycardSigner.sign(installation, payload), ""));
        stranger.setMainHandItem(card);

        AccessDecision open = resolve(stranger, AccessAction.OPEN);
        assertTrue(open.allowed());
        // The card raises Stranger from PUBLIC to OFFICER for OPEN, but it does not help with
        // EDIT_MEMBERS.
        assertEquals(AccessLevel.OFFICER, open.effective());
        assertFalse(resolve(stranger, AccessAction.EDIT_MEMBERS).allowed());

        // Revoking works on the next resolve even though the card stays in Stranger's hand.
        store.revokeCard(installation.id(), issued.serial());
        assertFalse(resolve(stranger, AccessAction.OPEN).allowed());
    }

    @Test
    void aFaultingSourceFailsClosedAndAnyDenyOutranksGrants() {
        AccessSource broken = new AccessSource() {
            @Override public Identifier id() { return Identifier.fromNamespaceAndPath("test", "broken"); }
            // Its vote throws on every query, which stands for a source that is broken.
            @Override public AccessVote vote(AccessQuery query) { throw new IllegalStateException("boom"); }
        };
        AccessResolver resolver = new AccessResolver(
                () -> List.of(MembershipSource.INSTANCE, broken), AdminCheck.NONE, () -> true);
        // The owner's membership alone would allow OPEN, yet the exception turns into a deny.
        AccessDecision decision = resolver.resolve(owner, installation, AccessAction.OPEN, null);
        assertFalse(decision.allowed());
        assertEquals(DenyReason.SOURCE_DENY, decision.reason());
        // The effective level still shows OWNER from membership; the denial comes only from the
        // source veto.
        assertEquals(AccessLevel.OWNER, decision.effective());
        // Only the throwing source is listed; membership voted to grant.
        assertEquals(List.of(broken.id()), decision.denyingSources());
    }
}
