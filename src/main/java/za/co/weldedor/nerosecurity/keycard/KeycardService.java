package za.co.weldedor.nerosecurity.keycard;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.field.FieldPassability;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.KeycardSigner;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.installation.ServiceResult;
import za.co.weldedor.nerosecurity.progression.SecurityMilestones;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/**
 * The server-authoritative keycard operations: write, clone, wipe, and the targeted / bulk revoke
 * levers, plus the automation policy. Every operation resolves the exerciser on the server, checks the
 * level ceiling and the configured budget, registers the card record, signs the tag and mutates the
 * item, all in one place.
 */
public final class KeycardService {
	private KeycardService() {
	}

	/**
	 * Writes a blank, count-1 card with the chosen {@code level}. The new serial is recorded first; the
	 * signed tag is then written onto the item.
	 */
	public static ServiceResult write(
			ServerPlayer actor, Installation inst, DevicePos dev, ItemStack card,
			AccessLevel level, boolean encrypt, boolean bindToExerciser, boolean hasCorruption) {
		// The card checks run before access is resolved, so a missing, stacked or
		// already-programmed card is reported before any permission message.
		if (!isKeycard(card)) {
			return fail("programmer.nerosecurity.no_card");
		}
		if (card.getCount() != 1) {
			return fail("programmer.nerosecurity.one_card");
		}
		if (!isBlank(card)) {
			return fail("programmer.nerosecurity.not_blank");
		}

		final AccessDecision decision = resolve(actor, inst, AccessAction.PROGRAM_CARD,
				AccessAction.PROGRAM_CARD.defaultMinimum, dev);
		if (!decision.allowed()) {
			return ServiceResult.failure(decision.message());
		}
		final AccessLevel effective = decision.effective();

		// A null level fails here with level_too_high, because null never equals OWNER.
		if (level == null || !mayWrite(effective, level)) {
			return fail(level == AccessLevel.OWNER
					? "programmer.nerosecurity.owner_only"
					: "programmer.nerosecurity.level_too_high");
		}
		// Encryption needs both an Owner and the corruption module, whatever level is being
		// written.
		if (encrypt) {
			if (effective != AccessLevel.OWNER) {
				return fail("programmer.nerosecurity.needs_owner");
			}
			if (!hasCorruption) {
				return fail("programmer.nerosecurity.needs_module");
			}
		}
		// The Basic-tier ceiling: unencrypted cards above it are refused.
		final AccessLevel basicMax = NeroSecurityConfig.keycardBasicMaxLevel();
		// This runs after the encryption checks because an encrypted card skips the Basic ceiling
		// entirely.
		if (!basicLevelAllowed(level, encrypt, basicMax)) {
			return ServiceResult.failure(Component.translatable(
					"programmer.nerosecurity.encrypt_required", basicMax.displayName()));
		}

		final long now = now();
		// The card is bound to the exerciser's UUID only on request; otherwise it is freely held.
		final UUID bound = bindToExerciser ? actor.getUUID() : null;
		// The serial is registered in the ledger before the item is stamped, so a failed issue
		// leaves the card blank.
		final ServiceResult issued = issueOnto(actor, inst, card, level, encrypt, bound, now);
		if (!issued.ok()) {
			return issued;
		}
		// Events and milestones are recorded only after the card has really been issued.
		publish(SecurityEventType.KEYCARD_WRITTEN, inst, dev, actor.getUUID());
		SecurityMilestones.record(actor, SecurityMilestones.Milestone.FIRST_KEYCARD);
		if (encrypt) {
			SecurityMilestones.record(actor, SecurityMilestones.Milestone.FIRST_ENCRYPTED_KEYCARD);
		}
		return ServiceResult.success(Component.translatable(
				"programmer.nerosecurity.written", level.displayName()));
	}

