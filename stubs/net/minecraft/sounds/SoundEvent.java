// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (a sound event id).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        // Keeps only the id, without the volume-based hearing range that Minecraft's
        // variable-range event has.
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
