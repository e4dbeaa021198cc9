/*
 * Checks how MultipathEngine picks sound routes from an emitter outside a small stone room to a
 * listener inside it, with routes through doorways, over wall edges, or through a doorway whose
 * exterior side is proven. Each test cuts openings with HostScript world commands, then passes a
 * Request built by request() to MultipathEngine.evaluate and checks the selected routes, the
 * search outcome, or the render plan made by allocate. Engine state carries over between calls
 * that share a group name and an advancing clock, which the hold test uses to watch a challenger
 * route wait out SWITCH_MILLIS. The room is rebuilt before each test, and the engine is cleared
 * after it, so groups never leak from one test into the next.
 */
package com.brivenia.soundphysics.multipath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticWorldProviders;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A stone room (inside x 9000..9006, y 64..66, z 0..6) with the listener in a corner and the
 * emitter outside to the south-east; doorways are cut into its south and east walls. A stone
 * floor with a free wall five blocks from the listener lies east of it (x 9090..9111).
 */
class MultipathEngineTest {
    /**
     * In the room's north-west corner, one block in from the inner faces of the walls at x 8999
     * and z -1.
     */
    private static final Vec3 LISTENER = new Vec3(9001.5, 65.1, 1.5);
    /**
     * South-east of the room and outside it, so it has no line of sight to LISTENER while the
     * walls are intact.
     */
    private static final Vec3 SOURCE = new Vec3(9014.5, 65.0, 14.5);
    /**
     * A 1-by-2 opening in the south wall (z 7), so the aperture tests expect an area of 2.0 and a
     * centre at 9003.5, 65.0, 7.5.
     */
    private static final String SOUTH_DOOR = "fill 9003 64 7 9003 65 7 minecraft:air";
    /**
     * A 1-by-2 opening in the east wall (x 7), which the engine reports as arriving at 9007.5,
     * 65.0, 3.5.
     */
    private static final String EAST_DOOR = "fill 9007 64 3 9007 65 3 minecraft:air";
    /**
     * Handed to every Request as the switch time; the hold test requires a takeover no earlier
     * than 100 + 200 = 300 ms.
     */
    private static final int SWITCH_MILLIS = 200;

    @BeforeEach
    void room() {
        // Fills a solid stone block first, then hollows it out, leaving walls, floor and ceiling
        // one block thick around the air interior.
        HostScript.run("fill 8999 63 -1 9007 67 7 minecraft:stone", "fill 9000 64 0 9006 66 6 minecraft:air");
    }

    @AfterEach
    void clear() {
        // Also clears the free-wall area used by the edge test, since no @BeforeEach rebuilds that
        // area.
        HostScript.run("fill 8999 63 -1 9007 67 7 minecraft:air", "fill 9090 63 -10 9111 68 20 minecraft:air");
        // Drops per-group engine state, so a group name reused in another test starts fresh.
        MultipathEngine.clear();
    }

    @Test
    void theDoorwaysAreTheRoutesRankedByTheirPath() {
        HostScript.run(SOUTH_DOOR);
        // Each evaluation uses its own group, so "two" is ranked without the route held by "one".
        MultipathEngine.Evaluation one = MultipathEngine.evaluate(request("one", LISTENER, 0L));
        HostScript.run(EAST_DOOR);
        MultipathEngine.Evaluation two = MultipathEngine.evaluate(request("two", LISTENER, 0L));

        assertEquals(1, one.selectedRoutes().size(), one.search().reason());
        MultipathRouteSearch.Candidate door = one.selectedRoutes().getFirst();
        assertEquals(MultipathRouteSearch.RouteClass.APERTURE, door.routeClass());
        assertEquals(new Vec3(9003.5, 65.0, 7.5), door.arrivalPosition());
        assertEquals(2.0, door.openingArea());
        assertEquals(2, two.selectedRoutes().size());
        // Selected routes come back in order of ascending route length.
        assertTrue(two.selectedRoutes().get(0).routeLength() <= two.selectedRoutes().get(1).routeLength());
        assertTrue(two.selectedRoutes().stream().anyMatch(route -> route.arrivalPosition().equals(new Vec3(9007.5, 65.0, 3.5))));
    }