	/**
	 * Reads {@code source} (must be a valid card of this installation) and writes an equivalent card to
	 * {@code blank}. A clone keeps the source's level and encryption but is never bound.
	 */
	public static ServiceResult clone(
			ServerPlayer actor, Installation inst, DevicePos dev,
			ItemStack source, ItemStack blank, boolean hasCorruption) {
		// src is null both for a non-keycard item and for a blank keycard.
		final KeycardData src = isKeycard(source) ? NeroSecurityDataComponents.keycard(source) : null;
		if (src == null) {
			return fail("programmer.nerosecurity.no_card");
		}
		// Verifying against the actor means a bound card held by someone else, or a card from
		// another installation, is refused as foreign.
		if (KeycardVerifier.verify(inst, src, actor.getUUID()) != CardStatus.VALID) {
			return fail("programmer.nerosecurity.foreign_card");
		}
		// Cloning reads the source card but uses up a new serial, so the gate is PROGRAM_CARD at Member.
		final AccessDecision decision = resolve(actor, inst, AccessAction.PROGRAM_CARD, AccessLevel.MEMBER, dev);
		if (!decision.allowed()) {
			return ServiceResult.failure(decision.message());
		}
		final AccessLevel effective = decision.effective();
		// For an encrypted source, a non-Owner is told Owner is needed; an Owner must be missing
		// the module.
		if (!mayClone(effective, src.level(), src.encrypted(), hasCorruption)) {
			if (src.encrypted()) {
				return fail(effective != AccessLevel.OWNER
						? "programmer.nerosecurity.needs_owner"
						: "programmer.nerosecurity.needs_module");
			}
			return fail("programmer.nerosecurity.clone_too_high");
		}
		// A source beyond the Basic ceiling may not be cloned unencrypted.
		final AccessLevel basicMax = NeroSecurityConfig.keycardBasicMaxLevel();
		if (!basicLevelAllowed(src.level(), src.encrypted(), basicMax)) {
			return ServiceResult.failure(Component.translatable(
					"programmer.nerosecurity.encrypt_required", basicMax.displayName()));
		}
		// A clone uses up a serial; when the ledger is heavily used, Officers only.
		if (!cloneBudgetAllows(effective, inst.cardCount(), NeroSecurityConfig.keycardsPerInstallation())) {
			return fail("programmer.nerosecurity.ledger_nearly_full");
		}
		// The blank target is checked only after every check on the source and on permission has
		// passed.
		if (!isKeycard(blank) || !isBlank(blank)) {
			return fail("programmer.nerosecurity.no_blank");
		}
		if (blank.getCount() != 1) {
			return fail("programmer.nerosecurity.one_card");
		}

		// A clone gets a fresh serial and a null binding; the source's serial is never copied.
		final ServiceResult issued = issueOnto(actor, inst, blank, src.level(), src.encrypted(), null, now());
		if (!issued.ok()) {
			return issued;
		}
		publish(SecurityEventType.KEYCARD_CLONED, inst, dev, actor.getUUID());
		return ServiceResult.success(Component.translatable(
				"programmer.nerosecurity.cloned", src.level().displayName()));
	}

	/** Wipes a card's data. */
	public static ServiceResult wipe(
			ServerPlayer actor, Installation inst, DevicePos dev, ItemStack card) {
		if (!isKeycard(card)) {
			return fail("programmer.nerosecurity.no_card");
		}
		final AccessDecision decision = resolve(actor, inst, AccessAction.PROGRAM_CARD,
				AccessLevel.MEMBER, dev);
		if (!decision.allowed()) {
			return ServiceResult.failure(decision.message());
		}
		// data is null for a blank card; signedBy then returns false and only the clear runs.
		final KeycardData data = NeroSecurityDataComponents.keycard(card);
		// A card signed by this installation has its serial revoked before the data is cleared.
		if (KeycardVerifier.signedBy(inst, data)) {
			store(actor).revokeCard(inst.id(), data.serial());
		}
		NeroSecurityDataComponents.clearKeycard(card);
		publish(SecurityEventType.KEYCARD_WIPED, inst, dev, actor.getUUID());
		return ServiceResult.success(Component.translatable("programmer.nerosecurity.wiped"));
	}

