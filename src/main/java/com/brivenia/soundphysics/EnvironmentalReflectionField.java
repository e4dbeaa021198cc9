package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;

import net.minecraft.world.phys.Vec3;

/**
 * The reverb a sound excites around it: rays leave the source evenly in all directions and
 * bounce off the scene; every bounce point that sees the listener feeds the reverb slot matching
 * the length of its path, with the energy the ray kept and a duller tone the more it bounced.
 * The arrival is the sum, weighted by that energy, of the directions from the listener to those
 * bounce points: where the reflected sound reaches the listener from.
 */
record EnvironmentalReflectionField(float[] sendGains, float[] sendCutoffs, Vec3 arrival,
                                    boolean exactCrossTickReusable) {
    /**
     * Paths up to these lengths, in blocks, feed slots 0, 1 and 2; longer paths feed slot 3.
     */
    private static final double[] SLOT_PATH_LENGTHS = {8.0D, 16.0D, 32.0D};
    /**
     * How far a bounce point is moved off the surface, along the normal that faces the incoming
     * ray, so the next cast does not start inside the block it just hit.
     */
    private static final double SURFACE_OFFSET = 0.01D;

    static EnvironmentalReflectionField trace(AcousticScene scene, Vec3 source, Vec3 listener,
                                              AdaptiveReflectionBudget.Budget budget, double maxDistance,
                                              boolean exactCrossTickScene) {
        // Without a loaded reflectivity config the defaults apply: a bounce keeps 0.6 of the
        // energy, scales the tone by 0.8, and sends are scaled by 2.
        Settings settings = SoundPhysicsMod.REFLECTIVITY_CONFIG == null ? Settings.DEFAULT
                : SoundPhysicsMod.REFLECTIVITY_CONFIG;
        double[] energy = new double[SoundPhysics.SEND_COUNT];
        double[] cutoffWeight = new double[SoundPhysics.SEND_COUNT];
        Vec3 arrival = Vec3.ZERO;
        // The source's own block is ignored only by each ray's first cast, so a sound inside a
        // block still sends rays out.
        AcousticBlockRef sourceBlock = scene.blockAt(source);
        for (int ray = 0; ray < budget.rays(); ray++) {
            Vec3 direction = fibonacciDirection(ray, budget.rays());
            Vec3 position = source;
            AcousticBlockRef ignored = sourceBlock;
            double travelled = 0.0D;
            double carried = 1.0D;
            double tone = 1.0D;
            for (int bounce = 0; bounce < budget.bounces(); bounce++) {
                AcousticRayHit hit = scene.rayCast(position, position.add(direction.scale(maxDistance)), ignored);
                // A miss, or a hit without a normal, ends this ray; its earlier bounces still
                // count.
                if (!hit.hit() || hit.normal() == null) {
                    break;
                }
                travelled += hit.distance();
                // Example with the defaults: after 2 bounces a ray carries 0.36 of its energy and
                // its tone is 0.64.
                carried *= settings.reflectivity();
                tone *= settings.cutoffPerBounce();
                // The normal is turned to face against the ray, so the offset and the reflection
                // work whichever side the surface reported.
                Vec3 normal = hit.normal().dot(direction) > 0.0D ? hit.normal().scale(-1.0D) : hit.normal();
                Vec3 bouncePoint = hit.position().add(normal.scale(SURFACE_OFFSET));
                // The bounce point lies just off the surface, in the air before it, so nothing
                // needs ignoring on the way to the listener or the next surface.
                if (!scene.rayCast(bouncePoint, listener, null).hit()) {
                    // The slot follows the whole path: the distance travelled to this bounce plus
                    // the straight leg to the listener.
                    int slot = slot(travelled + bouncePoint.distanceTo(listener));
                    energy[slot] += carried;
                    cutoffWeight[slot] += carried * tone;
                    // Arrival is not normalized: a ray that kept more energy pulls harder. It
                    // stays zero when no bounce saw the listener.
                    arrival = arrival.add(bouncePoint.subtract(listener).normalize().scale(carried));
                }
                // Mirror reflection about the surface: d - 2(d·n)n.
                direction = direction.subtract(normal.scale(2.0D * direction.dot(normal)));
                position = bouncePoint;
                // Later casts start in air off the surface, so no block is ignored after the
                // first.
                ignored = null;
            }
        }
        float[] sendGains = new float[SoundPhysics.SEND_COUNT];
        float[] sendCutoffs = new float[SoundPhysics.SEND_COUNT];
        for (int slot = 0; slot < SoundPhysics.SEND_COUNT; slot++) {
            // Gain is the average energy per ray times sendScale, capped at 1. Example: 32 rays,
            // slot energy 4.8 and scale 2 give 4.8 / 32 x 2 = 0.3. Math.max(1, rays) keeps a
            // zero-ray budget from dividing by zero.
            sendGains[slot] = (float) Math.min(1.0D, energy[slot] / Math.max(1, budget.rays()) * settings.sendScale());
            // The cutoff is the energy-weighted mean tone; a slot that nothing reached gets 1, no
            // dulling, beside a gain of 0.
            sendCutoffs[slot] = energy[slot] > 0.0D ? (float) (cutoffWeight[slot] / energy[slot]) : 1.0F;
        }
        return new EnvironmentalReflectionField(sendGains, sendCutoffs, arrival, exactCrossTickScene);
    }

    /**
     * The same field with every send's gain scaled.
     */
    EnvironmentalReflectionField faded(float scale) {
        // The gains are cloned, so the traced field, which may be shared, keeps its own; cutoffs
        // and arrival are shared with it.
        float[] faded = sendGains.clone();
        for (int slot = 0; slot < faded.length; slot++) {
            faded[slot] *= scale;
        }
        return new EnvironmentalReflectionField(faded, sendCutoffs, arrival, exactCrossTickReusable);
    }

    private static int slot(double pathLength) {
        for (int slot = 0; slot < SLOT_PATH_LENGTHS.length; slot++) {
            // Bounds are inclusive: a path of exactly 8 blocks feeds slot 0, one of 8.01 feeds
            // slot 1.
            if (pathLength <= SLOT_PATH_LENGTHS[slot]) {
                return slot;
            }
        }
        // With three bounds this is slot 3, so SoundPhysics.SEND_COUNT must be at least one more
        // than the number of bounds.
        return SLOT_PATH_LENGTHS.length;
    }

    /**
     * The i-th of n directions spread evenly over the sphere.
     */
    private static Vec3 fibonacciDirection(int index, int count) {
        // y runs in equal steps from just under 1 to just over -1, half a step off each pole.
        // Example: with 32 directions, index 0 has y = 1 - 1/32 = 0.96875. The max(0, ...) guards
        // against rounding below zero.
        double y = 1.0D - 2.0D * (index + 0.5D) / count;
        double radius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        // Each direction turns by the golden angle, π(3 - √5), about 2.4 radians, from the one
        // before.
        double angle = index * Math.PI * (3.0D - Math.sqrt(5.0D));
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * How much energy a surface reflects, how much duller each bounce gets, and how strongly the
     * reflected energy feeds the sends. A new instance comes with every config load, so reflection
     * fields shared under an older one are traced again.
     */
    record Settings(double reflectivity, double cutoffPerBounce, double sendScale) {
        static final Settings DEFAULT = new Settings(0.6D, 0.8D, 2.0D);
    }
}
