package com.brivenia.soundphysics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * The EFX environment of the sound sources: four reverb auxiliary slots shared by all sources,
 * and per source a low-pass direct filter and four low-pass send filters. It is built when the
 * audio library opens a context and released before the library closes it.
 */
public final class SoundPhysics {
    static final int SEND_COUNT = 4;
    /**
     * Reverb decay times of the four slots, from a small room to a large hall, in seconds.
     */
    private static final float[] SLOT_DECAY_SECONDS = {0.3F, 0.8F, 1.6F, 3.2F};
    private static final Object LOCK = new Object();

    private static int[] slots = new int[0];
    private static int[] effects = new int[0];
    private static long environmentEpoch;
    private static final Map<Integer, Environment> MULTIPATH_ENVIRONMENTS = new HashMap<>();

    private SoundPhysics() {
    }

    /**
     * Called by the audio library once its context is current: starts a new context epoch and
     * builds the reverb slots when the device offers EFX.
     */
    public static void init() {
        synchronized (LOCK) {
            OpenAlContextLifecycle.onContextCreated();
            MULTIPATH_ENVIRONMENTS.clear();
            slots = new int[0];
            effects = new int[0];
            long device = ALC10.alcGetContextsDevice(ALC10.alcGetCurrentContext());
            if (device == 0L || !ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) {
                Loggers.warn("EFX is not available; sound physics environment disabled");
                return;
            }
            int[] newSlots = new int[SEND_COUNT];
            int[] newEffects = new int[SEND_COUNT];
            for (int i = 0; i < SEND_COUNT; i++) {
                newSlots[i] = EXTEfx.alGenAuxiliaryEffectSlots();
                newEffects[i] = EXTEfx.alGenEffects();
                EXTEfx.alEffecti(newEffects[i], EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                EXTEfx.alEffectf(newEffects[i], EXTEfx.AL_REVERB_DECAY_TIME, SLOT_DECAY_SECONDS[i]);
                EXTEfx.alAuxiliaryEffectSloti(newSlots[i], EXTEfx.AL_EFFECTSLOT_EFFECT, newEffects[i]);
                EXTEfx.alAuxiliaryEffectSlotf(newSlots[i], EXTEfx.AL_EFFECTSLOT_GAIN, 1.0F);
            }
            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) {
                Loggers.warn("EFX setup failed with OpenAL error {}; sound physics environment disabled", error);
                return;
            }
            slots = newSlots;
            effects = newEffects;
            environmentEpoch = OpenAlContextLifecycle.epoch();
            Loggers.log("EFX environment ready with {} reverb slots", SEND_COUNT);
        }
    }

    /**
     * Called before the audio library closes its context: frees every filter, slot and effect, and
     * ends the context epoch.
     */
    public static void releaseEnvironment() {
        synchronized (LOCK) {
            if (OpenAlContextLifecycle.isCurrent(environmentEpoch)) {
                for (Integer sourceId : MULTIPATH_ENVIRONMENTS.keySet().toArray(Integer[]::new)) {
                    release(sourceId, MULTIPATH_ENVIRONMENTS.get(sourceId).allocationEpoch(), true);
                }
                for (int i = 0; i < slots.length; i++) {
                    EXTEfx.alAuxiliaryEffectSloti(slots[i], EXTEfx.AL_EFFECTSLOT_EFFECT, EXTEfx.AL_EFFECT_NULL);
                    EXTEfx.alDeleteAuxiliaryEffectSlots(slots[i]);
                    EXTEfx.alDeleteEffects(effects[i]);
                }
            }
            MULTIPATH_ENVIRONMENTS.clear();
            slots = new int[0];
            effects = new int[0];
            environmentEpoch = 0L;
            OpenAlContextLifecycle.onContextDestroyed();
        }
    }

