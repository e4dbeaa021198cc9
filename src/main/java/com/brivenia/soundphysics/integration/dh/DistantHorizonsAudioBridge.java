package com.brivenia.soundphysics.integration.dh;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Occludes far propellers by the distant terrain Distant Horizons keeps: past the minimum
 * distance, a ray from the listener to the propeller is probed at the configured interval, and
 * terrain met before the propeller lowers its gain and cutoff toward the values at full occlusion.
 */
public final class DistantHorizonsAudioBridge {
    private static final String MOD_ID = "distanthorizons";
    /**
     * Terrain this close to the propeller is the propeller's own ground, not something between.
     */
    private static final double SOURCE_MARGIN = 2.0D;
    /**
     * One probe per source id. An entry is dropped when its source falls under the minimum
     * distance, is destroyed, or the level unloads.
     */
    private static final Map<Integer, Probe> PROBES = new ConcurrentHashMap<>();
    private static volatile String lastReason = "not_probed";

    private DistantHorizonsAudioBridge() {
    }

    /**
     * The class loader the Distant Horizons API is reached through, or null when the mod is not
     * loaded.
     */
    @Nullable
    static ClassLoader apiClassLoader() {
        // This only checks whether the mod is loaded. When it is, the loader returned is this
        // class's own.
        return ModList.get().isLoaded(MOD_ID) ? DistantHorizonsAudioBridge.class.getClassLoader() : null;
    }

    /**
     * The far-terrain occlusion of one propeller source; no occlusion when it is near, disabled,
     * or when the probe fails.
     */
    public static FarOcclusion farPropellerOcclusion(int sourceId, ClientLevel level, Vec3 listener, Vec3 source,
                                                     long gameTime) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        double distance = listener.distanceTo(source);
        if (config == null || !config.distantHorizonsFarPropellerOcclusionEnabled.get()
                || distance < config.distantHorizonsFarPropellerMinDistance.get()) {
            PROBES.remove(sourceId);
            return FarOcclusion.NONE;
        }
        Probe probe = PROBES.get(sourceId);
        // Reprobe when there is no probe yet, when the interval has passed, or when game time has
        // gone backwards. For example, with an interval of 20 and a probe at tick 100, the next
        // probe runs at 120. A clock that went backwards would otherwise keep the old probe until
        // it caught up.
        if (probe == null || gameTime - probe.gameTime() >= config.distantHorizonsFarPropellerProbeIntervalTicks.get()
                || gameTime < probe.gameTime()) {
            DistantHorizonsRaycast ray = DistantHorizonsApiRuntime.raycast(level, listener, source,
                    config.distantHorizonsFarPropellerMaxRayLength.get());
            // A hit counts only when it lands more than SOURCE_MARGIN short of the source. At
            // distance 300, a hit at 298.5 is the propeller's own ground. A miss or a failure
            // counts as unoccluded.
            boolean occluded = ray.outcome() == DistantHorizonsRaycast.Outcome.HIT
                    && ray.hitDistance() < distance - SOURCE_MARGIN;
            probe = new Probe(gameTime, occluded ? occlusion(config) : FarOcclusion.NONE, ray);
            PROBES.put(sourceId, probe);
            // Kept only for the status text. It holds the reason of whichever source probed last.
            lastReason = ray.reason();
            if (config.distantHorizonsFarPropellerDebugLogging.get()) {
                Loggers.log("DH far propeller probe source={} distance={} outcome={} reason={} hit={} occluded={}",
                        sourceId, distance, ray.outcome(), ray.reason(), ray.hitDistance(), occluded);
            }
        }
        return probe.occlusion();
    }

    public static void onSourceDestroyed(int sourceId) {
        PROBES.remove(sourceId);
    }

    /**
     * Drops every probe and the terrain cache of the old level.
     */
    public static void onLevelUnload() {
        PROBES.clear();
        DistantHorizonsApiRuntime.clearCache();
    }

    public static String statusText() {
        return "distantHorizons(loaded=" + (apiClassLoader() != null) + ", probes=" + PROBES.size()
                + ", cache=" + DistantHorizonsApiRuntime.cacheCreated() + ", lastReason=" + lastReason + ")";
    }

    private static FarOcclusion occlusion(SoundPhysicsConfig config) {
        double strength = config.distantHorizonsFarPropellerMaxStrength.get();
        // Each factor moves from 1 toward its full-occlusion value in proportion to strength. With
        // a full-occlusion gain of 0.2 and strength 0.5, the gain is 1 + (0.2 - 1) * 0.5 = 0.6.
        return new FarOcclusion(
                (float) (1.0D + (config.distantHorizonsFarPropellerGainAtFullOcclusion.get() - 1.0D) * strength),
                (float) (1.0D + (config.distantHorizonsFarPropellerCutoffAtFullOcclusion.get() - 1.0D) * strength),
                strength);
    }

    /**
     * The factors far terrain applies to a propeller's direct gain and cutoff, and how strong the
     * occlusion is.
     */
    public record FarOcclusion(float gainMultiplier, float cutoffMultiplier, double strength) {
        static final FarOcclusion NONE = new FarOcclusion(1.0F, 1.0F, 0.0D);
    }

    private record Probe(long gameTime, FarOcclusion occlusion, DistantHorizonsRaycast ray) {
    }
}
