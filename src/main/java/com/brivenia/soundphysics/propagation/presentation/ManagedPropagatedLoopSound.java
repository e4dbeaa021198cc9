/*
 * A looping Minecraft sound instance used as a proxy, whose position, pitch and volume are pushed
 * in by callers instead of worked out in tick. The engine volume is the authored volume times the
 * proxy gain, so the proxy starts silent and is heard only when both are above zero; the pitch
 * follows the cleaned authored pitch. It also carries Doppler motion, emitter metadata and an
 * optional propeller observation, which the spra$ accessors expose. It records which installed
 * sound resource its event should resolve to, so a backend can check that the engine picked that
 * resource.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.propeller.ManagedPropellerEmitterSound;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservation;

import java.util.Objects;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Looping proxy sound whose position, pitch and gain are set externally. */
public final class ManagedPropagatedLoopSound extends AbstractTickableSoundInstance
        implements ManagedLongRangeSound, PropagatedProxySound, ManagedPropellerEmitterSound {
    /**
     * Never null after construction; both constructor and update reject null motion and metadata.
     */
    private ManagedDopplerMotion motion;
    private ManagedLongRangeEmitterMetadata metadata;
    /**
     * Starts at 0, so the engine volume stays 0 until update gives a volume, even if a gain is set
     * first.
     */
    private float authoredVolume;
    private float authoredPitch = 1.0F;
    private float proxyGain;
    /**
     * Compared with the location of the Sound the engine selected; a mismatch makes a backend
     * report the proxy as not ready.
     */
    private final ResourceLocation expectedInstalledResource;
    /**
     * Null until updatePropellerObservation is called and again after clearPropellerObservation;
     * the accessor returns null in those cases.
     */
    private PropellerEmitterObservation propellerObservation;

    public ManagedPropagatedLoopSound(
            ResourceLocation soundEventId,
            SoundSource source,
            Attenuation attenuation,
            Vec3 initialPosition,
            ManagedDopplerMotion initialMotion,
            ManagedLongRangeEmitterMetadata initialMetadata) {
        // Derives the expected resource from the event id; only the two propeller events map to a
        // different location.
        this(
                soundEventId,
                expectedInstalledResource(soundEventId),
                source,
                attenuation,
                initialPosition,
                initialMotion,
                initialMetadata);
    }

    public ManagedPropagatedLoopSound(
            ResourceLocation soundEventId,
            ResourceLocation expectedInstalledResource,
            SoundSource source,
            Attenuation attenuation,
            Vec3 initialPosition,
            ManagedDopplerMotion initialMotion,
            ManagedLongRangeEmitterMetadata initialMetadata) {
        super(
                SoundEvent.createVariableRangeEvent(Objects.requireNonNull(soundEventId, "soundEventId")),
                Objects.requireNonNull(source, "source"),
                SoundInstance.createUnseededRandom());
        this.expectedInstalledResource =
                Objects.requireNonNull(expectedInstalledResource, "expectedInstalledResource");
        this.attenuation = Objects.requireNonNull(attenuation, "attenuation");
        // Looping, no start delay and volume 0; together with canStartSilent this lets the engine
        // start the proxy while it is still inaudible.
        this.looping = true;
        this.delay = 0;
        this.volume = 0.0F;
        this.pitch = 1.0F;
        this.motion = Objects.requireNonNull(initialMotion, "initialMotion");
        this.metadata = Objects.requireNonNull(initialMetadata, "initialMetadata");
        // Throws on a non-finite coordinate, so a proxy can never be built at a NaN or infinite
        // position.
        this.setPosition(initialPosition);
    }

    public void update(
            Vec3 position,
            float newAuthoredVolume,
            float newPitch,
            float newProxyGain,
            ManagedDopplerMotion newMotion,
            ManagedLongRangeEmitterMetadata newMetadata) {
        this.setPosition(position);
        // Bad input falls back instead of throwing: a NaN or negative volume becomes 0 and a
        // non-positive or NaN pitch becomes 1.0.
        this.authoredVolume = finiteNonNegative(newAuthoredVolume) ? newAuthoredVolume : 0.0F;
        this.authoredPitch = finitePositive(newPitch) ? newPitch : 1.0F;
        this.pitch = this.authoredPitch;
        // Must follow the authoredVolume assignment, since setProxyGain recomputes volume from the
        // authored volume just stored.
        this.setProxyGain(newProxyGain);
        this.motion = Objects.requireNonNull(newMotion, "newMotion");
        this.metadata = Objects.requireNonNull(newMetadata, "newMetadata");
    }

    /** Marks the proxy as stopped. */
    public void finish() {
        this.stop();
    }

    @Override
    public void tick() {
        // State is driven externally through update(...).
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public boolean canPlaySound() {
        // Once finish has run the instance reports stopped, and this tells the engine not to play
        // it.
        return !this.isStopped();
    }

    @Override
    public ManagedDopplerMotion spra$managedDopplerMotion() {
        return this.motion;
    }

    @Override
    public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
        return this.metadata;
    }

    public float authoredVolume() {
        return this.authoredVolume;
    }

    public float authoredPitch() {
        return this.authoredPitch;
    }

    public float proxyGain() {
        return this.proxyGain;
    }

    public void setProxyGain(float newProxyGain) {
        // Out-of-range gains are zeroed, not clamped: 1.5 or NaN gives 0 and silence. Example:
        // authored 0.8 times gain 0.5 gives engine volume 0.4.
        this.proxyGain = finiteUnit(newProxyGain) ? newProxyGain : 0.0F;
        this.volume = this.authoredVolume * this.proxyGain;
    }

    public ResourceLocation expectedInstalledResource() {
        return this.expectedInstalledResource;
    }

    public void updatePropellerObservation(PropellerEmitterObservation observation) {
        this.propellerObservation = Objects.requireNonNull(observation, "observation");
    }

    public void clearPropellerObservation() {
        this.propellerObservation = null;
    }

    @Override
    public PropellerEmitterObservation spra$managedPropellerObservation() {
        return this.propellerObservation;
    }

    /**
     * Returns the engine volume, the product of authored volume and proxy gain, not the authored
     * volume alone.
     */
    public float presentationVolumeMultiplier() {
        return this.volume;
    }

    private void setPosition(Vec3 position) {
        Objects.requireNonNull(position, "position");
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            throw new IllegalArgumentException("Proxy position must be finite");
        }
        this.x = position.x;
        this.y = position.y;
        this.z = position.z;
    }

    private static boolean finiteNonNegative(float value) {
        return Float.isFinite(value) && value >= 0.0F;
    }

    private static boolean finitePositive(float value) {
        return Float.isFinite(value) && value > 0.0F;
    }

    private static boolean finiteUnit(float value) {
        return Float.isFinite(value) && value >= 0.0F && value <= 1.0F;
    }

    private static ResourceLocation expectedInstalledResource(ResourceLocation eventId) {
        // Aeronautics propeller events resolve to their installed loop resources.
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(eventId)) {
            return ResourceLocation.fromNamespaceAndPath("aeronautics", "block/propeller_bearing/large_loop");
        }
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(eventId)) {
            return ResourceLocation.fromNamespaceAndPath("aeronautics", "block/propeller_bearing/small_loop");
        }
        // Any other event id is expected to resolve to a resource with the same location.
        return eventId;
    }
}
