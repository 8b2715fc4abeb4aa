// Stand-in for NeroLandCore's LinkActionHandler: runs the companion app's actions for a module.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

public interface LinkActionHandler {

    String moduleId();

    List<String> actionIds();

    /** Whether the action may run while the player is not on the server. */
    boolean allowOffline(String actionId);

    LinkActionResult execute(UUID player, String actionId, JsonObject params);
}
