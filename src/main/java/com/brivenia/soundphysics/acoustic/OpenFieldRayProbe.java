package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderRayEvidence;

import java.util.SplittableRandom;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Asks whether a ray from a point escapes to open field: a leg that stays clear for the required
 * distance, straight away or after a few scattered reflections. Every doubt about the scene fails
 * closed, nothing is thrown, and the same seed always gives the same result.
 */
public final class OpenFieldRayProbe {
    private static final double REQUIRED_CLEAR_FRACTION = 0.75D;
    /**
     * The least required clear distance, in blocks, unless the leg itself is shorter.
     */
    private static final double MIN_REQUIRED_CLEAR_DISTANCE = 1.0D;
    private static final double EPSILON = 1.0E-9D;

    private OpenFieldRayProbe() {
    }

    /**
     * Three quarters of the leg, at least one block but never more than the leg itself. A
     * non-finite or non-positive leg gives the one-block minimum.
     */
    public static double boundedRequiredClearDistance(double maxLegDistance) {
        if (!Double.isFinite(maxLegDistance) || maxLegDistance <= 0.0D) {
            return MIN_REQUIRED_CLEAR_DISTANCE;
        }
        // Leg 8 needs 6; leg 1.2 needs max(1, 0.9) = 1; leg 0.5 needs min(0.5, 1) = 0.5.
        return Math.min(maxLegDistance,
                Math.max(MIN_REQUIRED_CLEAR_DISTANCE, maxLegDistance * REQUIRED_CLEAR_FRACTION));
    }

    public static Result probe(AcousticScene scene, Vec3 origin, Vec3 direction, Settings settings, long seed) {
        return probe(scene, origin, direction, settings, seed, null, 0);
    }

    /**
     * Casts leg 0 from the origin, ignoring the origin's own block, then reflects at each hit until
     * a leg stays clear for the required distance or the reflection depth runs out. Hits on blocks
     * the predicate calls transparent are passed through, at most maxTransparentHits times in the
     * whole probe. A leg the scene cannot vouch for, or a scene call that throws, counts one
     * authority failure and ends the probe unsuccessful. Missing or unusable inputs count as one
     * authority failure too, so they never read as an authoritative closed result.
     */
    public static Result probe(AcousticScene scene, Vec3 origin, Vec3 direction, Settings settings, long seed,
                               @Nullable Predicate<AcousticBlockRef> transparentBlock, int maxTransparentHits) {
        // Stays unavailable when the probe ends before leg 0 is cast.
        InitialLegEvidence initialLeg = InitialLegEvidence.unavailable();
        if (scene == null || origin == null || direction == null || settings == null || !finite(origin)) {
            return failure(0, 1, initialLeg);
        }
        // A zero direction normalizes to zero and is rejected by the length check below.
        Vec3 dir = direction.normalize();
        double legLength = settings.maxLegDistance();
        if (!finite(dir) || dir.lengthSqr() < 0.5D || !Double.isFinite(legLength) || legLength <= 0.0D) {
            return failure(0, 1, initialLeg);
        }
        // A non-finite or non-positive requirement is derived from the leg length instead.
        double required = settings.requiredClearDistance();
        if (!Double.isFinite(required) || required <= 0.0D) {
            required = boundedRequiredClearDistance(legLength);
        }
        // A negative depth clamps to 0, so only leg 0 is cast.
        int maxDepth = Math.max(0, settings.maxReflectionDepth());
        double offset = nonNegative(settings.surfaceOffset());
        double scatter = nonNegative(settings.scatter());
        // With no predicate there are no transparent passes, whatever budget is asked for.
        int transparentBudget = transparentBlock == null ? 0 : Math.max(0, maxTransparentHits);
        // Seeded per probe, so the same seed repeats the same scatter.
        SplittableRandom random = new SplittableRandom(seed);

        AcousticBlockRef startRef;
        try {
            // The origin's block is ignored by the first cast; otherwise a point inside a block
            // would hit it at distance 0.
            startRef = scene.blockAt(origin);
        } catch (Throwable throwable) {
            return failure(0, 1, initialLeg);
        }
        Vec3 start = origin;
        int legsCast = 0;
        for (int depth = 0; depth <= maxDepth; depth++) {
            Vec3 end = start.add(dir.scale(legLength));
            boolean authoritative;
            try {
                // A throwing check counts as not authoritative. The leg is still cast and recorded
                // before the probe fails.
                authoritative = scene.isSegmentAuthoritative(start, end);
            } catch (Throwable throwable) {
                authoritative = false;
            }
            Leg leg = castLeg(scene, start, end, legLength, startRef, transparentBlock, transparentBudget);
            legsCast += leg.casts();
            // The budget is shared by all legs, not reset per leg.
            transparentBudget -= leg.transparentHits();
            // A failed cast ends the probe before the leg is recorded.
            if (leg.castFailed()) {
                return failure(legsCast, 1, initialLeg);
            }
            SpraFlightRecorderRayEvidence.recordLeg(depth, start, end, authoritative,
                    leg.hit() == null ? null : leg.hit().position());
            // Leg 0 evidence is kept even when that leg turns out not authoritative.
            if (depth == 0) {
                initialLeg = new InitialLegEvidence(true, authoritative, leg.hit() != null, leg.clearDistance());
            }
            if (!authoritative) {
                return failure(legsCast, 1, initialLeg);
            }
            // Only this leg's clear distance counts; clear distances never add up across legs.
            if (leg.clearDistance() >= required) {
                return new Result(true, depth, weight(settings.depthWeights(), depth), leg.clearDistance(),
                        legsCast, 0, initialLeg);
            }
            AcousticRayHit hit = leg.hit();
            // A miss that still falls short, possible when requiredClearDistance exceeds the leg,
            // ends without an authority failure.
            if (hit == null || depth == maxDepth) {
                break;
            }
            Vec3 normal = facingNormal(hit, dir);
            dir = scatter(mirror(dir, normal), normal, scatter, random);
            // The next leg starts off the face, along the facing normal, and ignores the hit
            // block, so it does not hit that block again at distance 0.
            start = hit.position().add(normal.scale(offset));
            startRef = hit.block();
        }
        // Running out of depth or legs is an authoritative closed result, so it records no
        // authority failure.
        return failure(legsCast, 0, initialLeg);
    }

