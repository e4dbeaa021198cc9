package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The native body or wheel loop of one train segment, placed and levelled by the long-range client.
 * Its volume is the authored volume times the propagation gain, which falls while a delayed proxy
 * takes the loop over.
 */
final class TrainBodyManagedSound extends AbstractTickableSoundInstance {
    static final ResourceLocation BODY_LOOP_MARKER_ID =
            ResourceLocation.fromNamespaceAndPath(SoundPhysicsMod.MODID, "create_train_body_loop");
    static final ResourceLocation WHEEL_LOOP_MARKER_ID =
            ResourceLocation.fromNamespaceAndPath(SoundPhysicsMod.MODID, "create_train_wheel_loop");

    private float authoredVolume;
    private double propagationGain;

    TrainBodyManagedSound(TrainBodyNativeExteriorMix.ComponentRole role, double initialPropagationGain) {
        super(SoundEvent.createVariableRangeEvent(role == TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP
                        ? BODY_LOOP_MARKER_ID : WHEEL_LOOP_MARKER_ID),
                SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.looping = true;
        this.delay = 0;
        this.attenuation = Attenuation.LINEAR;
        this.propagationGain = initialPropagationGain;
    }

    void update(Vec3 position, float newAuthoredVolume, float newPitch) {
        this.x = position.x;
        this.y = position.y;
        this.z = position.z;
        this.authoredVolume = newAuthoredVolume;
        this.pitch = newPitch;
        this.volume = (float) (authoredVolume * propagationGain);
    }

    /**
     * A gain outside 0 to 1, or not finite, leaves the loop at full level rather than muting it.
     */
    void applyPropagationGain(double gain) {
        this.propagationGain = Double.isFinite(gain) && gain >= 0.0D && gain <= 1.0D ? gain : 1.0D;
        this.volume = (float) (authoredVolume * propagationGain);
    }

    void finish() {
        this.stop();
    }

    @Override
    public void tick() {
        // State is driven by the long-range client through update(...).
    }

    @Override
    public boolean canStartSilent() {
        // A loop already handed to its proxy starts at zero gain and must still get a channel.
        return true;
    }
}
