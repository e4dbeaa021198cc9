/*
 * Tests how RetardedTimeSolver finds the emission times whose sound, moving at C, reaches a fixed
 * listener at a given receive time. It is run on trajectory segments and on sampled emission
 * histories. A supersonic pass must give no root, then one tangent root, then two, as the receive
 * time crosses the moment the cone arrives. Mismatched dimension or epoch must be rejected by
 * reason, and CoherentDelayedPresentationCursor must agree. A hinted solve, driven by a
 * HistorySearchState committed from a full solve, must match the full solve and decline a
 * supersonic history.
 */
package com.brivenia.soundphysics.propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationStatus;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The retarded-time solve at its edges: a source flying past at Mach 2, 40 blocks from the
 * listener, and a subsonic history.
 */
class RetardedTimeSolverTest {
    /**
     * Speed of sound for every solve; against it 686 blocks per second is Mach 2 and the 400
     * history is supersonic, while 30 and 5 are not.
     */
    private static final double C = 343.0;
    private static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    /**
     * A source moving along the x axis at height 0 passes 40 blocks below this point.
     */
    private static final Vec3 LISTENER = new Vec3(0.0, 40.0, 0.0);
    private final RetardedTimeSolver solver = new RetardedTimeSolver();

    /**
     * Arrival is emission time plus distance over C. The root at touch ≈ 0.1010 s is emitted at
     * −40/sqrt(3)/686 ≈ −0.0337 s from x ≈ −23.09. That point is 46.19 blocks away, or 0.1347 s of
     * travel, so the sound lands exactly on touch.
     */
    @Test
    void aMachConeGivesNoRootBeforeItArrivesOneTangentRootAsItTouchesAndTwoAfter() {
        // The source passes x 0 at t 0; the cone reaches the listener at 40 sqrt(M² - 1) / v.
        double speed = 2.0 * C, touch = 40.0 * Math.sqrt(3.0) / speed;
        // Spans t −1 to 1, starting at x −686 and moving at +686, so the source is at x 0 at t 0;
        // epoch 3 matches every solve below.
        List<AcousticTrajectorySegment> path = List.of(new AcousticTrajectorySegment(0, -1.0, 1.0,
                new Vec3(-speed, 0.0, 0.0), new Vec3(speed, 0.0, 0.0), OVERWORLD, 3L));

        RetardedSolutionSet before = solver.solve(path, LISTENER, touch - 1.0E-3, C, OVERWORLD, 3L);
        RetardedSolutionSet at = solver.solve(path, LISTENER, touch, C, OVERWORLD, 3L);
        RetardedSolutionSet after = solver.solve(path, LISTENER, touch + 1.0E-2, C, OVERWORLD, 3L);

        // One millisecond early, no emission time arrives in time, so the set is empty.
        assertEquals(RetardedSolutionSet.RejectionReason.NO_ROOT, before.rejectionReason());
        assertEquals(1, at.size());
        assertTrue(at.tangent() && Math.abs(at.roots().getFirst().arrivalDerivative()) < 1.0E-6);
        assertEquals(-40.0 / Math.sqrt(3.0) / speed, at.roots().getFirst().emissionTime(), 1.0E-6);
        assertEquals(2, after.size());
        // Ten milliseconds later the root has split. The earlier root, still closing faster than
        // sound, has arrival falling as emission rises; the later one has it rising. Their
        // ordinals follow that order.
        assertTrue(!after.tangent() && after.roots().get(0).arrivalDerivative() < 0.0
                && after.roots().get(1).arrivalDerivative() > 0.0);
        assertEquals(List.of(0, 1), after.roots().stream().map(RetardedRoot::branchOrdinal).toList());
    }

    /**
     * The segments meet at t 1 with the source at x 0, under the listener. Receiving at 1 + 40/343
     * ≈ 1.1166 s puts the only root on that shared end, which both segments contain, and it must
     * be counted once.
     */
    @Test
    void aRootOnASharedSegmentEndIsFoundOnce() {
        Vec3 velocity = new Vec3(20.0, 0.0, 0.0);
        List<AcousticTrajectorySegment> path = List.of(
                new AcousticTrajectorySegment(0, 0.0, 1.0, new Vec3(-20.0, 0.0, 0.0), velocity, OVERWORLD, 1L),
                new AcousticTrajectorySegment(1, 1.0, 2.0, Vec3.ZERO, velocity, OVERWORLD, 1L));

        RetardedSolutionSet roots = solver.solve(path, LISTENER, 1.0 + 40.0 / C, C, OVERWORLD, 1L);

        assertEquals(1, roots.size());
        assertEquals(1.0, roots.roots().getFirst().emissionTime(), 1.0E-9);
    }