    @Test
    void aClosedRoomSaysWhyThereIsNoRoute() {
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(request("closed", LISTENER, 0L));

        assertTrue(evaluation.selectedRoutes().isEmpty());
        assertEquals(MultipathRouteSearch.Outcome.NO_PORTAL, evaluation.search().outcome());
    }

    @Test
    void aRouteHoldsAcrossSmallMovesAndABetterOneTakesOverOnlyAfterTheSwitchTime() {
        HostScript.run(SOUTH_DOOR);
        // The south doorway is the only opening, so its id is the route the group holds.
        String south = MultipathEngine.evaluate(request("hold", LISTENER, 0L)).selectedRoutes().getFirst().stableId();
        // A move of 0.3 and 0.2 blocks, reported back as funded, still keeps the held route.
        confirm(MultipathEngine.evaluate(request("hold", LISTENER.add(new Vec3(0.3, 0, 0.2)), 50L)));
        HostScript.run(EAST_DOOR);
        // The east door opens at 100 ms; at 100 and 150 ms the group must still report only the
        // south route.
        MultipathEngine.Evaluation challenged = MultipathEngine.evaluate(request("hold", LISTENER, 100L));
        MultipathEngine.Evaluation waiting = MultipathEngine.evaluate(request("hold", LISTENER, 150L));
        long switchedAt = -1L;
        MultipathEngine.Evaluation switched = null;
        // Polls every 50 ms up to one second and stops at the first evaluation that selects more
        // than one route.
        for (long millis = 200L; millis <= 1_000L && switched == null; millis += 50L) {
            MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(request("hold", LISTENER, millis));
            if (evaluation.selectedRoutes().size() > 1) {
                switched = evaluation;
                switchedAt = millis;
            }
        }

        assertEquals(List.of(south), ids(challenged));
        assertEquals(List.of(south), ids(waiting));
        assertEquals("challenger_accepted", switched.selectionReason());
        assertTrue(switchedAt >= 100L + SWITCH_MILLIS, "switched at " + switchedAt);
    }

    @Test
    void theRenderPlanKeepsTheCapAndTheDirectShare() {
        HostScript.run(SOUTH_DOOR, EAST_DOOR);
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(request("plan", LISTENER, 0L));

        // Passes 0.3 for the direct part, 0.5 as the cap and 0.25 as the reserved share. The
        // checks below pin direct energy at 0.3² = 0.09, route energy at 0.5 × 0.75 = 0.375 or
        // less, and the combined total at 0.5 or less.
        MultipathEngine.RenderPlan plan = MultipathEngine.allocate(evaluation, 0.3D, 0.5D, 0.25D);
        // With a cap of 4.0 and no reserved share, the routes must receive more energy than they
        // do in the capped plan.
        MultipathEngine.RenderPlan unlimited = MultipathEngine.allocate(evaluation, 0.3D, 4.0D, 0.0D);

        double routeEnergy = plan.routes().stream().mapToDouble(MultipathEngine.RenderRoute::energy).sum();
        assertEquals(2, plan.routes().size());
        assertEquals(0.09D, plan.energy().directEnergy(), 1.0E-9);
        assertTrue(routeEnergy <= 0.5D * 0.75D + 1.0E-9, "routes " + routeEnergy);
        assertTrue(plan.energy().combinedEnergy() <= 0.5D + 1.0E-9);
        assertTrue(unlimited.routes().stream().mapToDouble(MultipathEngine.RenderRoute::energy).sum() > routeEnergy);
        // With no recovery input, the plan has no routes and zero direct amplitude.
        MultipathEngine.RenderPlan noRecovery = MultipathEngine.allocateExteriorRecovery(evaluation, null, 1.0D);
        assertTrue(noRecovery.routes().isEmpty());
        assertEquals(0.0D, noRecovery.energy().directAmplitude());
    }

