/*
 * Decides once per init call whether the thruster acoustics for the Create Propulsion addon may
 * run, and publishes the outcome through volatile fields read by supported() and
 * installedVersion(). It first resets to the disabled state and removes the sidecar provider. It
 * then checks, in order, that the addon is loaded, that its trimmed version string equals
 * SUPPORTED_VERSION exactly, and that one moving-sound class can be found. Only when all three
 * pass does it enable CreatePropulsionThrusterAudio, install the provider and set supported. Each
 * failing step instead disables the audio with a reason string.
 */
package com.brivenia.soundphysics.integration.createpropulsion;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterResolver;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public final class CreatePropulsionCompatibility {
    private static final String MOD_ID = "createpropulsion";
    private static final String SUPPORTED_VERSION = "1.1.5";

    /** Long-range routing is installed only for the supported version. */
    private static final ManagedLongRangeEmitterResolver.SidecarProvider PROVIDER =
            CreatePropulsionThrusterAudio::resolveView;
    /**
     * Volatile so that threads other than the one running init see the values written by the
     * latest init call.
     */
    private static volatile boolean supported;
    private static volatile String installedVersion = "absent";

    private CreatePropulsionCompatibility() {
    }

    public static void init() {
        // Resetting before any check makes init repeatable: a second call starts disabled and
        // removes a provider left from an earlier successful call.
        supported = false;
        installedVersion = "absent";
        ManagedLongRangeEmitterResolver.clearSidecarProvider(PROVIDER);
        if (!ModList.get().isLoaded(MOD_ID)) {
            CreatePropulsionThrusterAudio.disableCompatibility("addon_absent");
            return;
        }

        installedVersion = ModList.get().getModContainerById(MOD_ID)
                .map(CreatePropulsionCompatibility::version)
                .orElse("unknown");
        if (!SUPPORTED_VERSION.equals(installedVersion)) {
            CreatePropulsionThrusterAudio.disableCompatibility(
                    "unsupported_version_" + installedVersion);
            Loggers.warn(
                    "Create Propulsion acoustic integration disabled: unsupported version {} (expected {})",
                    installedVersion,
                    SUPPORTED_VERSION);
            return;
        }

        try {
            // Passing false for initialize only checks that the class can be found, without
            // running its static initializers; any Throwable, including linkage errors, falls into
            // the catch below.
            Class.forName(
                    "dev.createpropulsionsimulated.client.sound."
                            + "ThrusterLoopSoundController$MovingThrusterSound",
                    false,
                    Thread.currentThread().getContextClassLoader());
            CreatePropulsionThrusterAudio.enableCompatibility(installedVersion);
            ManagedLongRangeEmitterResolver.installSidecarProvider(PROVIDER);
            supported = true;
            Loggers.log("Enabled Create Propulsion {} long-range thruster acoustics", installedVersion);
        } catch (Throwable error) {
            CreatePropulsionThrusterAudio.disableCompatibility(
                    "moving_sound_class_unavailable_" + error.getClass().getSimpleName());
            // The provider is cleared again here because the install call may already have run
            // before a later step in the try block threw.
            ManagedLongRangeEmitterResolver.clearSidecarProvider(PROVIDER);
            Loggers.warn("Create Propulsion acoustic integration failed closed: {}", error.getMessage());
        }
    }

    public static boolean supported() {
        return supported;
    }

    public static String installedVersion() {
        return installedVersion;
    }

    private static String version(ModContainer container) {
        return container.getModInfo().getVersion().toString().trim();
    }
}
