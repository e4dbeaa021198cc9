// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo: a mod's version.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    /**
     * Only the version; NeoForge's holds much more.
     */
    ArtifactVersion getVersion();
}
