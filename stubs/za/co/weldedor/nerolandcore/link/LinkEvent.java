// Stand-in for NeroLandCore's LinkEvent: a push from a module to the companion app.
package za.co.weldedor.nerolandcore.link;

import java.util.UUID;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/** {@code player} is the one recipient; null would mean a broadcast, which this mod never sends. */
public record LinkEvent(String moduleId, String topic, @Nullable UUID player, JsonObject payload) {

    public static LinkEvent forPlayer(String module, String topic, UUID player, JsonObject payload) {
        if (player == null) {
            throw new IllegalArgumentException("a player event needs a player");
        }
        return new LinkEvent(module, topic, player, payload == null ? new JsonObject() : payload);
    }
}