    @Test
    void aWideDoorwayIsOneApertureAtItsMiddleUntilSealed() {
        // A 2-by-2 opening, merged into one aperture of area 4.0 whose centre falls on the block
        // boundary at x 9004.0.
        HostScript.run("fill 9003 64 7 9004 65 7 minecraft:air");
        MultipathEngine.Evaluation open = MultipathEngine.evaluate(request("wide", LISTENER, 0L));
        HostScript.run("fill 9003 64 7 9004 65 7 minecraft:stone");
        // Uses the same group and a later time, yet no aperture candidate outlives the sealed
        // opening.
        MultipathEngine.Evaluation sealed = MultipathEngine.evaluate(request("wide", LISTENER, 50L));

        List<MultipathRouteSearch.Candidate> doors = apertures(open);
        assertEquals(1, doors.size(), open.search().reason());
        assertEquals(new Vec3(9004.0, 65.0, 7.5), doors.getFirst().arrivalPosition());
        assertEquals(4.0, doors.getFirst().openingArea());
        assertTrue(apertures(sealed).isEmpty());
    }

    @Test
    void aDoorwayBesideTheRoomsSideWallIsAnAperture() {
        // The opening sits right against the inner face of the west wall, at x 9000.
        HostScript.run("fill 9000 64 7 9000 65 7 minecraft:air");
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(request("corner", LISTENER, 0L));

        List<MultipathRouteSearch.Candidate> doors = apertures(evaluation);
        assertEquals(1, doors.size(), evaluation.search().reason());
        assertEquals(new Vec3(9000.5, 65.0, 7.5), doors.getFirst().arrivalPosition());
    }

    @Test
    void aListenerWhoSeesTheEmitterHearsNoEdge() {
        // Just outside the east wall, with a clear line east of the room to SOURCE, so diffraction
        // has nothing to add.
        Vec3 beside = new Vec3(9008.5, 65.1, 3.5);
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(request("seen", SOURCE, beside, 0L, false));

        assertTrue(evaluation.search().candidates().stream()
                .noneMatch(route -> route.routeClass() == MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION));
    }

    @Test
    void aFreeWallFiveBlocksAwayGivesAnEdgeAtItsTopOrSide() {
        // A floor from y 63 and a 7-wide, 4-high wall at z 5. The emitter at z 10.5 and the
        // listener at z 0.5 share x 9100.5, so the wall blocks the direct line and the check looks
        // for an edge route over the top or around a side end.
        HostScript.run("fill 9090 63 -10 9111 63 20 minecraft:stone", "fill 9097 64 5 9103 67 5 minecraft:stone");
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(request("wall", new Vec3(9100.5, 65.5, 10.5),
                new Vec3(9100.5, 65.6, 0.5), 0L, false));

        assertTrue(evaluation.selectedRoutes().stream().anyMatch(route ->
                route.routeClass() == MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION
                        && (route.arrivalPosition().y > 67.0 || route.arrivalPosition().x < 9097.0
                        || route.arrivalPosition().x > 9104.0)), evaluation.search().reason());
    }

    @Test
    void anOpenFieldListenerProvesTheEnclosedEmittersSide() {
        HostScript.run(SOUTH_DOOR);
        // The emitter is inside the room and the listener stands in the open south of the south
        // door, so the doorway must be claimed as the emitter's side.
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(request("side", new Vec3(9005.5, 65.0, 4.5),
                new Vec3(9003.5, 65.1, 12.5), 0L, true));

        MultipathRouteSearch.Candidate door = evaluation.selectedRoutes().getFirst();
        assertEquals(MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE, door.routeClass());
        assertEquals(MultipathRouteSearch.ExteriorOwnership.SOURCE_SIDE, door.exteriorEvidence().ownership());
        // With a source-side route, an input exposure of 0.3 becomes full exposure.
        PropellerExposureRecovery.RecoveryExposureResolution exposure =
                PropellerExposureRecovery.resolveEffectiveExposure(0.3D, 0.0D, evaluation.selectedRoutes());
        assertEquals("source_side", exposure.reason());
        assertEquals(1.0D, exposure.effectiveExposure());
    }

