/*
 * Pure transition function for a field. step takes the current state and a snapshot of inputs, and
 * returns the next state, an action for the caller to perform, the brownout counter, the cooldown
 * end and the load. It keeps no state of its own, so the caller has to store those Result values
 * and feed them back in on the next step.
 */
package za.co.weldedor.nerosecurity.field;

public final class FieldStateMachine {

    public enum Action {
        NONE,
        PROJECT,
        COLLAPSE_BROWNOUT,
        COLLAPSE_OVERLOAD,
        COLLAPSE_IDLE,
        RESTORE
    }

    public record Inputs(
            boolean linked,
            boolean fieldsEnabled,
            boolean settingsEnabled,
            boolean settingsValid,
            long energy,
            int drawPerTick,
            long restartThreshold,
            double load,
            double loadCapacity,
            boolean breachable,
            long cooldownUntil,
            long gameTime,
            int brownoutTicks,
            int brownoutGraceTicks,
            int overloadCooldownTicks,
            boolean holdingBlocks) {
    }

    public record Result(FieldState state, Action action, int brownoutTicks, long cooldownUntil, double load) {
    }

    private FieldStateMachine() {
    }

    public static Result step(FieldState current, Inputs in) {
        FieldState state = current == null ? FieldState.IDLE : current;
        // Any unmet precondition forces IDLE from every state and resets the brownout counter,
        // leaving the cooldown untouched.
        if (!in.linked() || !in.fieldsEnabled() || !in.settingsEnabled() || !in.settingsValid()) {
            // Collapse only when the field was projecting or blocks are still held; an idle field
            // with nothing placed needs no action.
            boolean collapse = state == FieldState.PROJECTING || in.holdingBlocks();
            return new Result(FieldState.IDLE, collapse ? Action.COLLAPSE_IDLE : Action.NONE, 0, in.cooldownUntil(), in.load());
        }

        // The cooldown gates starting from IDLE and recovering from OVERLOADED, while BROWNOUT
        // recovery needs only enough stored energy.
        boolean cooled = in.gameTime() >= in.cooldownUntil();
        boolean canStart = in.energy() >= in.restartThreshold();

        return switch (state) {
            case IDLE -> (cooled && canStart)
                    ? new Result(FieldState.PROJECTING, Action.PROJECT, 0, in.cooldownUntil(), in.load())
                    : new Result(FieldState.IDLE, Action.NONE, 0, in.cooldownUntil(), in.load());
            case PROJECTING -> projecting(in);
            case BROWNOUT -> canStart
                    ? new Result(FieldState.PROJECTING, Action.RESTORE, 0, in.cooldownUntil(), in.load())
                    : new Result(FieldState.BROWNOUT, Action.NONE, 0, in.cooldownUntil(), in.load());
            case OVERLOADED -> (cooled && canStart)
                    ? new Result(FieldState.PROJECTING, Action.RESTORE, 0, in.cooldownUntil(), in.load())
                    : new Result(FieldState.OVERLOADED, Action.NONE, 0, in.cooldownUntil(), in.load());
        };
    }

    private static Result projecting(Inputs in) {
        // Overload is checked before energy, so an overloaded field starts its cooldown even while
        // starving, and its load resets to zero.
        if (in.breachable() && in.load() >= in.loadCapacity()) {
            long until = in.gameTime() + Math.max(0, in.overloadCooldownTicks());
            return new Result(FieldState.OVERLOADED, Action.COLLAPSE_OVERLOAD, 0, until, 0D);
        }
        if (in.energy() < in.drawPerTick()) {
            // Starved ticks count up while energy is below one tick's draw; with a grace of 3, the
            // fourth short tick collapses to BROWNOUT.
            int starved = in.brownoutTicks() + 1;
            if (starved > Math.max(0, in.brownoutGraceTicks())) {
                return new Result(FieldState.BROWNOUT, Action.COLLAPSE_BROWNOUT, 0, in.cooldownUntil(), in.load());
            }
            return new Result(FieldState.PROJECTING, Action.NONE, starved, in.cooldownUntil(), in.load());
        }
        // A fully powered tick clears the starved count.
        return new Result(FieldState.PROJECTING, Action.NONE, 0, in.cooldownUntil(), in.load());
    }
}