    /**
     * True while the reverb slots exist in the current context and multipath is enabled.
     */
    public static boolean multipathEnvironmentReady() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        synchronized (LOCK) {
            return slots.length == SEND_COUNT && OpenAlContextLifecycle.isCurrent(environmentEpoch)
                    && (config == null || config.multipathEnabled.get());
        }
    }

    /**
     * True when the last environment applied to this allocation of the source, in this context,
     * had exactly these values.
     */
    public static boolean multipathEnvironmentConfirmed(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                        float airAbsorption, float[] sendGains, float[] sendCutoffs) {
        synchronized (LOCK) {
            Environment applied = MULTIPATH_ENVIRONMENTS.get(sourceId);
            return applied != null && applied.allocationEpoch() == allocationEpoch
                    && applied.contextEpoch() == environmentEpoch
                    && OpenAlContextLifecycle.isCurrent(environmentEpoch)
                    && applied.sameValues(gain, cutoff, airAbsorption, sendGains, sendCutoffs);
        }
    }

    public static boolean applyMultipathEnvironment(int sourceId, float gain, float cutoff, float airAbsorption,
                                                    float[] sendGains, float[] sendCutoffs) {
        return applyMultipathEnvironment(sourceId, 0L, gain, cutoff, airAbsorption, sendGains, sendCutoffs);
    }

    /**
     * Writes the route's direct low-pass (gain and high-frequency gain), its air absorption, and
     * one low-pass send into each reverb slot. The filters belong to this allocation of the source
     * id; another allocation's filters are freed first.
     */
    public static boolean applyMultipathEnvironment(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                    float airAbsorption, float[] sendGains, float[] sendCutoffs) {
        synchronized (LOCK) {
            if (slots.length != SEND_COUNT || !OpenAlContextLifecycle.isCurrent(environmentEpoch)) {
                return false;
            }
            Environment current = MULTIPATH_ENVIRONMENTS.get(sourceId);
            if (current != null && current.allocationEpoch() != allocationEpoch) {
                release(sourceId, current.allocationEpoch(), false);
                current = null;
            }
            int directFilter = current == null ? EXTEfx.alGenFilters() : current.directFilter();
            int[] sendFilters = current == null ? new int[SEND_COUNT] : current.sendFilters();
            if (current == null) {
                for (int i = 0; i < SEND_COUNT; i++) {
                    sendFilters[i] = EXTEfx.alGenFilters();
                }
            }
            AL10.alGetError();
            lowPass(directFilter, unit(gain), unit(cutoff));
            AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, directFilter);
            AL10.alSourcef(sourceId, EXTEfx.AL_AIR_ABSORPTION_FACTOR, Math.max(0.0F, Math.min(10.0F, finite(airAbsorption))));
            for (int i = 0; i < SEND_COUNT; i++) {
                lowPass(sendFilters[i], unit(at(sendGains, i, 0.0F)), unit(at(sendCutoffs, i, 1.0F)));
                AL11.alSource3i(sourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, slots[i], i, sendFilters[i]);
            }
            boolean success = AL10.alGetError() == AL10.AL_NO_ERROR;
            MULTIPATH_ENVIRONMENTS.put(sourceId, new Environment(allocationEpoch, environmentEpoch, directFilter,
                    sendFilters, success ? gain : Float.NaN, cutoff, airAbsorption, copy(sendGains), copy(sendCutoffs)));
            return success;
        }
    }

    public static void releaseMultipathEnvironment(int sourceId) {
        synchronized (LOCK) {
            Environment current = MULTIPATH_ENVIRONMENTS.get(sourceId);
            if (current != null) {
                release(sourceId, current.allocationEpoch(), true);
            }
        }
    }

    /**
     * Frees this allocation's filters, detaching them from the source first when asked. A newer
     * allocation of the same id is left alone.
     */
    public static void releaseMultipathEnvironment(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
        synchronized (LOCK) {
            release(sourceId, allocationEpoch, detachCurrentSource);
        }
    }

    private static void release(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
        Environment current = MULTIPATH_ENVIRONMENTS.get(sourceId);
        if (current == null || current.allocationEpoch() != allocationEpoch) {
            return;
        }
        MULTIPATH_ENVIRONMENTS.remove(sourceId);
        if (current.contextEpoch() != environmentEpoch || !OpenAlContextLifecycle.isCurrent(environmentEpoch)) {
            return;
        }
        if (detachCurrentSource && AL10.alIsSource(sourceId)) {
            AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
            for (int i = 0; i < SEND_COUNT; i++) {
                AL11.alSource3i(sourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, EXTEfx.AL_EFFECTSLOT_NULL, i,
                        EXTEfx.AL_FILTER_NULL);
            }
        }
        EXTEfx.alDeleteFilters(current.directFilter());
        EXTEfx.alDeleteFilters(current.sendFilters());
        AL10.alGetError();
    }

    private static void lowPass(int filter, float gain, float gainHighFrequency) {
        EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, gain);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, gainHighFrequency);
    }

    private static float at(float[] values, int index, float fallback) {
        return values != null && index < values.length ? values[index] : fallback;
    }

    private static float unit(float value) {
        return Math.max(0.0F, Math.min(1.0F, finite(value)));
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    private static float[] copy(float[] values) {
        return values == null ? new float[0] : values.clone();
    }

    /**
     * The filters and values last applied to one allocation of a source; a failed apply records a
     * NaN gain, so it never confirms.
     */
    private record Environment(long allocationEpoch, long contextEpoch, int directFilter, int[] sendFilters,
                               float gain, float cutoff, float airAbsorption, float[] sendGains,
                               float[] sendCutoffs) {
        boolean sameValues(float otherGain, float otherCutoff, float otherAir, float[] otherSendGains,
                           float[] otherSendCutoffs) {
            return Float.floatToIntBits(gain) == Float.floatToIntBits(otherGain)
                    && Float.floatToIntBits(cutoff) == Float.floatToIntBits(otherCutoff)
                    && Float.floatToIntBits(airAbsorption) == Float.floatToIntBits(otherAir)
                    && Arrays.equals(sendGains, otherSendGains) && Arrays.equals(sendCutoffs, otherSendCutoffs);
        }
    }
}