    /**
     * Keeps every route class except edge diffraction, exterior apertures included.
     */
    private static List<MultipathRouteSearch.Candidate> apertures(MultipathEngine.Evaluation evaluation) {
        return evaluation.search().candidates().stream()
                .filter(route -> route.routeClass() != MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION)
                .toList();
    }

    private static void confirm(MultipathEngine.Evaluation evaluation) {
        // Reports all of an evaluation's selected routes as funded, which is how the hold test
        // keeps its route established.
        MultipathEngine.confirmFundedRoute(evaluation, ids(evaluation));
    }

    private static List<String> ids(MultipathEngine.Evaluation evaluation) {
        return evaluation.selectedRoutes().stream().map(MultipathRouteSearch.Candidate::stableId).toList();
    }

    /**
     * A path is open when the scene's ray from one end reaches the other.
     */
    static MultipathRouteSearch.PathSampler raySampler(AcousticScene scene) {
        // Gives all-or-nothing samples, 1.0 and zero blockers when the ray is clear or 0.0 and one
        // blocker when it hits, with empty lists. The two-argument form ignores no block.
        return new MultipathRouteSearch.PathSampler() {
            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to) {
                return sample(from, to, null);
            }

            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to, AcousticBlockRef ignoredBlocker) {
                boolean open = !scene.rayCast(from, to, ignoredBlocker).hit();
                return new MultipathRouteSearch.PathSample(open ? 1.0D : 0.0D, open, open ? 0 : 1, List.of(), List.of(), false);
            }
        };
    }

    private static MultipathEngine.Request request(String group, Vec3 listener, long millis) {
        return request(group, SOURCE, listener, millis, false);
    }

    /**
     * An open-field listener has authoritative enclosure evidence that finds it open, and its
     * emitter reaches no open field; otherwise the emitter does and the listener has no evidence.
     */
    private static MultipathEngine.Request request(String group, Vec3 source, Vec3 listener, long millis,
                                                  boolean openFieldListener) {
        // A fresh scene is built from the client world for each request, so blocks just placed by
        // HostScript are seen.
        AcousticScene scene = AcousticWorldProviders.createScene(HostScript.client(), new AcousticSceneContext(1, source,
                listener, SoundSource.BLOCKS, ResourceLocation.tryParse("minecraft:block.bell.use")));
        MultipathRouteSearch.PathSampler sampler = raySampler(scene);
        // The same search settings are used for every test.
        MultipathRouteSearch.Settings settings = new MultipathRouteSearch.Settings(12.0D, 2048, 16, 3, 0.25D, true,
                true, 1.0D, 0.5D, 0.05D, 0.5D, 0.5D, 0.5D, 0.8D);
        // Adds two extra emitter points 0.4 blocks either side of the source along x. The paired
        // flags follow openFieldListener as the javadoc above describes.
        MultipathRouteSearch.Request search = new MultipathRouteSearch.Request(scene, source, listener,
                List.of(source.add(new Vec3(0.4, 0, 0)), source.add(new Vec3(-0.4, 0, 0))), false, !openFieldListener,
                openFieldListener, settings, sampler, List.of(), List.of(0.5D, 0.5D), false,
                MultipathRouteSearch.QualificationMode.PRODUCTION,
                new MultipathRouteSearch.ExteriorApertureContext(!openFieldListener, AcousticDomainKey.unknown(), 0,
                        "root", "root", new MultipathRouteSearch.ListenerEnclosureContext(openFieldListener, false,
                        0.0D, "test")));
        // Test milliseconds are converted to nanoseconds for the engine clock; the scene's
        // acoustic and topology versions are taken as they are at build time.
        return new MultipathEngine.Request(MultipathEligibilityPolicy.eligible(group), search, scene.acousticVersion(),
                scene.acousticTopologyVersion(), source, listener, 0L, millis * 1_000_000L, SWITCH_MILLIS);
    }
}