    /**
     * Casts one leg, recasting from each transparent hit with that block ignored while the budget
     * lasts. The clear distance runs from the leg start to the counted hit, or is the full length
     * on a miss. A cast that throws, or a hit with no position, fails the leg.
     */
    private static Leg castLeg(AcousticScene scene, Vec3 start, Vec3 end, double length,
                               @Nullable AcousticBlockRef startRef,
                               @Nullable Predicate<AcousticBlockRef> transparentBlock, int transparentBudget) {
        Vec3 from = start;
        AcousticBlockRef ignored = startRef;
        double travelled = 0.0D;
        int casts = 0;
        int transparentHits = 0;
        while (true) {
            AcousticRayHit hit;
            casts++;
            try {
                hit = scene.rayCast(from, end, ignored);
            } catch (Throwable throwable) {
                return new Leg(null, 0.0D, casts, transparentHits, true);
            }
            if (hit == null) {
                // A scene that returns no hit at all is treated like a throwing cast.
                return new Leg(null, 0.0D, casts, transparentHits, true);
            }
            if (!hit.hit()) {
                return new Leg(null, length, casts, transparentHits, false);
            }
            if (hit.position() == null || !finite(hit.position())) {
                return new Leg(null, 0.0D, casts, transparentHits, true);
            }
            // Each recast measures from its own start, so distances add up. A transparent hit at 3
            // and the next hit 2 further gives 5, capped at the leg length.
            double reached = Math.min(length, travelled + nonNegative(hit.distance()));
            if (transparentHits < transparentBudget && transparent(transparentBlock, hit.block())) {
                transparentHits++;
                travelled = reached;
                // The recast keeps the same end, so the leg never reaches past its original
                // length.
                from = hit.position();
                ignored = hit.block();
                continue;
            }
            return new Leg(hit, reached, casts, transparentHits, false);
        }
    }

