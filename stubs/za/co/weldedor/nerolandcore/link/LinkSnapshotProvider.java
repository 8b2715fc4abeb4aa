// Stand-in for NeroLandCore's LinkSnapshotProvider: answers the companion app's read requests.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;

public interface LinkSnapshotProvider {

    String moduleId();

    int schemaVersion();

    List<String> sections();

    JsonObject snapshot(UUID player, String section, Map<String, String> params);
}
