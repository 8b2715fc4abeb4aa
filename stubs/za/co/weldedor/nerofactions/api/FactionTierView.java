// Stand-in for NeroFactions' FactionTierView: a player's reputation tier within one faction.
package za.co.weldedor.nerofactions.api;

/** {@code id} is the tier's wire id, e.g. "member" or "inner_circle". */
public record FactionTierView(String id) {
}
