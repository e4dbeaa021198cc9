package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Resolves what a playing sound says about the emitter behind it. Sounds of another mod answer
 * through a sidecar provider that its compatibility gate installs; without one, they are plain
 * sounds.
 */
public final class ManagedLongRangeEmitterResolver {
    /**
     * An atomic reference, so an install or clear made on any thread is seen by the next resolve.
     */
    private static final AtomicReference<SidecarProvider> SIDECAR = new AtomicReference<>();

    private ManagedLongRangeEmitterResolver() {
    }

    public static void installSidecarProvider(SidecarProvider provider) {
        // Replaces whichever provider is installed, so only one answers at a time.
        SIDECAR.set(provider);
    }

    /**
     * Clears the sidecar only when it is this provider, so clearing one that was never installed,
     * or was replaced, changes nothing.
     */
    public static void clearSidecarProvider(SidecarProvider provider) {
        SIDECAR.compareAndSet(provider, null);
    }

    /**
     * The thruster behind a sound, when the installed sidecar knows it.
     */
    @Nullable
    public static CreatePropulsionThrusterAudio.ThrusterView resolveThruster(SoundInstance sound) {
        SidecarProvider provider = SIDECAR.get();
        // With no provider installed, or a null sound, the answer is null and no provider is
        // asked.
        return provider == null || sound == null ? null : provider.resolveView(sound);
    }

    @FunctionalInterface
    public interface SidecarProvider {
        @Nullable
        CreatePropulsionThrusterAudio.ThrusterView resolveView(SoundInstance sound);
    }
}