    /**
     * A predicate that throws, like a hit without a block, leaves the hit counted.
     */
    private static boolean transparent(@Nullable Predicate<AcousticBlockRef> transparentBlock,
                                       @Nullable AcousticBlockRef block) {
        if (transparentBlock == null || block == null) {
            return false;
        }
        try {
            return transparentBlock.test(block);
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * The hit's world normal turned to face the incoming ray; without a usable normal, the reverse
     * of the ray.
     */
    private static Vec3 facingNormal(AcousticRayHit hit, Vec3 dir) {
        Vec3 normal = hit.normal() == null ? Vec3.ZERO : hit.normal().normalize();
        if (!finite(normal) || normal.lengthSqr() < 0.5D) {
            return dir.scale(-1.0D);
        }
        // A normal pointing the same way as the ray is flipped to face it.
        return normal.dot(dir) > 0.0D ? normal.scale(-1.0D) : normal;
    }

    private static Vec3 mirror(Vec3 dir, Vec3 normal) {
        // d − 2(d·n)n with a unit n: (1,−1,0)/√2 against a floor normal (0,1,0) gives (1,1,0)/√2.
        return dir.subtract(normal.scale(2.0D * dir.dot(normal)));
    }

    /**
     * Tilts the mirror direction by a random vector no longer than scatter. Three draws are taken
     * on every bounce, so the sequence for a seed never depends on the geometry; a tilt that would
     * not leave the surface falls back to the pure mirror.
     */
    private static Vec3 scatter(Vec3 mirrored, Vec3 normal, double scatter, SplittableRandom random) {
        // A uniform z in [−1, 1] with a uniform angle gives a unit vector spread evenly over the
        // sphere; its length is then scaled to at most scatter.
        double z = 2.0D * random.nextDouble() - 1.0D;
        double angle = 2.0D * Math.PI * random.nextDouble();
        double magnitude = scatter * random.nextDouble();
        double radius = Math.sqrt(Math.max(0.0D, 1.0D - z * z));
        Vec3 jitter = new Vec3(radius * Math.cos(angle), radius * Math.sin(angle), z).scale(magnitude);
        Vec3 perturbed = mirrored.add(jitter).normalize();
        // The tilted direction must point strictly away from the face, by more than EPSILON.
        return finite(perturbed) && perturbed.dot(normal) > EPSILON ? perturbed : mirrored;
    }

    /**
     * A depth without a weight, or a weight that is not a number, contributes nothing.
     */
    private static double weight(@Nullable double[] depthWeights, int depth) {
        if (depthWeights == null || depth >= depthWeights.length || Double.isNaN(depthWeights[depth])) {
            return 0.0D;
        }
        // Weights are clamped to [0, 1].
        return Math.min(1.0D, Math.max(0.0D, depthWeights[depth]));
    }

    private static Result failure(int legsCast, int authorityFailures, InitialLegEvidence initialLeg) {
        return new Result(false, -1, 0.0D, 0.0D, legsCast, authorityFailures, initialLeg);
    }

    private static double nonNegative(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    private static boolean finite(Vec3 vec) {
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    /**
     * maxReflectionDepth counts bounces, so depthWeights needs one entry per depth from 0 to it.
     * surfaceOffset is how far off the hit face a reflected leg starts; scatter is the largest
     * random tilt added to each mirrored direction.
     */
    public record Settings(double maxLegDistance, double requiredClearDistance, int maxReflectionDepth,
                           double[] depthWeights, double surfaceOffset, double scatter) {
    }

    /**
     * On failure the depth is -1 and contribution and clear distance are 0. authorityFailures is 0
     * or 1, since the first failure ends the probe.
     */
    public record Result(boolean successful, int successfulDepth, double contribution, double clearDistance,
                         int legsCast, int authorityFailures, InitialLegEvidence initialLeg) {
    }

    /**
     * What the first leg from the origin saw, kept whether or not the probe succeeded. The clear
     * distance runs from the origin to the first counted hit, or is the leg length on a miss.
     */
    public record InitialLegEvidence(boolean available, boolean authoritative, boolean hit, double clearDistance) {
        public static InitialLegEvidence unavailable() {
            return new InitialLegEvidence(false, false, false, 0.0D);
        }
    }

    /**
     * One leg as cast: the counted hit (null on a miss), its clear distance, the casts and
     * transparent passes it took, and whether a cast failed.
     */
    private record Leg(@Nullable AcousticRayHit hit, double clearDistance, int casts, int transparentHits,
                       boolean castFailed) {
    }
}