	/** Revokes one serial. */
	public static ServiceResult revoke(ServerPlayer actor, Installation inst, long serial) {
		final AccessDecision decision = resolve(actor, inst, AccessAction.REVOKE_CARD,
				AccessAction.REVOKE_CARD.defaultMinimum, null);
		if (!decision.allowed()) {
			return ServiceResult.failure(decision.message());
		}
		// False means the serial is not in this installation's ledger.
		if (!store(actor).revokeCard(inst.id(), serial)) {
			return fail("command.nerosecurity.keycards.not_found");
		}
		// FieldPassability is bumped only after the ledger actually changed.
		FieldPassability.bump();
		publish(SecurityEventType.KEYCARD_REVOKED, inst, null, actor.getUUID());
		return ServiceResult.success(Component.translatable("command.nerosecurity.keycards.revoked", serial));
	}

	/** Revokes every card of the installation at once. */
	public static ServiceResult revokeAll(ServerPlayer actor, Installation inst) {
		final AccessDecision decision = resolve(actor, inst, AccessAction.REVOKE_CARD,
				AccessAction.REVOKE_CARD.defaultMinimum, null);
		if (!decision.allowed()) {
			return ServiceResult.failure(decision.message());
		}
		final int count = store(actor).revokeAllCards(inst.id());
		// A negative count means the installation is gone; zero revoked cards still succeeds.
		if (count < 0) {
			return fail("tool.nerosecurity.hub_gone");
		}
		FieldPassability.bump();
		publish(SecurityEventType.KEYCARD_REVOKED, inst, null, actor.getUUID());
		return ServiceResult.success(Component.translatable("command.nerosecurity.keycards.revoked_all", count));
	}

	/** Sets the automation policy of the installation. */
	public static ServiceResult setAutomation(
			ServerPlayer actor, Installation inst, @Nullable AccessLevel level) {
		final AccessDecision decision = resolve(actor, inst, AccessAction.SET_AUTOMATION,
				AccessAction.SET_AUTOMATION.defaultMinimum, null);
		if (!decision.allowed()) {
			return ServiceResult.failure(decision.message());
		}
		// Permission is checked before the level, so an unauthorised caller never learns whether
		// the level was valid.
		if (!SecurityInstallations.isAutomationLevel(level)) {
			return fail("command.nerosecurity.automation.invalid");
		}
		if (!store(actor).setAutomationLevel(inst.id(), level)) {
			return fail("tool.nerosecurity.hub_gone");
		}
		publish(SecurityEventType.AUTOMATION_POLICY_CHANGED, inst, null, actor.getUUID());
		return ServiceResult.success(Component.translatable(
				"command.nerosecurity.automation.set", automationName(level)));
	}

	/** The display name of an automation policy; null means "no automation at all" (localized). */
	public static Component automationName(@Nullable AccessLevel level) {
		// A null level means automation is switched off, not an unset value.
		return level == null
				? Component.translatable("chest.nerosecurity.automation.off")
				: level.displayName();
	}

	// --- pure rules ---

	/**
	 * May the exerciser program a card carrying {@code target}? The exerciser needs at least Officer;
	 * only an Owner may write Owner cards, and any other target must sit strictly below the exerciser's
	 * own role.
	 */
	public static boolean mayWrite(AccessLevel effective, AccessLevel target) {
		if (effective == null || target == null || !effective.atLeast(AccessLevel.OFFICER)) {
			return false;
		}
		// Ordinals rank roles, so a higher ordinal means a higher role. An Officer may write only
		// levels below Officer, and only an Owner writes Owner.
		return target == AccessLevel.OWNER
				? effective == AccessLevel.OWNER
				: effective.ordinal() > target.ordinal();
	}

	/**
	 * May the exerciser clone a card of {@code level}? An unencrypted source needs at least Member and a
	 * level the exerciser may write or equal to their own; an encrypted source needs an Owner with the
	 * corruption module.
	 */
	public static boolean mayClone(
			AccessLevel effective, AccessLevel level, boolean encrypted, boolean hasCorruption) {
		if (effective == null || level == null) {
			return false;
		}
		if (encrypted) {
			return effective == AccessLevel.OWNER && hasCorruption;
		}
		// The effective == level branch lets a Member clone a Member card, even though mayWrite
		// refuses anyone below Officer.
		return effective.atLeast(AccessLevel.MEMBER)
				&& (mayWrite(effective, level) || effective == level);
	}

