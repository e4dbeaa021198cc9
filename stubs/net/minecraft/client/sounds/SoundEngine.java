// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: plays sound instances on
// OpenAL channels, ticks tickable sounds and keeps the listener at the player. Where the mod's
// mixins would, play() captures the sound start identity and binds it and the propeller bridge to
// the channel, telling the Create train client which source the sound got, the calculated volume
// goes through the propeller bridge, and each tick hands a moving sound's new position to
// SoundPhysics.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.mixin.SoundEngineAccessor;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.mojang.blaze3d.audio.Library;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SoundEngine implements SoundEngineAccessor {
    private final SoundManager soundManager;
    private final Library library = new Library();
    private ChannelAccess channelAccess;
    private boolean loaded;
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new IdentityHashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();

    SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    void loadLibrary() {
        library.init();
        channelAccess = new ChannelAccess(library);
        loaded = true;
    }

    @Override
    public Map<SoundInstance, ChannelAccess.ChannelHandle> getInstanceToChannel() {
        return instanceToChannel;
    }

    public void play(SoundInstance sound) {
        if (!loaded || !sound.canPlaySound()) {
            return;
        }
        Sound resolvedSound = sound.resolve(soundManager);
        if (resolvedSound == null) {
            return;
        }
        float volume = calculateVolume(sound);
        float pitch = Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
        if (volume <= 0.0F && !sound.canStartSilent()) {
            return;
        }
        boolean looping = sound.isLooping() && sound.getDelay() == 0;
        boolean linear = sound.getAttenuation() == SoundInstance.Attenuation.LINEAR;
        float attenuationDistance = Math.max(volume, 1.0F) * resolvedSound.getAttenuationDistance();
        Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        SoundStartOwnership.StartIdentity identity = SoundStartOwnership.capture(
                SoundInstanceResolver.resolve(sound), sound, sound.getSource(), resolvedSound.shouldStream());
        // This takes a channel at once from one pool. Minecraft picks the static or streaming pool
        // by shouldStream and creates the handle asynchronously.
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        if (handle == null) {
            SoundStartOwnership.recordUnavailableBinding(identity);
            return;
        }
        instanceToChannel.put(sound, handle);
        handle.execute(channel -> {
            channel.spra$bindSoundStart(identity);
            PropellerPropagationBridge.onSourceBound(sound, SoundInstanceResolver.resolve(sound), channel.source(),
                    channel.generation());
            CreateTrainLongRangeClient.onSourceBound(sound, channel.source(), channel.generation());
            channel.setPitch(pitch);
            channel.setVolume(volume);
            if (linear) {
                channel.linearAttenuation(attenuationDistance);
            } else {
                channel.disableAttenuation();
            }
            channel.setLooping(looping);
            channel.setSelfPosition(position);
            channel.setRelative(sound.isRelative());
            // Every sound plays the library's silent buffer. Minecraft loads the resolved sound's
            // audio as a static buffer or a stream.
            channel.attachStaticBuffer(library.silentBuffer());
            channel.play();
        });
        if (sound instanceof TickableSoundInstance tickable) {
            tickingSounds.add(tickable);
        }
    }

    /**
     * This clamps only the instance's own volume. Minecraft first multiplies it by the volume the
     * options set for the sound source's category.
     */
    private static float calculateVolume(SoundInstance sound) {
        return PropellerPropagationBridge.composeFinalVolume(sound, Mth.clamp(sound.getVolume(), 0.0F, 1.0F));
    }

    public boolean isActive(SoundInstance sound) {
        return instanceToChannel.containsKey(sound);
    }

    /**
     * This removes and releases the channel at once. Minecraft's stop only stops the channel and
     * leaves its removal to a later tick.
     */
    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        tickingSounds.remove(sound);
        if (handle != null) {
            handle.execute(channel -> channel.stop());
            handle.release();
        }
    }

    public void stopAll() {
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) {
            stop(sound);
        }
    }

    /**
     * Ticks tickable sounds and pushes their volume, pitch and position to their channels, then
     * releases the channels of sounds that have finished.
     */
    public void tick() {
        if (!loaded) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // The listener goes to the player's eye each tick, with no orientation. In Minecraft
            // the listener follows the main camera's position and facing.
            library.getListener().setListenerPosition(minecraft.player.getEyePosition());
        }
        for (TickableSoundInstance sound : List.copyOf(tickingSounds)) {
            if (sound.canPlaySound()) {
                sound.tick();
            }
            if (sound.isStopped()) {
                stop(sound);
                continue;
            }
            ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
            if (handle != null) {
                float volume = calculateVolume(sound);
                float pitch = Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
                Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
                handle.execute(channel -> {
                    channel.setVolume(volume);
                    channel.setPitch(pitch);
                    channel.setSelfPosition(position);
                    SoundPhysics.onSourceUpdate(sound, channel.source(), channel.generation(), position);
                });
            }
        }
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) {
            if (instanceToChannel.get(sound).isStopped()) {
                stop(sound);
            }
        }
    }

    /**
     * The game paused: every playing channel pauses until resume.
     */
    public void pause() {
        instanceToChannel.values().forEach(handle -> handle.execute(channel -> channel.pause()));
    }

    public void resume() {
        instanceToChannel.values().forEach(handle -> handle.execute(channel -> channel.unpause()));
    }

    /**
     * The audio device went away: every channel is forgotten, and the library is opened again.
     */
    void reloadAfterDeviceLoss() {
        if (!loaded) {
            return;
        }
        instanceToChannel.values().forEach(ChannelAccess.ChannelHandle::forget);
        instanceToChannel.clear();
        tickingSounds.clear();
        library.loseContext();
        library.init();
    }

    void destroy() {
        stopAll();
        if (loaded) {
            library.cleanup();
            loaded = false;
        }
    }
}
