// Stand-in for NeroEconomy's EconomyResult: whether a charge applied, and the message key explaining it.
package za.co.weldedor.neroeconomy.api;

public record EconomyResult(boolean ok, String translationKey) {
}
