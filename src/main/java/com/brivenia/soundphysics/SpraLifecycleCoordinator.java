/*
 * Passes client lifecycle events to the mod's acoustic subsystems. World change and disconnect
 * both clear the per-level caches through resetLevelState, then wrap the reason in a context
 * record for the providers and the propeller bridge. A config reload leaves level state alone: it
 * refreshes propeller exposure and occlusion and, while the config is loaded, the managed proxy
 * settings, then notifies providers and the bridge. Audio library cleanup drops live audio before
 * the providers are told.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.integration.dh.DistantHorizonsAudioBridge;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.propeller.PropellerOpenFieldAuthorization;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterPortalTransport;

/**
 * Entry point for client lifecycle events. The loader-neutral acoustic caches are reset here; then
 * each event is fanned out, in owner order, to every owner through the installed lifecycle
 * provider, and last to the propeller propagation provider.
 */
public final class SpraLifecycleCoordinator {
    private SpraLifecycleCoordinator() {
    }

    public static void onWorldChanged(String reason) {
        // The caches are cleared before any owner or the propeller bridge hears of the change, so
        // none of them can read state measured in the old level.
        resetLevelState();
        WorldChangedContext context = new WorldChangedContext(reason);
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.onWorldChanged(owner, context));
        PropellerPropagationBridge.onWorldChanged(context);
    }

    public static void onDisconnect(String reason) {
        resetLevelState();
        DisconnectContext context = new DisconnectContext(reason);
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.onDisconnect(owner, context));
        PropellerPropagationBridge.onDisconnect(context);
    }

    public static void onConfigurationReload() {
        PropellerOutsideExposure.onConfigReload();
        PropellerLargeEmitterOcclusion.onConfigReload();
        // CONFIG is null until the config has loaded. In that case the managed proxy settings are
        // not refreshed, but providers and the bridge are still notified of the reload.
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config != null) {
            // Only the propagation enabled flag and the speed of sound are passed on. Other config
            // values are not given to this state here.
            ManagedProxyRuntimeState.onConfigReload(config.acousticPropagationEnabled.get(),
                    config.acousticSpeedOfSound.get());
        }
        ConfigurationReloadContext context = new ConfigurationReloadContext();
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.onConfigurationReload(owner, context));
        PropellerPropagationBridge.onConfigurationReload(context);
    }

    /**
     * Runs while the OpenAL context is still current, so owners can release their live audio; the
     * EFX environment goes last.
     */
    public static void beforeOrderlyLibraryCleanup() {
        // The propeller and multipath subsystems release their audio first, then the propeller
        // bridge, and only then do providers get the pre-cleanup context.
        PropellerOutsideExposure.onAudioLibraryReset();
        PropellerLargeEmitterOcclusion.onAudioLibraryReset();
        MultipathAudioRenderer.onAudioLibraryReset();
        PropellerPropagationBridge.onAudioLibraryReset();
        OrderlyLibraryPreCleanupContext context = new OrderlyLibraryPreCleanupContext();
        ClientRuntimeLifecycleBridge.fanOut((provider, owner) -> provider.beforeOrderlyLibraryCleanup(owner, context));
        SoundPhysics.releaseEnvironment();
    }

    /**
     * Acoustic state measured in the old level.
     */
    private static void resetLevelState() {
        // The same sequence runs on world change and on disconnect. Neither config reload nor
        // audio library cleanup clears these caches.
        DistantHorizonsAudioBridge.onLevelUnload();
        MultipathAudioRenderer.onLevelUnload();
        PropellerOutsideExposure.onLevelUnload();
        PropellerOpenFieldAuthorization.clear();
        PropellerLargeEmitterOcclusion.onLevelUnload();
        PropellerLoopIdentity.clear();
        PropellerReflectionFieldCache.clear();
        CreatePropulsionThrusterPortalTransport.clear();
        CreatePropulsionThrusterAudio.clear();
        ManagedProxyRuntimeState.onLevelUnload();
    }

    /**
     * The reason string is passed through from the caller unchanged.
     */
    public record WorldChangedContext(String reason) {
    }

    public record DisconnectContext(String reason) {
    }

    public record ConfigurationReloadContext() {
    }

    public record OrderlyLibraryPreCleanupContext() {
    }
}
