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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A stone room (inside x 9000..9006, y 64..66, z 0..6) with the listener in a corner and the
 * emitter outside to the south-east; doorways are cut into its south and east walls.
 */
class MultipathEngineTest {
    private static final Vec3 LISTENER = new Vec3(9001.5, 65.1, 1.5);
    private static final Vec3 SOURCE = new Vec3(9014.5, 65.0, 14.5);
    private static final String SOUTH_DOOR = "fill 9003 64 7 9003 65 7 minecraft:air";
    private static final String EAST_DOOR = "fill 9007 64 3 9007 65 3 minecraft:air";
    private static final int SWITCH_MILLIS = 200;

    @BeforeEach
    void room() {
        HostScript.run("fill 8999 63 -1 9007 67 7 minecraft:stone", "fill 9000 64 0 9006 66 6 minecraft:air");
    }

    @AfterEach
    void clear() {
        HostScript.run("fill 8999 63 -1 9007 67 7 minecraft:air");
        MultipathEngine.clear();
    }

    @Test
    void theDoorwaysAreTheRoutesRankedByTheirPath() {
        HostScript.run(SOUTH_DOOR);
        MultipathEngine.Evaluation one = MultipathEngine.evaluate(request("one", LISTENER, 0L));
        HostScript.run(EAST_DOOR);
        MultipathEngine.Evaluation two = MultipathEngine.evaluate(request("two", LISTENER, 0L));

        assertEquals(1, one.selectedRoutes().size(), one.search().reason());
        MultipathRouteSearch.Candidate door = one.selectedRoutes().getFirst();
        assertEquals(MultipathRouteSearch.RouteClass.APERTURE, door.routeClass());
        assertEquals(new Vec3(9003.5, 65.0, 7.5), door.arrivalPosition());
        assertEquals(2.0, door.openingArea());
        assertEquals(2, two.selectedRoutes().size());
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
        String south = MultipathEngine.evaluate(request("hold", LISTENER, 0L)).selectedRoutes().getFirst().stableId();
        confirm(MultipathEngine.evaluate(request("hold", LISTENER.add(new Vec3(0.3, 0, 0.2)), 50L)));
        HostScript.run(EAST_DOOR);
        MultipathEngine.Evaluation challenged = MultipathEngine.evaluate(request("hold", LISTENER, 100L));
        MultipathEngine.Evaluation waiting = MultipathEngine.evaluate(request("hold", LISTENER, 150L));
        long switchedAt = -1L;
        MultipathEngine.Evaluation switched = null;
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

        MultipathEngine.RenderPlan plan = MultipathEngine.allocate(evaluation, 0.3D, 0.5D, 0.25D);
        MultipathEngine.RenderPlan unlimited = MultipathEngine.allocate(evaluation, 0.3D, 4.0D, 0.0D);

        double routeEnergy = plan.routes().stream().mapToDouble(MultipathEngine.RenderRoute::energy).sum();
        assertEquals(2, plan.routes().size());
        assertEquals(0.09D, plan.energy().directEnergy(), 1.0E-9);
        assertTrue(routeEnergy <= 0.5D * 0.75D + 1.0E-9, "routes " + routeEnergy);
        assertTrue(plan.energy().combinedEnergy() <= 0.5D + 1.0E-9);
        assertTrue(unlimited.routes().stream().mapToDouble(MultipathEngine.RenderRoute::energy).sum() > routeEnergy);
        MultipathEngine.RenderPlan noRecovery = MultipathEngine.allocateExteriorRecovery(evaluation, null, 1.0D);
        assertTrue(noRecovery.routes().isEmpty());
        assertEquals(0.0D, noRecovery.energy().directAmplitude());
    }

    private static void confirm(MultipathEngine.Evaluation evaluation) {
        MultipathEngine.confirmFundedRoute(evaluation, ids(evaluation));
    }

    private static List<String> ids(MultipathEngine.Evaluation evaluation) {
        return evaluation.selectedRoutes().stream().map(MultipathRouteSearch.Candidate::stableId).toList();
    }

    /**
     * A path is open when the scene's ray from one end reaches the other.
     */
    static MultipathRouteSearch.PathSampler raySampler(AcousticScene scene) {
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
        AcousticScene scene = AcousticWorldProviders.createScene(HostScript.client(), new AcousticSceneContext(1, SOURCE,
                listener, SoundSource.BLOCKS, ResourceLocation.tryParse("minecraft:block.bell.use")));
        MultipathRouteSearch.PathSampler sampler = raySampler(scene);
        MultipathRouteSearch.Settings settings = new MultipathRouteSearch.Settings(12.0D, 2048, 16, 3, 0.25D, true,
                true, 1.0D, 0.5D, 0.05D, 0.5D, 0.5D, 0.5D, 0.8D);
        MultipathRouteSearch.Request search = new MultipathRouteSearch.Request(scene, SOURCE, listener,
                List.of(SOURCE.add(new Vec3(0.4, 0, 0)), SOURCE.add(new Vec3(-0.4, 0, 0))), false, true, false, settings,
                sampler, List.of(), List.of(0.5D, 0.5D), false, MultipathRouteSearch.QualificationMode.PRODUCTION,
                new MultipathRouteSearch.ExteriorApertureContext(true, AcousticDomainKey.unknown(), 0, "root", "root",
                        new MultipathRouteSearch.ListenerEnclosureContext(false, false, 0.0D, "test")));
        return new MultipathEngine.Request(MultipathEligibilityPolicy.eligible(group), search, scene.acousticVersion(),
                scene.acousticTopologyVersion(), SOURCE, listener, 0L, millis * 1_000_000L, SWITCH_MILLIS);
    }
}
