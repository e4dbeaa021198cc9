/*
 * Joins the mod to NeoForge when the loader constructs it. It reads the config from the game's
 * config folder and passes the acoustic propagation switch and speed of sound to the managed proxy
 * state. It then registers key bindings on the mod bus and the tick, logout, shutdown and command
 * listeners on the game bus. The Sable and Create Propulsion integrations are initialised after
 * that. The Create train long-range tick is registered only when that compatibility reports
 * support.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.integration.create.CreateTrainCompatibility;
import com.brivenia.soundphysics.integration.create.client.CreateTrainLongRangeClient;
import com.brivenia.soundphysics.integration.createpropulsion.CreatePropulsionCompatibility;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The NeoForge entry: loads the config and joins the mod to the client's events.
 */
@Mod(SoundPhysicsMod.MODID)
public final class NeoForgeSoundPhysicsMod {
    public NeoForgeSoundPhysicsMod(IEventBus modEventBus, ModContainer container) {
        // The config is loaded before anything else, so every value read below comes from this
        // instance.
        SoundPhysicsConfig config = SoundPhysicsMod.loadConfig(FMLLoader.getGamePath().resolve("config"));
        Loggers.log("Loaded {} config (enabled={})", container.getModId(), config.enabled.get());
        // At construction only these two config values reach the proxy state.
        ManagedProxyRuntimeState.onConfigReload(config.acousticPropagationEnabled.get(),
                config.acousticSpeedOfSound.get());
        NeoForgeClientLifecycle.install();
        modEventBus.addListener(SpraFlightRecorderService::registerKeys);
        NeoForge.EVENT_BUS.addListener(SpraFlightRecorderService::onClientTick);
        NeoForge.EVENT_BUS.addListener(SoundPhysics::onClientTick);
        NeoForge.EVENT_BUS.addListener(SpraFlightRecorderService::onGameShuttingDown);
        NeoForge.EVENT_BUS.addListener(NeoForgeClientLifecycle::onLoggingOut);
        NeoForge.EVENT_BUS.addListener(SpraAeroCommand::register);
        SableAcousticIntegration.init();
        CreatePropulsionCompatibility.init();
        // When support is missing the listener is never added, so the train's long-range client
        // never ticks.
        if (CreateTrainCompatibility.supported()) {
            NeoForge.EVENT_BUS.addListener(CreateTrainLongRangeClient::onClientTick);
        }
    }
}
