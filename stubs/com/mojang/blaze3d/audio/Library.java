// Stand-in for Minecraft's com.mojang.blaze3d.audio.Library: opens the OpenAL device and context and hands out channels.
// Where the mod's mixins would, init hands the new context to SoundPhysics.init and cleanup first
// runs the mod's orderly pre-cleanup.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.system.MemoryUtil;

import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;

public final class Library {
    private static final int SILENT_SAMPLE_RATE = 22050;

    private long device;
    private long context;
    private int silentBuffer;
    private final Listener listener = new Listener();

    /**
     * Opens the default device (OpenAL Soft; ALSOFT_DRIVERS=null mixes to no output) with
     * auxiliary sends for EFX, and makes its context current.
     */
    public void init() {
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == MemoryUtil.NULL) {
            throw new IllegalStateException("Failed to open OpenAL device");
        }
        ALCCapabilities deviceCapabilities = ALC.createCapabilities(device);
        int[] attributes = deviceCapabilities.ALC_EXT_EFX
                ? new int[] {EXTEfx.ALC_MAX_AUXILIARY_SENDS, 4, 0}
                : new int[] {0};
        context = ALC10.alcCreateContext(device, attributes);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(deviceCapabilities);
        AL10.alDistanceModel(AL11.AL_LINEAR_DISTANCE_CLAMPED);
        silentBuffer = AL10.alGenBuffers();
        ByteBuffer silence = MemoryUtil.memCalloc(SILENT_SAMPLE_RATE * 2);
        try {
            AL10.alBufferData(silentBuffer, AL10.AL_FORMAT_MONO16, silence, SILENT_SAMPLE_RATE);
        } finally {
            MemoryUtil.memFree(silence);
        }
        SoundPhysics.init();
    }

    /**
     * One second of generated silence, shared by every channel: no sound assets are needed.
     */
    public int silentBuffer() {
        return silentBuffer;
    }

    @Nullable
    public Channel acquireChannel() {
        return Channel.create();
    }

    public void releaseChannel(Channel channel) {
        channel.destroy();
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Where the mod's mixin would, the mod's owners release their live audio first, while the
     * context is still current.
     */
    public void cleanup() {
        SpraLifecycleCoordinator.beforeOrderlyLibraryCleanup();
        AL10.alDeleteBuffers(silentBuffer);
        close();
    }

    /**
     * The device went away: nothing can be freed any more, and the mod is told so where its
     * mixin would.
     */
    public void loseContext() {
        OpenAlContextLifecycle.onContextLost();
        close();
    }

    private void close() {
        ALC10.alcMakeContextCurrent(MemoryUtil.NULL);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        device = MemoryUtil.NULL;
        context = MemoryUtil.NULL;
    }
}
