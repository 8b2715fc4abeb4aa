package za.co.weldedor.nerosecurity.block;

import za.co.weldedor.nerosecurity.access.AccessDecision;

/**
 * The hub break rule: an allowed breaker breaks hub blocks only when sneaking
 * or admin.
 */
public final class HubBreakRule {

	private HubBreakRule() {
	}

	/** Whether a hub block may be broken; {@code null} and denials never may. */
	public static boolean mayBreak(boolean sneaking, AccessDecision decision) {
		if (decision == null || !decision.allowed()) {
			return false;
		}
		// An allowed non-admin must be sneaking to break. An admin decision breaks without
		// sneaking.
		return sneaking || decision.admin();
	}
}