	/**
	 * Whether another serial may be used given {@code used} of {@code budget} already spent: anyone while
	 * at most 75% is used, Officers and above beyond that.
	 */
	public static boolean cloneBudgetAllows(AccessLevel effective, int used, int budget) {
		if (effective == null) {
			return false;
		}
		// The products are widened to long so a large budget cannot overflow int; the test is
		// used/budget <= 3/4.
		return used * 4L <= budget * 3L || effective.atLeast(AccessLevel.OFFICER);
	}

	/**
	 * May a card of this {@code level}/{@code encrypted} be written or cloned at all? Unencrypted cards
	 * above the Basic-tier ceiling are refused. A {@code null} basic-max means no ceiling.
	 */
	public static boolean basicLevelAllowed(AccessLevel level, boolean encrypted, @Nullable AccessLevel basicMax) {
		if (level == null) {
			return false;
		}
		// Encrypted cards are always allowed; otherwise the level must be at or below the ceiling.
		return encrypted || basicMax == null || basicMax.atLeast(level);
	}

	public static boolean isKeycard(@Nullable ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.is(NeroSecurityItems.KEYCARD.get());
	}

	/** A card with no data tag; only blank cards may be programmed or cloned onto. */
	public static boolean isBlank(@Nullable ItemStack stack) {
		return isKeycard(stack) && !NeroSecurityDataComponents.hasKeycard(stack);
	}

	// --- internals ---

	/**
	 * Issues one serial and programs it onto {@code target}: register the record, sign the payload,
	 * stamp the item.
	 */
	private static ServiceResult issueOnto(
			ServerPlayer actor, Installation inst, ItemStack target, AccessLevel level,
			boolean encrypted, @Nullable UUID bound, long issuedAt) {
		final int budget = NeroSecurityConfig.keycardsPerInstallation();
		// The budget is passed in so the ledger can refuse with LEDGER_FULL before a serial is
		// used.
		final SecurityInstallations.IssueResult issue = store(actor).issueCard(
				inst.id(), level, encrypted, bound, issuedAt, budget);
		switch (issue.status()) {
			case OK -> {
				// The payload carries only whether the card is bound; the owner UUID lives in the
				// ledger record.
				final KeycardPayload payload = new KeycardPayload(
						inst.id(), level, issue.serial(), encrypted, bound != null, issuedAt);
				final byte[] signature = KeycardSigner.sign(inst, payload);
				NeroSecurityDataComponents.setKeycard(target,
						KeycardData.of(payload, signature, inst.name()));
				// The message is empty because each caller builds its own success text.
				return ServiceResult.success(Component.empty());
			}
			case LEDGER_FULL -> {
				return ServiceResult.failure(Component.translatable(
						"programmer.nerosecurity.ledger_full", budget));
			}
			// Any other status is reported as the installation being gone.
			default -> {
				return fail("tool.nerosecurity.hub_gone");
			}
		}
	}

	private static AccessDecision resolve(
			ServerPlayer actor, Installation inst, AccessAction action,
			AccessLevel required, @Nullable DevicePos dev) {
		return AccessResolver.DEFAULT.resolve(actor, inst, action, required, dev, null);
	}

	private static SecurityInstallations store(ServerPlayer actor) {
		return SecurityInstallations.get(actor.level().getServer());
	}

	private static ServiceResult fail(String key) {
		return ServiceResult.failure(Component.translatable(key));
	}

	private static void publish(
			SecurityEventType type, Installation inst, @Nullable DevicePos dev, @Nullable UUID actor) {
		// Each event is stamped at publish time, not with the card's issuedAt.
		SecurityEventBus.publish(SecurityEvent.of(type, inst.id(), dev, actor, now()));
	}

	private static long now() {
		return System.currentTimeMillis();
	}
}
