package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Create Propulsion thruster loops, once the compatibility gate enabled them: what a thruster
 * sound says about its thruster, and the authority its routes are searched under. A thruster is
 * heard the farther the more thrust it makes, between the configured minimum and maximum
 * distances.
 */
public final class CreatePropulsionThrusterAudio {
    /**
     * How far the heard range moves toward the thrust's range at each evaluation, so a throttle
     * change does not jump the route search radius.
     */
    private static final double RANGE_SMOOTHING = 0.25D;
    /**
     * Keyed by source id and generation, so a source id reused by a new channel starts its own
     * smoothing rather than inheriting the old range. Entries leave on onSourceDestroyed, clear or
     * disable.
     */
    private static final Map<SourceGeneration, Double> RANGES = new ConcurrentHashMap<>();
    private static volatile boolean enabled;

    private CreatePropulsionThrusterAudio() {
    }

    public static void enableCompatibility(String installedVersion) {
        // Only the flag changes here; ranges stored before a disable were dropped by it.
        enabled = true;
    }

    public static void disableCompatibility(String reason) {
        enabled = false;
        // Dropping the ranges makes a later enable start every thruster from its unsmoothed
        // target.
        RANGES.clear();
        Loggers.log("Create Propulsion thruster acoustics disabled: {}", reason);
    }

    /**
     * The thruster a Create Propulsion thruster loop plays for; null for any other sound, and for
     * every sound while the integration is disabled.
     */
    @Nullable
    public static ThrusterView resolveView(SoundInstance sound) {
        if (!enabled || !(sound instanceof ThrusterLoopSoundController.MovingThrusterSound thruster)) {
            return null;
        }
        return new ThrusterView(thruster.getControllerPos(), thruster.getWidth(), thruster.getThrust(),
                new Vec3(thruster.getX(), thruster.getY(), thruster.getZ()), thruster.getVolume());
    }

    /**
     * The route authority of one thruster source for this evaluation; its range follows the
     * thrust, smoothed per source.
     */
    public static RouteAuthority routeAuthority(int sourceId, long sourceGeneration, ThrusterView view) {
        double target = rangeForThrust(view.thrustKn(), SoundPhysicsMod.CONFIG);
        // The first evaluation of a source stores the target as it is; each later one moves a
        // quarter of the way, so from 16 toward 48 the range reads 24, then 30.
        double range = RANGES.merge(new SourceGeneration(sourceId, sourceGeneration), target,
                (previous, next) -> previous + (next - previous) * RANGE_SMOOTHING);
        // The key comes from the controller block, so every source playing for one controller
        // shares it.
        return new RouteAuthority(sourceId, sourceGeneration, "thruster:" + view.controllerPosition().asLong(),
                view.controllerPosition(), view.width(), range,
                new Sphere(view.center(), Math.max(0.5D, view.width() / 2.0D)), view.volume());
    }

    /**
     * The floor thrust is heard at the minimum distance and the reference thrust at the maximum,
     * along the configured power curve, never past the absolute cap.
     */
    static double rangeForThrust(double thrustKn, SoundPhysicsConfig config) {
        double floor = config.createPropulsionThrusterThrustFloorKn.get();
        // The span never reaches zero, so a reference at or below the floor does not divide by
        // zero; any thrust above the floor then counts as full.
        double span = Math.max(1.0E-6D, config.createPropulsionThrusterReferenceThrustKn.get() - floor);
        double fraction = Mth.clamp((thrustKn - floor) / span, 0.0D, 1.0D);
        double minimum = config.createPropulsionThrusterMinDistance.get();
        // With floor 10, reference 110 and thrust 60 the fraction is 0.5; with exponent 2 that
        // gives 0.25, and with distances 16 to 64 the range is 16 + 48 * 0.25 = 28.
        double range = minimum + (config.createPropulsionThrusterMaxDistance.get() - minimum)
                * Math.pow(fraction, config.createPropulsionThrusterPowerExponent.get());
        // The cap is applied last, so it wins even over the minimum distance.
        return Math.min(range, config.createPropulsionThrusterAbsoluteCapBlocks.get());
    }

    public static void onSourceDestroyed(int sourceId, long generation) {
        RANGES.remove(new SourceGeneration(sourceId, generation));
    }

    public static void clear() {
        RANGES.clear();
    }

    /**
     * What a thruster sound carries: its controller block, its width in blocks, its thrust in
     * kilonewtons, where it sounds, and its authored volume.
     */
    public record ThrusterView(BlockPos controllerPosition, int width, double thrustKn, Vec3 center, float volume) {
    }

    public record RouteAuthority(int sourceId, long sourceGeneration, String emitterKey, BlockPos controllerPosition,
                                 int width, double smoothedRange, Sphere sphere, float groupScaledAmplitude) {
    }

    public record Sphere(Vec3 center, double radius) {
    }

    private record SourceGeneration(int sourceId, long generation) {
    }
}
