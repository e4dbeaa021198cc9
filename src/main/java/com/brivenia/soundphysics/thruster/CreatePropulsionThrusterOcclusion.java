/*
 * Estimates how much of a thruster's sound reaches the listener directly. It samples the path from
 * each point on the thruster's sphere to the listener, sums the occlusion of blocks that are not
 * part of the thruster, and turns each sum into an exponential transmission. evaluate takes its
 * route authority from CreatePropulsionThrusterAudio and its sampler from the caller. It returns
 * the mean transmission, the count of open points, the points themselves, each distinct blocker
 * met, and an equal weight for every point.
 */
package com.brivenia.soundphysics.thruster;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerObstructedPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The direct path of a thruster, heard from its whole body: seven points, its center and one at
 * its surface along each axis, each sampled to the listener. The thruster's own blocks do not
 * occlude it.
 */
public final class CreatePropulsionThrusterOcclusion {
    /**
     * Unit axis directions that evaluate scales by the sphere radius; the zero offset keeps the
     * center itself as a sample. The array length sets both the sample count and each weight of
     * 1/7.
     */
    private static final Vec3[] OFFSETS = {Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 1, 0),
            new Vec3(0, -1, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1)};

    private CreatePropulsionThrusterOcclusion() {
    }

    public static Result evaluate(CreatePropulsionThrusterAudio.RouteAuthority authority, String sourceSpace,
                                  Vec3 listenerPosition, double absorptionCoefficient,
                                  PropellerObstructedPath.PathSampler sampler) {
        List<Vec3> points = new ArrayList<>(OFFSETS.length);
        // Keyed by block, so a block crossing several paths is listed once with the hit from the
        // first path that met it. Insertion order keeps the blockers in sample order.
        Map<AcousticBlockRef, PropellerLargeEmitterOcclusion.BlockerHit> blockers = new LinkedHashMap<>();
        double transmission = 0.0D;
        int open = 0;
        for (Vec3 offset : OFFSETS) {
            // Example: center (0,64,0) with width 3 gives radius 1.5, so the first axis point is
            // (1.5,64,0).
            Vec3 point = authority.sphere().center().add(offset.scale(authority.sphere().radius()));
            points.add(point);
            double occlusion = 0.0D;
            for (PropellerLargeEmitterOcclusion.BlockerHit hit : sampler.sample(point, listenerPosition).blockerHits()) {
                if (!isSourceGeometryBlock(hit.ref(), authority.controllerPosition(), authority.width(), sourceSpace)) {
                    occlusion += hit.occlusionContribution();
                    blockers.putIfAbsent(hit.ref(), hit);
                }
            }
            // Each point's own sum is converted before averaging, so a single clear point adds a
            // full 1.0 to the total even when the others are heavily blocked.
            transmission += transmissionForOcclusion(occlusion, absorptionCoefficient);
            // A point counts as open when its summed occlusion is not above zero, including when
            // every hit on its path was the thruster's own geometry.
            if (occlusion <= 0.0D) {
                open++;
            }
        }
        // The divisor is the full point count, so a fully blocked point still pulls the mean down.
        return new Result(transmission / OFFSETS.length, open, List.copyOf(points), List.copyOf(blockers.values()),
                Collections.nCopies(OFFSETS.length, 1.0D / OFFSETS.length));
    }

    /**
     * A block of the thruster itself: in the source's acoustic space, within half the width of
     * the controller block along every axis.
     */
    static boolean isSourceGeometryBlock(AcousticBlockRef ref, BlockPos controllerPosition, int width,
                                         String sourceSpace) {
        // Integer division: width 3 gives reach 1, covering blocks up to one away from the
        // controller on each axis. Width 1 gives reach 0, which is the controller block only.
        int reach = Math.max(0, width / 2);
        BlockPos pos = ref.pos();
        return ref.space().acousticId().equals(sourceSpace)
                && Math.abs(pos.getX() - controllerPosition.getX()) <= reach
                && Math.abs(pos.getY() - controllerPosition.getY()) <= reach
                && Math.abs(pos.getZ() - controllerPosition.getZ()) <= reach;
    }

    static double transmissionForOcclusion(double occlusion, double absorptionCoefficient) {
        // An occlusion below zero counts as none. Example: occlusion 2 with coefficient 0.5 gives
        // exp(-1), about 0.37.
        return Math.exp(-Math.max(0.0D, occlusion) * absorptionCoefficient);
    }

    public record Result(double averageTransmission, int openSamples, List<Vec3> samplePoints,
                         List<PropellerLargeEmitterOcclusion.BlockerHit> directBlockers, List<Double> sampleWeights) {
    }
}
