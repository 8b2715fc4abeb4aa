// Stand-in for NeroLandCore's LinkModuleInfo: how a mod describes its companion-app module.
package za.co.weldedor.nerolandcore.link;

import java.util.List;

public record LinkModuleInfo(String moduleId, String version, int schemaVersion, List<String> sections,
        List<String> actions) {

    public LinkModuleInfo {
        sections = List.copyOf(sections);
        actions = List.copyOf(actions);
    }
}