    /**
     * Each mismatch is tested alone: another dimension, segment epoch 0 against 1, and a history
     * of epoch 1 solved at 2. At 5 blocks per second, receive time 3.0 has a root near emission
     * 2.72 s, inside the frames, so the matching cursor call can propagate.
     */
    @Test
    void mismatchedSegmentsAndHistoriesAreRejectedByReason() {
        AcousticTrajectorySegment nether = new AcousticTrajectorySegment(0, 0.0, 1.0, Vec3.ZERO, Vec3.ZERO,
                dimension("the_nether"), 1L);
        AcousticTrajectorySegment older = new AcousticTrajectorySegment(0, 0.0, 1.0, Vec3.ZERO, Vec3.ZERO, OVERWORLD, 0L);
        AcousticEmissionHistory history = history(1L, 0.0, 5.0);
        AcousticVoiceKey voice = new AcousticVoiceKey(new PhysicalAcousticOwnerKey(OwnerKind.CREATE_TRAIN, "t"),
                LongRangeEmitterKey.of("create_train_body", "t"), "body_loop");
        CoherentDelayedPresentationCursor cursor = new CoherentDelayedPresentationCursor();

        assertEquals(RetardedSolutionSet.RejectionReason.DIMENSION_MISMATCH,
                solver.solve(List.of(nether), LISTENER, 1.0, C, OVERWORLD, 1L).rejectionReason());
        assertEquals(RetardedSolutionSet.RejectionReason.EPOCH_MISMATCH,
                solver.solve(List.of(older), LISTENER, 1.0, C, OVERWORLD, 1L).rejectionReason());
        assertEquals(RetardedSolutionSet.RejectionReason.EPOCH_MISMATCH,
                solver.solve(history, LISTENER, 3.0, C, OVERWORLD, 2L).rejectionReason());
        assertEquals(CoherentDelayedPresentationStatus.DIMENSION_MISMATCH,
                cursor.resolve(voice, history, LISTENER, 3.0, C, dimension("the_end"), 1L).status());
        assertEquals(CoherentDelayedPresentationStatus.EPOCH_MISMATCH,
                cursor.resolve(voice, history, LISTENER, 3.0, C, OVERWORLD, 2L).status());
        assertEquals(CoherentDelayedPresentationStatus.EXACT_PROPAGATED,
                cursor.resolve(voice, history, LISTENER, 3.0, C, OVERWORLD, 1L).status());
    }

    /**
     * At 30 blocks per second, receive time 2.0 has one root near emission 1.82 s, and that root
     * seeds the hint. Fifty milliseconds later the hinted root must equal the full one. Once the
     * hint is committed from the 400 history, the hinted solve returns null.
     */
    @Test
    void theHintedSolveAgreesWithTheFullSolveAndDeclinesASupersonicHistory() {
        AcousticEmissionHistory slow = history(1L, 0.0, 30.0);
        AcousticEmissionHistory fast = history(1L, 0.0, 400.0);
        RetardedTimeSolver.HistorySearchState hint = new RetardedTimeSolver.HistorySearchState();
        RetardedRoot exhaustive = solver.solve(slow, LISTENER, 2.0, C, OVERWORLD, 1L).roots().getFirst();
        hint.commit(slow, exhaustive, C, OVERWORLD, 1L);

        RetardedRoot hinted = solver.trySolveHintedUnique(slow, LISTENER, 2.05, C, OVERWORLD, 1L, hint);
        RetardedRoot full = solver.solve(slow, LISTENER, 2.05, C, OVERWORLD, 1L).roots().getFirst();
        hint.commit(fast, solver.solve(fast, LISTENER, 2.0, C, OVERWORLD, 1L).roots().getFirst(), C, OVERWORLD, 1L);

        assertNotNull(hinted);
        assertEquals(full.emissionTime(), hinted.emissionTime(), 1.0E-12);
        assertEquals(full.segmentIndex(), hinted.segmentIndex());
        assertNull(solver.trySolveHintedUnique(fast, LISTENER, 2.05, C, OVERWORLD, 1L, hint));
        assertTrue(hint.invalidate());
    }

    /**
     * Frames every tick for three seconds of a source leaving x -100 along x at the speed.
     */
    private static AcousticEmissionHistory history(long epoch, double start, double speed) {
        // Produces 61 frames at 20 per second. Position uses absolute time, so x starts at −100
        // only when start is 0, as in every caller.
        AcousticEmissionHistory history = new AcousticEmissionHistory();
        for (int tick = 0; tick <= 60; tick++) {
            double time = start + tick / 20.0;
            Vec3 position = new Vec3(-100.0 + speed * time, 0.0, 0.0);
            history.append(new AcousticEmissionFrame(time, tick, OVERWORLD, epoch, 0L, position, new Vec3(speed, 0.0, 0.0),
                    true, new LongRangeEmitterGeometry.Point(position), 1.0F, 1.0F, 1.0F, PlaybackState.PLAYING, "root",
                    SampleQuality.INTERPOLATED));
        }
        return history;
    }

    /**
     * Rebuilding a path gives an equal key, so dimension("overworld") matches OVERWORLD.
     */
    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"),
                ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }
}
