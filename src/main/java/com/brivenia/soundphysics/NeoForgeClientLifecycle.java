/*
 * Adapts NeoForge client events and the runtime lifecycle bridge's per-owner callbacks into resets
 * of the sound integrations. install() registers one shared instance as the bridge's provider, and
 * onLoggingOut forwards the NeoForge logging-out event to the lifecycle coordinator. World changes
 * and disconnects fully reset the named owner. Configuration reloads only reapply Sable snapshot
 * settings, and the pre-cleanup hook resets only the live audio presentation of the Create train
 * owners. Every Create call is gated on CreateTrainCompatibility.supported() and every Sable call
 * on the "sable" mod being loaded.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.client.CreateStationaryWhistleClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSoundscapeMixClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainSteamChuffClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainStopClient;
import com.brivenia.soundphysics.integration.create.client.CreateTrainWhistleClient;
import com.brivenia.soundphysics.integration.create.contraption.CreateContraptionAcousticIntegration;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Adapts NeoForge/Mojang lifecycle points to the owner-based SPRA lifecycle bridge. */
public final class NeoForgeClientLifecycle implements ClientRuntimeLifecycleBridge.Provider {
    /**
     * The only instance, because the constructor is private; install() hands this same object to
     * the bridge.
     */
    private static final NeoForgeClientLifecycle INSTANCE = new NeoForgeClientLifecycle();

    private NeoForgeClientLifecycle() {
    }

    /**
     * Registers the singleton as the bridge's provider; the overrides below are reached through
     * the bridge only after this has run.
     */
    public static void install() {
        ClientRuntimeLifecycleBridge.installProvider(INSTANCE);
    }

    /**
     * The event's contents are unused; a fixed label naming the NeoForge event is the only reason
     * passed to the coordinator.
     */
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        SpraLifecycleCoordinator.onDisconnect("NeoForge ClientPlayerNetworkEvent.LoggingOut");
    }

    @Override
    public void onWorldChanged(final ClientRuntimeLifecycleBridge.Owner owner, final SpraLifecycleCoordinator.WorldChangedContext context) {
        // Builds a reason such as "world_changed: " followed by the context's reason; among the
        // owners, only the flight recorder receives it.
        resetOwner(owner, "world_changed: " + context.reason());
    }

    @Override
    public void onDisconnect(final ClientRuntimeLifecycleBridge.Owner owner, final SpraLifecycleCoordinator.DisconnectContext context) {
        resetOwner(owner, "disconnect: " + context.reason());
    }

    @Override
    public void onConfigurationReload(
        final ClientRuntimeLifecycleBridge.Owner owner,
        final SpraLifecycleCoordinator.ConfigurationReloadContext context
    ) {
        // Checked first, so a reload never reaches the Sable integration unless that mod is
        // loaded; every other owner ignores reloads.
        if (!sableLoaded()) {
            return;
        }
        if (owner == ClientRuntimeLifecycleBridge.Owner.SABLE_ACOUSTIC_SNAPSHOTS) {
            SableAcousticIntegration.applySnapshotConfigurationForLifecycle();
        }
    }

    @Override
    public void beforeOrderlyLibraryCleanup(
        final ClientRuntimeLifecycleBridge.Owner owner,
        final SpraLifecycleCoordinator.OrderlyLibraryPreCleanupContext context
    ) {
        // Only the owner's live audio presentation is reset here; its other state is left intact.
        resetLiveAudioOwner(owner);
    }

    /**
     * Handles only the six Create train and whistle owners. The flight recorder, Sable snapshot
     * and contraption acoustic owners, like any other owner, fall to default, so library cleanup
     * leaves them untouched.
     */
    private static void resetLiveAudioOwner(final ClientRuntimeLifecycleBridge.Owner owner) {
        switch (owner) {
            case CREATE_TRAIN_LONG_RANGE:
                if (createTrainsSupported()) {
                    CreateTrainLongRangeClient.resetAudioPresentationForLifecycle();
                }
                break;
            case CREATE_TRAIN_STEAM_CHUFF:
                if (createTrainsSupported()) {
                    CreateTrainSteamChuffClient.resetAudioPresentationForLifecycle();
                }
                break;
            case CREATE_TRAIN_WHISTLE:
                if (createTrainsSupported()) {
                    CreateTrainWhistleClient.resetAudioPresentationForLifecycle();
                }
                break;
            case CREATE_TRAIN_STOP:
                if (createTrainsSupported()) {
                    CreateTrainStopClient.resetAudioPresentationForLifecycle();
                }
                break;
            case CREATE_STATIONARY_WHISTLE:
                if (createTrainsSupported()) {
                    CreateStationaryWhistleClient.resetAudioPresentationForLifecycle();
                }
                break;
            case CREATE_TRAIN_SOUNDSCAPE_MIX:
                if (createTrainsSupported()) {
                    CreateTrainSoundscapeMixClient.resetAudioPresentationForLifecycle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Full reset for an owner. It covers the same six Create owners as the live-audio reset, plus
     * the flight recorder, Sable snapshots and contraption acoustics; unknown owners do nothing.
     */
    private static void resetOwner(final ClientRuntimeLifecycleBridge.Owner owner, final String reason) {
        switch (owner) {
            case CREATE_TRAIN_LONG_RANGE:
                if (createTrainsSupported()) {
                    CreateTrainLongRangeClient.resetForLifecycle();
                }
                break;
            case CREATE_TRAIN_STEAM_CHUFF:
                if (createTrainsSupported()) {
                    CreateTrainSteamChuffClient.resetForLifecycle();
                }
                break;
            case CREATE_TRAIN_WHISTLE:
                if (createTrainsSupported()) {
                    CreateTrainWhistleClient.resetForLifecycle();
                }
                break;
            case CREATE_TRAIN_STOP:
                if (createTrainsSupported()) {
                    CreateTrainStopClient.resetForLifecycle();
                }
                break;
            case CREATE_STATIONARY_WHISTLE:
                if (createTrainsSupported()) {
                    CreateStationaryWhistleClient.resetForLifecycle();
                }
                break;
            case CREATE_TRAIN_SOUNDSCAPE_MIX:
                if (createTrainsSupported()) {
                    CreateTrainSoundscapeMixClient.resetForLifecycle();
                }
                break;
            case FLIGHT_RECORDER:
                // The only branch with no mod check, and the only one that uses the reason string.
                SpraFlightRecorderService.onLifecycleReset(reason);
                break;
            case SABLE_ACOUSTIC_SNAPSHOTS:
                if (sableLoaded()) {
                    SableAcousticIntegration.resetSnapshotsForLifecycle();
                }
                break;
            case CREATE_CONTRAPTION_ACOUSTICS:
                // Contraption acoustics have no check of their own and reuse the Create train
                // support check.
                if (createTrainsSupported()) {
                    CreateContraptionAcousticIntegration.resetForLifecycle();
                }
                break;
            default:
                break;
        }
    }

    private static boolean createTrainsSupported() {
        // Asked again on every call; no result is cached in this class.
        return CreateTrainCompatibility.supported();
    }

    private static boolean sableLoaded() {
        return ModList.get().isLoaded("sable");
    }
}
