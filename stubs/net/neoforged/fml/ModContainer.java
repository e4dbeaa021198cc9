// Stand-in for NeoForge's net.neoforged.fml.ModContainer: one loaded mod.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;

    public ModContainer(String modId) {
        // Uses version "0", whereas NeoForge's container takes its version from the mod's
        // metadata.
        this(modId, "0");
    }

    public ModContainer(String modId, String version) {
        this.modId = modId;
        DefaultArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        this.modInfo = () -> artifactVersion;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
