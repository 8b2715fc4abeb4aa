// Stand-in for Maven's ArtifactVersion, as FML reports a mod's version: only what the mod reads.
package org.apache.maven.artifact.versioning;

/** A version; its {@link Object#toString()} is the version as written in the mods.toml. */
public interface ArtifactVersion {
}
