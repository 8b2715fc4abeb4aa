// Stand-in for NeoForge SPI's IModInfo: one mod's entry from its mods.toml.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** The id and version a mod declares. */
public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
