// Stand-in for NeroLandCore's LinkActionResult: an action's new state, or an error kind and message.
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

public record LinkActionResult(@Nullable JsonObject state, @Nullable Error error, @Nullable String message) {

    public enum Error {
        INTERNAL,
        VALIDATION,
        ACTION_DISABLED,
        NOT_OWNER,
        PLAYER_OFFLINE_REQUIRED
    }

    public static LinkActionResult ok(JsonObject state) {
        return new LinkActionResult(state == null ? new JsonObject() : state, null, null);
    }

    public static LinkActionResult error(Error error, String message) {
        return new LinkActionResult(null, java.util.Objects.requireNonNull(error), message);
    }
}
