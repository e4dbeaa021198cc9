// Stand-in for Minecraft's com.mojang.blaze3d.audio.Channel: one OpenAL source. It also carries
// what the mod's mixins would add to the channel: its source id and generation accessors, the
// sound start identity slot and the sound's evaluation when it starts playing, the source lifecycle reports, and the multipath renderer's mirror of every play, pitch, volume,
// attenuation, pause and stop.
package com.mojang.blaze3d.audio;

import javax.annotation.Nullable;

import org.lwjgl.openal.AL10;

import com.brivenia.soundphysics.AudioSourceGenerationCarrier;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.mixin.ChannelAccessor;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;

import net.minecraft.world.phys.Vec3;

public final class Channel implements SoundStartOwnership.Carrier, ChannelAccessor, AudioSourceGenerationCarrier {
    private final int source;
    private final long generation;
    private final SoundStartOwnership.Slot soundStart = new SoundStartOwnership.Slot();
    @Nullable
    private SoundStartOwnership.Resolution startResolution;
    private boolean destroyed;
    private Vec3 position = Vec3.ZERO;

    private Channel(int source) {
        this.source = source;
        this.generation = AudioSourceLifecycle.onSourceCreated(source);
    }

    @Nullable
    static Channel create() {
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    public int source() {
        return source;
    }

    public long generation() {
        return generation;
    }

    @Override
    public int getSource() {
        return source;
    }

    @Override
    public long spra$sourceGeneration() {
        return generation;
    }

    /**
     * The identity the sound start bound to this channel, or the fallback, as consumed by play.
     */
    @Nullable
    public SoundStartOwnership.Resolution startResolution() {
        return startResolution;
    }

    @Override
    public void spra$bindSoundStart(SoundStartOwnership.StartIdentity identity) {
        soundStart.bind(identity);
    }

    @Override
    public void spra$clearSoundStart() {
        soundStart.clear();
    }

    public void attachStaticBuffer(int buffer) {
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
    }

    public void play() {
        startResolution = soundStart.consumeOrFallback(() -> null);
        SoundPhysics.onPlaySound(source, generation, startResolution, position);
        AL10.alSourcePlay(source);
        MultipathAudioRenderer.afterParentPlay(source, generation);
    }

    public void pause() {
        if (playing()) {
            AL10.alSourcePause(source);
            MultipathAudioRenderer.onParentPaused(source, generation, true);
        }
    }

    public void unpause() {
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PAUSED) {
            AL10.alSourcePlay(source);
            MultipathAudioRenderer.onParentPaused(source, generation, false);
        }
    }

    public void stop() {
        // Minecraft's stop acts only while the channel is still initialized. This stub stops the
        // source and notifies the renderer even after destroy or forget.
        AL10.alSourceStop(source);
        MultipathAudioRenderer.destroyParent(source, generation, "channel_stop");
    }

    public boolean playing() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public boolean stopped() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        spra$clearSoundStart();
        MultipathAudioRenderer.destroyParent(source, generation, "channel_destroy");
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
        AudioSourceLifecycle.onSourceDestroyed(source);
    }

    /**
     * The context that held the source is gone: only the bookkeeping is left to drop.
     */
    public void forget() {
        destroyed = true;
        spra$clearSoundStart();
        AudioSourceLifecycle.onSourceDestroyed(source);
    }

    public void setSelfPosition(Vec3 position) {
        this.position = position;
        AL10.alSource3f(source, AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
        MultipathAudioRenderer.onParentPitch(source, generation, pitch);
    }

    public void setLooping(boolean looping) {
        AL10.alSourcei(source, AL10.AL_LOOPING, looping ? AL10.AL_TRUE : AL10.AL_FALSE);
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
        MultipathAudioRenderer.onParentVolume(source, generation, volume);
    }

    public void disableAttenuation() {
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0.0F);
        MultipathAudioRenderer.onParentAttenuationChanged(source, generation);
    }

    /**
     * Linear falloff from full gain at the source to silence at the given distance.
     */
    public void linearAttenuation(float distance) {
        // Minecraft's linearAttenuation also switches the source's distance model to linear
        // distance. This stub sets only reference distance, maximum distance and rolloff.
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 0.0F);
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, distance);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1.0F);
        MultipathAudioRenderer.onParentAttenuation(source, generation, 0.0F, distance, 1.0F);
    }

    public void setRelative(boolean relative) {
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, relative ? AL10.AL_TRUE : AL10.AL_FALSE);
    }
}
