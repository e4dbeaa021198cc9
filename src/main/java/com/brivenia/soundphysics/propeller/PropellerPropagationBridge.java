package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Lets the sound engine and the lifecycle reach the propeller propagation provider that an
 * integration installs. Without a provider every entry point does nothing and volumes pass through
 * unchanged. No lock is taken here, since the sound engine calls in from its own thread.
 */
public final class PropellerPropagationBridge {
    /**
     * An atomic reference lets an install or clear on one thread be seen by the sound engine
     * thread without a lock.
     */
    private static final AtomicReference<Provider> PROVIDER = new AtomicReference<>();

    private PropellerPropagationBridge() {
    }

    /**
     * Replaces any installed provider without notice; the one it replaces gets no further calls
     * from here.
     */
    public static void installProvider(Provider provider) {
        PROVIDER.set(provider);
    }

    /**
     * Clears the provider only when it is this one, so a provider that was replaced cannot remove
     * its successor.
     */
    public static void clearProvider(Provider provider) {
        // Clearing a provider that is not the installed one does nothing.
        PROVIDER.compareAndSet(provider, null);
    }

    public static float composeFinalVolume(@Nullable SoundInstance sound, float existingVolume) {
        // The provider is read once into a local, so a clear that lands between the null check and
        // the call cannot make the call fail; every entry point below does the same.
        Provider provider = PROVIDER.get();
        // With no provider the engine's volume comes back unchanged.
        return provider == null ? existingVolume : provider.composeFinalVolume(sound, existingVolume);
    }

    public static void onSourceBound(@Nullable SoundInstance sound, @Nullable SoundInstanceResolver.ResolvedSound resolved,
                                     int sourceId, long generation) {
        Provider provider = PROVIDER.get();
        if (provider != null) {
            provider.onSourceBound(sound, resolved, sourceId, generation);
        }
    }

    public static void onSourceDestroyed(int sourceId, long generation) {
        Provider provider = PROVIDER.get();
        if (provider != null) {
            provider.onSourceDestroyed(sourceId, generation);
        }
    }

    public static void onAudioContextLost() {
        Provider provider = PROVIDER.get();
        if (provider != null) {
            provider.onAudioContextLost();
        }
    }

    public static void onAudioLibraryReset() {
        Provider provider = PROVIDER.get();
        if (provider != null) {
            provider.onAudioLibraryReset();
        }
    }

    public static void onWorldChanged(SpraLifecycleCoordinator.WorldChangedContext context) {
        Provider provider = PROVIDER.get();
        if (provider != null) {
            provider.onWorldChanged(context);
        }
    }

    public static void onDisconnect(SpraLifecycleCoordinator.DisconnectContext context) {
        Provider provider = PROVIDER.get();
        if (provider != null) {
            provider.onDisconnect(context);
        }
    }

    public static void onConfigurationReload(SpraLifecycleCoordinator.ConfigurationReloadContext context) {
        Provider provider = PROVIDER.get();
        if (provider != null) {
            provider.onConfigurationReload(context);
        }
    }

    public interface Provider {
        /**
         * The volume the engine gives the sound's channel, from the volume it calculated.
         */
        float composeFinalVolume(@Nullable SoundInstance sound, float existingVolume);

        /**
         * A channel's source was bound to the sound.
         */
        void onSourceBound(@Nullable SoundInstance sound, @Nullable SoundInstanceResolver.ResolvedSound resolved,
                           int sourceId, long generation);

        void onSourceDestroyed(int sourceId, long generation);

        /**
         * The context is gone, so its sources can no longer be touched.
         */
        void onAudioContextLost();

        /**
         * The library is about to clean up while its context is still current.
         */
        void onAudioLibraryReset();

        void onWorldChanged(SpraLifecycleCoordinator.WorldChangedContext context);

        void onDisconnect(SpraLifecycleCoordinator.DisconnectContext context);

        void onConfigurationReload(SpraLifecycleCoordinator.ConfigurationReloadContext context);
    }
}
