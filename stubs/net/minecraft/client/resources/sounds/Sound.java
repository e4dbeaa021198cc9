// Stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound (the resource a sound event resolved to).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public final class Sound {
    private final ResourceLocation location;
    private final boolean stream;
    private final int attenuationDistance;

    /**
     * This holds three fields; Minecraft's Sound also carries volume, pitch, weight, type and
     * preload.
     */
    public Sound(ResourceLocation location, boolean stream, int attenuationDistance) {
        this.location = location;
        this.stream = stream;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public boolean shouldStream() {
        return stream;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
