package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.utils.BoundedStableSelection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the routes sound takes from a blocked emitter to the listener. The free air around the
 * listener is flooded through the cells' local face transitions, out to the search distance. Where
 * the flood passes an opening in a wall (the free cells joined in the wall's plane, bounded within
 * the search's reach and not part of a longer passage), that opening is an aperture; where it
 * reaches a cell beside geometry that sees the emitter, that cell is an edge the sound bends
 * around. Each opening is then attached to every emitter sample by a straight path, and the
 * samples it recovers make its share of the blocked energy. Routes are ranked by their amplitude
 * and kept apart by direction.
 */
public final class MultipathRouteSearch {
    /**
     * Amplitudes, visible weights, ownership and weight totals at or below this count as zero.
     */
    private static final double EPSILON = 1.0E-9D;
    /**
     * At most this many cells beside geometry are tested for edge visibility per route asked for.
     */
    private static final int EDGE_TESTS_PER_CANDIDATE = 4;
    /**
     * An opening of this many square blocks (a door) passes the full aperture gain.
     */
    private static final double FULL_APERTURE_AREA = 2.0D;
    /**
     * Just past the half cell from an opening's centre to its far face.
     */
    private static final double FAR_FACE_OFFSET = 0.55D;

    private MultipathRouteSearch() {
    }

    /**
     * Returns early, with no geometry snapshot, when the listener has no anchor, the direct path
     * is clear, or a budget is empty. Otherwise it floods, gathers apertures and then edges, ranks
     * the portals by path length, attaches each to the emitter samples, and keeps the strongest
     * route in each direction.
     */
    static SearchResult search(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                               MultipathStructuralTopologyCache.WorkSession work) {
        long started = System.nanoTime();
        MultipathPortalDiagnostics.Collector diagnostics = MultipathPortalDiagnostics.collector(request.detailedDiagnostics());
        Settings settings = request.settings();
        // An unresolved anchor leaves the flood nowhere to start. A failed lookup is reported
        // apart from a listener enclosed by solid cells.
        if (!anchor.resolved()) {
            Outcome outcome = anchor.reason() == ListenerGeometryAnchorResolver.Reason.LOOKUP_FAILED
                    ? Outcome.LISTENER_LOOKUP_FAILED : Outcome.LISTENER_NOT_IN_FREE_COMPONENT;
            return SearchResult.of(outcome, anchor.reason().name().toLowerCase(Locale.ROOT), started, diagnostics);
        }
        // A clear direct path needs no detour routes.
        if (request.directClear()) {
            return SearchResult.of(Outcome.DIRECT_ONLY, "direct_path_clear", started, diagnostics);
        }
        // A zero budget of any kind, or both route kinds disabled, ends the search before the
        // flood.
        if (settings.maxRoutesPerGroup() <= 0 || settings.maxSearchNodes() <= 0 || settings.maxCandidates() <= 0
                || settings.maxSearchDistance() <= 0.0D
                || !settings.apertureEnabled() && !settings.edgeDiffractionEnabled()) {
            return SearchResult.of(Outcome.EMPTY_BUDGET, "no_search_budget", started, diagnostics);
        }

        // One flood serves both apertures and edges.
        Flood flood = flood(request, anchor, work);
        long floodNanos = System.nanoTime() - started;
        List<Portal> portals = new ArrayList<>();
        int hypotheses = 0;
        if (settings.apertureEnabled()) {
            portals.addAll(apertures(request.scene(), flood, work, diagnostics));
            // Hypotheses are counted only when apertures were classified; edges alone leave the
            // count at 0.
            hypotheses = flood.hypotheses.size();
        }
        RejectionTally rejections = new RejectionTally();
        if (settings.edgeDiffractionEnabled()) {
            // Apertures are gathered first because edges skip cells that belong to an aperture, so
            // one opening is not offered twice.
            Set<BlockPos> apertureCells = new HashSet<>();
            portals.forEach(portal -> portal.cells().forEach(cell -> apertureCells.add(cell.ref().pos())));
            portals.addAll(edges(request, anchor, flood, apertureCells, work, diagnostics, rejections));
        }
        if (portals.isEmpty()) {
            // The reason carries the search distance, for example no_portal_within_16.0 for a
            // distance of 16.
            return SearchResult.of(Outcome.NO_PORTAL, "no_portal_within_" + settings.maxSearchDistance(), started,
                    diagnostics).withFlood(flood.cells.size(), hypotheses, flood.budgetExhausted, floodNanos);
        }

        long qualificationStarted = System.nanoTime();
        double directDistance = request.listenerPosition().distanceTo(request.sourcePosition());
        // Portals rank by listener path plus the straight distance on to the emitter. Ties are
        // broken by id, so the ranking repeats.
        Comparator<Portal> byPath = Comparator.comparingDouble(
                (Portal portal) -> portal.listenerPath() + portal.arrival().distanceTo(request.sourcePosition()))
                .thenComparing(Portal::id);
        // Only maxCandidates portals are attached, and each costs one sample per emitter sample.
        List<Portal> ranked = BoundedStableSelection.smallest(portals, settings.maxCandidates(), byPath);
        diagnostics.portalsRanked(ranked.size());
        List<Double> weights = sampleWeights(request);
        List<Candidate> candidates = new ArrayList<>();
        int rank = 0;
        for (Portal portal : ranked) {
            // The rank is the position in the ranked list and counts rejected portals too.
            Candidate candidate = attach(request, portal, rank++, weights, directDistance, diagnostics, rejections);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        // Clustering runs on all candidates before the route limit, so a direction is held by its
        // strongest candidate.
        List<Candidate> clusters = clusters(candidates, request.listenerPosition(), settings.minDirectionalSeparation());
        // Routes at or below EPSILON are dropped after clustering. At most maxRoutesPerGroup of
        // the strongest remain.
        List<Candidate> selected = clusters.stream()
                .filter(candidate -> candidate.rawAmplitude() > EPSILON)
                .limit(settings.maxRoutesPerGroup())
                .toList();
        Outcome outcome;
        if (!selected.isEmpty()) {
            outcome = Outcome.ROUTES_FOUND;
        } else if (candidates.isEmpty() && rejections.edgeAuthorization > 0 && rejections.sourceVisibility == 0) {
            outcome = Outcome.EDGE_AUTHORIZATION_REJECTED;
        } else if (candidates.isEmpty() && rejections.portalOwnership > 0 && rejections.sourceVisibility == 0) {
            outcome = Outcome.PORTAL_OWNERSHIP_REJECTED;
        } else if (candidates.isEmpty()) {
            outcome = Outcome.SOURCE_VISIBILITY_REJECTED;
        } else {
            outcome = Outcome.NO_VALID_ROUTE;
        }
        // A sorted set, so the participating spaces come out in the same order every time.
        TreeSet<String> spaces = new TreeSet<>();
        spaces.add(anchor.anchorRef().space().acousticId());
        spaces.add(request.exteriorContext().sourceSpaceId());
        spaces.add(request.exteriorContext().listenerSpaceId());
        for (Candidate candidate : candidates) {
            spaces.addAll(candidate.participatingSpaces());
        }
        List<String> participating = List.copyOf(spaces);
        // The route is pose sensitive when more than one space takes part, or when the only one is
        // not root. The geometry snapshot is the ranked portal ids, the flood time is the listener
        // geometry time, and the hypothesis count fills boundarySeeds. Tested candidates are the
        // ranked portals times the samples, counting each portal at least once. Topology hits and
        // misses start at 0 for withStructuralEvaluation to fill.
        return new SearchResult(selected, clusters, List.copyOf(candidates), participating,
                participating.size() > 1 || !participating.contains("root"),
                ranked.stream().map(Portal::id).toList(), outcome,
                outcome.code() + ":" + selected.size() + "_of_" + candidates.size(),
                floodNanos, System.nanoTime() - qualificationStarted,
                diagnostics.snapshot(candidates, selected), flood.cells.size(), hypotheses, ranked.size(),
                ranked.size() * Math.max(1, request.emitterSamples().size()), 0, 0, System.nanoTime() - started,
                flood.budgetExhausted, portals.size() > settings.maxCandidates(), false, rejections.counts());
    }

    /**
     * Folds the structural cache's work and the anchor time into a result.
     */
    static SearchResult withStructuralEvaluation(SearchResult result, MultipathStructuralTopologyCache.Stats stats,
                                                 long anchorNanos) {
        // Replaces the topology hit and miss counts with the cache's, each capped at
        // Integer.MAX_VALUE. Adds the anchor time, never below 0, to the listener geometry time.
        return new SearchResult(result.selected(), result.clusters(), result.candidates(),
                result.participatingSpaces(), result.poseSensitive(), result.geometrySnapshot(), result.outcome(),
                result.reason(), result.listenerGeometryNanos() + Math.max(0L, anchorNanos),
                result.dynamicQualificationNanos(), result.portalDiagnostics(), result.visitedNodes(),
                result.boundarySeeds(), result.rankedCandidates(), result.testedCandidates(),
                (int) Math.min(Integer.MAX_VALUE, stats.topologyLookupHits()),
                (int) Math.min(Integer.MAX_VALUE, stats.topologyLookupMisses()), result.elapsedNanos(),
                result.nodeBudgetExhausted(), result.candidateBudgetExhausted(), result.pathStateBudgetExhausted(),
                result.rejections());
    }

    /**
     * Caps each emitter sample's recovered ownership at that sample's weight, shared between the
     * routes in proportion to what each recovers of it. Ids and order stay as given.
     */
    static List<Candidate> conserveOwnership(List<Candidate> routes) {
        Map<Integer, Double> claimed = new HashMap<>();
        Map<Integer, Double> weights = new HashMap<>();
        for (Candidate route : routes) {
            for (SampleRecovery recovery : route.sampleRecoveries()) {
                claimed.merge(recovery.sampleIndex(), recovery.recoverableOwnership(), Double::sum);
                // A sample's weight is the largest any route reports for it, while its claim sums
                // every route's recovery.
                weights.merge(recovery.sampleIndex(), recovery.sampleWeight(), Math::max);
            }
        }
        List<Candidate> conserved = new ArrayList<>(routes.size());
        for (Candidate route : routes) {
            // A route that recovers no sample passes through unchanged.
            if (route.sampleRecoveries().isEmpty()) {
                conserved.add(route);
                continue;
            }
            List<SampleRecovery> recoveries = new ArrayList<>();
            double owned = 0.0D;
            for (SampleRecovery recovery : route.sampleRecoveries()) {
                double total = claimed.get(recovery.sampleIndex());
                // For example, two routes recovering 0.3 and 0.2 of a sample weighing 0.4 are
                // scaled by 0.8, to 0.24 and 0.16.
                double scale = total > recovery.sampleWeight() ? recovery.sampleWeight() / total : 1.0D;
                double recoverable = recovery.recoverableOwnership() * scale;
                owned += recoverable;
                recoveries.add(new SampleRecovery(recovery.sampleIndex(), recoverable, recovery.sampleWeight()));
            }
            // Owned ownership never exceeds the visible fraction of the route.
            conserved.add(route.withOwnership(Math.min(route.visibleFraction(), owned), List.copyOf(recoveries)));
        }
        return List.copyOf(conserved);
    }

    /**
     * Drops the collision shape topologies kept per block state.
     */
    static void clearProductionCaches() {
        CollisionShapeTopology.clear();
    }

    /**
     * The next route continues the old one's voice when both are of one class in one space and
     * arrive through the same opening, or within a block of each other.
     */
    static boolean presentationLineageCompatible(Candidate previous, Candidate next) {
        // A null on either side never continues a lineage.
        if (previous == null || next == null || previous.routeClass() != next.routeClass()
                || !Objects.equals(previous.acousticSpaceId(), next.acousticSpaceId())) {
            return false;
        }
        // The within-a-block test compares the squared distance with 1.
        return previous.stableId().equals(next.stableId())
                || previous.arrivalPosition().distanceToSqr(next.arrivalPosition()) <= 1.0D;
    }

    /**
     * Breadth-first through the free air of the listener's space, never further than the search
     * distance from the listener nor past the node budget. Every passage into a cell is kept,
     * once per plane, for the openings to be classified.
     */
    private static Flood flood(Request request, ListenerGeometryAnchorResolver.Resolution anchor,
                               MultipathStructuralTopologyCache.WorkSession work) {
        Settings settings = request.settings();
        AcousticScene scene = request.scene();
        Flood flood = new Flood();
        AcousticBlockRef start = anchor.anchorRef();
        // The start cell's path length is the listener's distance to its centre, so path lengths
        // count from the listener itself. Each later step adds 1.
        flood.cells.put(start.pos(), new Cell(start, null,
                anchor.anchorLocalPosition().distanceTo(ListenerGeometryAnchorResolver.center(start.pos()))));
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        queue.add(flood.cells.get(start.pos()));
        // Keys combine the packed position with the crossing axis.
        Set<String> tested = new HashSet<>();
        while (!queue.isEmpty()) {
            Cell cell = queue.poll();
            CollisionShapeTopology.Topology topology = work.topology(cell.ref());
            for (Direction direction : Direction.values()) {
                BlockPos next = cell.ref().pos().relative(direction);
                // A face is crossed only when the cell's own topology has a transition across it.
                if (!passes(work, cell.ref(), topology, direction)) {
                    continue;
                }
                AcousticBlockRef nextRef = new AcousticBlockRef(cell.ref().space(), next);
                // A cell is tested once per plane it is crossed in, whichever way the flood
                // reached it.
                if (tested.add(next.asLong() + ":" + axis(direction))) {
                    flood.crossings.add(new Crossing(nextRef, direction));
                }
                // Crossings into cells already flooded are recorded above before this skip, so an
                // opening reached from either side is still classified.
                if (flood.cells.containsKey(next)) {
                    continue;
                }
                Vec3 world = scene.toWorldPosition(nextRef, ListenerGeometryAnchorResolver.center(next));
                // Reach is the world distance from the listener to the cell centre.
                if (world.distanceTo(request.listenerPosition()) > settings.maxSearchDistance()) {
                    continue;
                }
                // This check follows the distance test, so cells out of reach never use the
                // budget. The start cell counts toward it. Reaching the budget ends the whole
                // flood at once, and cells still queued are never expanded.
                if (flood.cells.size() >= settings.maxSearchNodes()) {
                    flood.budgetExhausted = true;
                    return flood;
                }
                // Breadth-first order makes the first path found to a cell the fewest steps from
                // the listener.
                Cell reached = new Cell(nextRef, cell, cell.pathLength() + 1.0D);
                flood.cells.put(next, reached);
                queue.add(reached);
            }
        }
        return flood;
    }

    /**
     * A face passes when its local face reports a passage and at least one component's patch on
     * that face has a transition across it.
     */
    private static boolean passes(MultipathStructuralTopologyCache.WorkSession work, AcousticBlockRef ref,
                                  CollisionShapeTopology.Topology topology, Direction direction) {
        MultipathStructuralTopologyCache.LocalFaceTopology face = work.localFace(ref, direction);
        if (!face.hasPassage()) {
            return false;
        }
        // A solid cell has no components, so it never passes.
        for (CollisionShapeTopology.Component component : topology.components()) {
            for (CollisionShapeTopology.FacePatch patch : component.faces().getOrDefault(direction, List.of())) {
                if (!face.transitions(component.id(), patch).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The opening a crossing entered, classified as a whole: the flooded cells joined to the
     * entered cell in the plane of the face. It is an aperture when geometry bounds it on opposed
     * sides (or on three) of that plane, it closes within the search's reach on every side, the
     * opening it was entered from is wider (a passage continues; an opening does not), and the
     * geometry bounding it is a wall with the air it was entered from behind it on two sides or
     * more (a doorway's floor or a side wall beside it has none). Null when that opening was
     * already classified.
     */
    @Nullable
    private static Hypothesis hypothesis(MultipathStructuralTopologyCache.WorkSession work, Flood flood,
                                         Crossing crossing, Map<String, Opening> openings, Set<Opening> classified) {
        // A crossing into a cell the flood did not keep, beyond reach or past the budget, is an
        // empty hypothesis with no opening.
        if (!flood.cells.containsKey(crossing.ref().pos())) {
            return new Hypothesis(crossing.ref(), crossing.direction(), List.of(), 0,
                    MultipathPortalDiagnostics.ClassifierStage.EMPTY_COMPONENT);
        }
        Opening opening = opening(work, flood, crossing.ref(), crossing.direction(), openings);
        // Every cell of an opening maps to the same Opening object, so the opening is classified
        // once, whichever of its crossings comes first.
        if (!classified.add(opening)) {
            return null;
        }
        int mask = opening.supportMask();
        MultipathPortalDiagnostics.ClassifierStage stage;
        // Two opposed sides, or any three, must be bounded. For a crossing eastward, that is up
        // and down, or up, down and south.
        if (!opposed(mask) && Integer.bitCount(mask) < 3) {
            stage = MultipathPortalDiagnostics.ClassifierStage.INSUFFICIENT_SUPPORT;
        } else if (mask != 0b1111) {
            stage = MultipathPortalDiagnostics.ClassifierStage.LOCAL_PLANE_NOT_CONSTRICTED;
        } else {
            MultipathStructuralTopologyCache.DirectionRefKey key =
                    MultipathStructuralTopologyCache.DirectionRefKey.of(crossing.ref(), crossing.direction());
            // Cached per cell and direction in the work session, so it is computed once.
            Boolean parallel = work.parallelPassage(key);
            if (parallel == null) {
                // The opening one cell back toward where the crossing came from, in a plane of the
                // same orientation.
                Opening from = opening(work, flood, new AcousticBlockRef(crossing.ref().space(),
                        crossing.ref().pos().relative(crossing.direction().getOpposite())), crossing.direction(), openings);
                // A passage continues when the opening behind is also bounded on all four sides
                // and is no wider. A 2-cell opening behind another 2-cell one is a passage; behind
                // a 6-cell bounded slice it is not.
                parallel = from.supportMask() == 0b1111 && from.cells().size() <= opening.cells().size();
                work.parallelPassage(key, parallel);
            }
            // Acceptance needs at least two relieved sides, that is, walls with the entering air
            // behind them.
            stage = parallel
                    ? MultipathPortalDiagnostics.ClassifierStage.PARALLEL_PASSAGE_NOT_CONSTRICTED
                    : Integer.bitCount(relievedMask(work, flood, opening, crossing.direction())) < 2
                    ? MultipathPortalDiagnostics.ClassifierStage.INSUFFICIENT_RELIEVED_SUPPORT
                    : MultipathPortalDiagnostics.ClassifierStage.ACCEPTED;
        }
        return new Hypothesis(crossing.ref(), crossing.direction(), opening.cells(), mask, stage);
    }

    /**
     * The flooded cells joined to a cell across the plane of a face, found once per plane. A side
     * of the support mask is set when no cell of them has free air beyond the flood on that side.
     */
    private static Opening opening(MultipathStructuralTopologyCache.WorkSession work, Flood flood,
                                   AcousticBlockRef ref, Direction direction, Map<String, Opening> openings) {
        String axis = axis(direction);
        // Looked up by axis and any of the opening's cells, so every cell of the plane finds the
        // same opening.
        Opening known = openings.get(axis + ":" + ref.pos().asLong());
        if (known != null) {
            return known;
        }
        List<Direction> laterals = laterals(direction);
        List<Cell> cells = new ArrayList<>();
        int open = 0;
        // Grows only through flooded neighbours across the plane. Of the crossing direction, only
        // its axis matters.
        Set<BlockPos> joined = new HashSet<>(List.of(ref.pos()));
        ArrayDeque<BlockPos> pending = new ArrayDeque<>(joined);
        while (!pending.isEmpty()) {
            Cell cell = flood.cells.get(pending.poll());
            cells.add(cell);
            int mask = supportMask(work, cell.ref(), direction);
            for (int i = 0; i < laterals.size(); i++) {
                BlockPos side = cell.ref().pos().relative(laterals.get(i));
                if (flood.cells.containsKey(side)) {
                    if (joined.add(side)) {
                        pending.add(side);
                    }
                } else if ((mask & 1 << i) == 0) {
                    open |= 1 << i;
                }
            }
        }
        // The support mask is the complement of the open sides. One open cell edge anywhere opens
        // that whole side.
        Opening opening = new Opening(List.copyOf(cells), ~open & 0b1111);
        // Every joined cell is registered, so later crossings in this plane find the opening in
        // the map.
        joined.forEach(pos -> openings.put(axis + ":" + pos.asLong(), opening));
        return opening;
    }

    /**
     * Bit i is set when every solid cell bounding the opening on its i-th lateral side has free
     * air behind it, on the side the opening was entered from.
     */
    private static int relievedMask(MultipathStructuralTopologyCache.WorkSession work, Flood flood, Opening opening,
                                    Direction direction) {
        List<Direction> laterals = laterals(direction);
        // Starts with every side relieved. A side loses its bit as soon as one bounding cell has
        // solid behind it.
        int relieved = 0b1111;
        for (Cell cell : opening.cells()) {
            for (int i = 0; i < laterals.size(); i++) {
                BlockPos side = cell.ref().pos().relative(laterals.get(i));
                // Bounding cells are the unflooded neighbours. The cell one step back toward the
                // entering side must have free air.
                if (!flood.cells.containsKey(side) && work.topology(new AcousticBlockRef(cell.ref().space(),
                        side.relative(direction.getOpposite()))).components().isEmpty()) {
                    relieved &= ~(1 << i);
                }
            }
        }
        return relieved;
    }

    /**
     * Bit i is set when the i-th lateral neighbour of the cell, across the face plane, is solid.
     */
    private static int supportMask(MultipathStructuralTopologyCache.WorkSession work, AcousticBlockRef ref,
                                   Direction direction) {
        MultipathStructuralTopologyCache.DirectionRefKey key = MultipathStructuralTopologyCache.DirectionRefKey.of(ref, direction);
        // Cached per cell and crossing direction in the work session.
        Integer cached = work.supportMask(key);
        if (cached != null) {
            return cached;
        }
        int mask = 0;
        List<Direction> laterals = laterals(direction);
        for (int i = 0; i < laterals.size(); i++) {
            AcousticBlockRef side = new AcousticBlockRef(ref.space(), ref.pos().relative(laterals.get(i)));
            // Solid means a topology with no free component.
            if (work.topology(side).components().isEmpty()) {
                mask |= 1 << i;
            }
        }
        work.supportMask(key, mask);
        return mask;
    }

    /**
     * The four directions across a face plane, in opposed pairs.
     */
    private static List<Direction> laterals(Direction direction) {
        // This order fixes the mask bits: bits 0 and 1 are one opposed pair, bits 2 and 3 the
        // other.
        return switch (direction) {
            case UP, DOWN -> List.of(Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH);
            case EAST, WEST -> List.of(Direction.UP, Direction.DOWN, Direction.SOUTH, Direction.NORTH);
            case NORTH, SOUTH -> List.of(Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST);
        };
    }

    private static boolean opposed(int mask) {
        // True when both sides of either pair are bounded; 0b0101, one side from each pair, is not
        // opposed.
        return (mask & 0b0011) == 0b0011 || (mask & 0b1100) == 0b1100;
    }

    /**
     * The axis a face plane is crossed along.
     */
    private static String axis(Direction direction) {
        // Opposite directions give the same axis, so a plane has one key whichever way it is
        // crossed.
        return direction.getStepX() != 0 ? "x" : direction.getStepY() != 0 ? "y" : "z";
    }

    /**
     * Each accepted opening is one aperture.
     */
    private static List<Portal> apertures(AcousticScene scene, Flood flood,
                                          MultipathStructuralTopologyCache.WorkSession work,
                                          MultipathPortalDiagnostics.Collector diagnostics) {
        Map<String, Opening> openings = new HashMap<>();
        // Openings compare by identity, matching the shared objects that the opening map stores.
        Set<Opening> classified = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Portal> portals = new ArrayList<>();
        // Crossings are classified in the order the flood recorded them, so the same flood gives
        // the same result.
        for (Crossing crossing : flood.crossings) {
            Hypothesis hypothesis = hypothesis(work, flood, crossing, openings, classified);
            if (hypothesis == null) {
                continue;
            }
            // Every hypothesis is kept for the count, whatever its stage.
            flood.hypotheses.add(hypothesis);
            diagnostics.hypothesis(hypothesis.stage(), diagnostics.detailEnabled() ? hypothesis.record() : null);
            if (hypothesis.stage() == MultipathPortalDiagnostics.ClassifierStage.ACCEPTED) {
                portals.add(Portal.aperture(scene, hypothesis));
            }
        }
        return portals;
    }

    /**
     * The listener's own cell, then the cells beside geometry ranked as the portals are (listener
     * path plus the distance on to the emitter), are tested for a straight view of the emitter
     * centre; each one that sees it is an edge the sound bends around, unless the listener's own
     * cell already sees it.
     */
    private static List<Portal> edges(Request request, ListenerGeometryAnchorResolver.Resolution anchor, Flood flood,
                                      Set<BlockPos> apertureCells,
                                      MultipathStructuralTopologyCache.WorkSession work,
                                      MultipathPortalDiagnostics.Collector diagnostics, RejectionTally rejections) {
        Settings settings = request.settings();
        // The anchor cell has no parent, so it is never among these; it is tested first on its
        // own.
        List<Cell> beside = flood.cells.values().stream()
                .filter(cell -> cell.parent() != null && besideGeometry(work, cell.ref()))
                .toList();
        List<Cell> tested = new ArrayList<>();
        tested.add(flood.cells.get(anchor.anchorRef().pos()));
        // At most four cells per candidate route are tested. They are ranked by listener path plus
        // distance to the emitter, then by path alone, then by packed position.
        tested.addAll(BoundedStableSelection.smallest(beside, settings.maxCandidates() * EDGE_TESTS_PER_CANDIDATE,
                Comparator.comparingDouble((Cell cell) -> cell.pathLength() + request.scene().toWorldPosition(cell.ref(),
                                ListenerGeometryAnchorResolver.center(cell.ref().pos())).distanceTo(request.sourcePosition()))
                        .thenComparingDouble(Cell::pathLength)
                        .thenComparingLong(cell -> cell.ref().pos().asLong())));
        List<Portal> edges = new ArrayList<>();
        Set<BlockPos> seeing = new HashSet<>();
        for (Cell cell : tested) {
            // Each cell is tested against the emitter centre, not against each sample.
            Vec3 world = request.scene().toWorldPosition(cell.ref(), ListenerGeometryAnchorResolver.center(cell.ref().pos()));
            diagnostics.sourceSideSamplerCall();
            PathSample view = request.sampler().sample(world, request.sourcePosition());
            // A failed, missing or blocked view just skips the cell.
            if (view == null || view.failed() || !view.open()) {
                continue;
            }
            if (cell.parent() == null) {
                // When the listener's own cell sees the emitter, there is no edge to bend around,
                // so no edge is returned.
                return List.of();
            }
            // Only the first cell on a listener path that sees the emitter is the edge; the cells
            // behind it see it past the same edge.
            boolean behindEdge = seeing.contains(cell.parent().ref().pos());
            seeing.add(cell.ref().pos());
            // Aperture cells never become edges, but they still mark the cells behind them as
            // seeing past them.
            if (behindEdge || apertureCells.contains(cell.ref().pos())) {
                continue;
            }
            if (!cell.ref().space().equals(anchor.anchorRef().space())) {
                rejections.edgeAuthorization++;
                continue;
            }
            edges.add(Portal.edge(request, cell, world));
        }
        return edges;
    }

    /**
     * A cell is beside geometry when any of its six neighbours is solid.
     */
    private static boolean besideGeometry(MultipathStructuralTopologyCache.WorkSession work, AcousticBlockRef ref) {
        for (Direction direction : Direction.values()) {
            if (work.topology(new AcousticBlockRef(ref.space(), ref.pos().relative(direction))).components().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects every emitter sample to the opening by a straight path. A sample whose path is
     * blocked, too lossy or could not be sampled recovers nothing.
     */
    @Nullable
    private static Candidate attach(Request request, Portal portal, int rank, List<Double> weights,
                                    double directDistance, MultipathPortalDiagnostics.Collector diagnostics,
                                    RejectionTally rejections) {
        Settings settings = request.settings();
        List<SampleRecovery> recoveries = new ArrayList<>();
        LinkedHashSet<String> materials = new LinkedHashSet<>();
        double visible = 0.0D;
        double transmission = 0.0D;
        int crossings = 0;
        // Each sample is tried against the portal's target, which for an aperture lies just past
        // its far face.
        for (int i = 0; i < request.emitterSamples().size(); i++) {
            Vec3 emitter = request.emitterSamples().get(i);
            diagnostics.emitterPortalPair();
            diagnostics.attachmentRayCall();
            PathSample sample = request.sampler().sample(emitter, portal.target());
            MultipathPortalDiagnostics.AttachmentFailureMode failure = null;
            if (sample == null || sample.failed()) {
                failure = MultipathPortalDiagnostics.AttachmentFailureMode.SAMPLER_FAILURE;
            } else if (!sample.open()) {
                failure = MultipathPortalDiagnostics.AttachmentFailureMode.GEOMETRIC_BLOCKED;
            } else if (sample.transmission() < settings.attachmentTransmissionThreshold()) {
                failure = MultipathPortalDiagnostics.AttachmentFailureMode.TRANSMISSION_BELOW_THRESHOLD;
            }
            double weight = weights.get(i);
            // A sample recovers its weight times the transmission, capped at 1. For example,
            // weight 0.25 at transmission 0.6 recovers 0.15.
            double recoverable = failure == null ? weight * Math.min(1.0D, sample.transmission()) : 0.0D;
            if (failure == null) {
                visible += weight;
                transmission += weight * sample.transmission();
                recoveries.add(new SampleRecovery(i, recoverable, weight));
                // Materials keep first-seen order with no repeats, while crossings count every
                // obstruction, repeats included.
                crossings += sample.obstructionBlocks().size();
                materials.addAll(sample.obstructionBlocks());
            } else {
                diagnostics.attachmentFailure(failure);
            }
            if (diagnostics.detailEnabled()) {
                diagnostics.attachment(new MultipathPortalDiagnostics.AttachmentRecord(portal.id(), rank, i, emitter,
                        weight, portal.target(), MultipathPortalDiagnostics.AttachmentKind.STRAIGHT, failure,
                        portal.blockerId(), -1, portal.edge() ? portal.target() : null,
                        emitter.distanceTo(portal.target()), portal.listenerPath(), 0.0D,
                        sample == null ? 0.0D : sample.transmission(), 1.0D, 1.0D, 0.0D,
                        sample == null ? 0.0D : sample.transmission(), sample == null ? 0 : sample.obstructionBlocks().size(),
                        sample == null ? List.of() : sample.obstructionBlocks(), recoverable, 1, failure == null, false));
            }
        }
        diagnostics.portal(true, true, true, diagnostics.detailEnabled() ? portal.record(request, rank) : null);
        // No sample reached the target, so the portal is rejected for source visibility.
        if (visible <= EPSILON) {
            rejections.sourceVisibility++;
            return null;
        }
        double owned = recoveries.stream().mapToDouble(SampleRecovery::recoverableOwnership).sum();
        // Samples reached the target but recovered almost nothing, as with transmissions near
        // zero.
        if (owned <= EPSILON) {
            rejections.portalOwnership++;
            return null;
        }
        // The mean transmission over the visible samples, weighted by sample weight.
        double meanTransmission = transmission / visible;
        double routeLength = portal.listenerPath() + portal.arrival().distanceTo(request.sourcePosition());
        // Only the part of the route longer than the direct path is penalized. A shorter route has
        // no excess.
        double excess = Math.max(0.0D, routeLength - directDistance);
        Vec3 toListener = request.listenerPosition().subtract(portal.arrival()).normalize();
        Vec3 toSource = request.sourcePosition().subtract(portal.arrival()).normalize();
        // The bend is 0 for a straight line through the portal and pi for a full reversal.
        double bend = Math.acos(Math.max(-1.0D, Math.min(1.0D, -toListener.dot(toSource))));
        RouteClass routeClass;
        double amplitude;
        double cutoff;
        if (portal.edge()) {
            routeClass = RouteClass.EDGE_DIFFRACTION;
            // For example, a right-angle bend (pi/2) with a penalty of 1 keeps about 0.21 of the
            // edge gain and halves the cutoff.
            amplitude = settings.edgeGainScale() * Math.exp(-settings.edgeBendPenalty() * bend);
            cutoff = settings.edgeCutoffScale() * (1.0D - bend / Math.PI);
        } else {
            // The area is the cell count. With exponent 0.5, one cell opens to about 0.71, and two
            // or more cells open fully.
            double opening = Math.min(1.0D, Math.pow(portal.area() / FULL_APERTURE_AREA, settings.apertureAreaExponent()));
            amplitude = settings.apertureGainScale() * opening;
            cutoff = opening;
            routeClass = RouteClass.APERTURE;
        }
        // Both kinds fall off with excess length by the aperture distance penalty and scale with
        // the mean transmission and the visible weight.
        amplitude *= Math.exp(-settings.apertureDistancePenalty() * excess) * meanTransmission * visible;
        // Exterior evidence is sought only for apertures, and only once the amplitude is final.
        ExteriorApertureEvidence exterior = routeClass == RouteClass.APERTURE
                ? exteriorEvidence(request.exteriorContext(), request.listenerOutside(), portal, amplitude) : null;
        if (exterior != null) {
            routeClass = RouteClass.EXTERIOR_APERTURE;
        }
        // One bend at the portal, plus each turn of the listener path.
        int bends = 1 + portal.turns();
        // The cutoff is kept within 0.05 to 1. The score starts equal to the raw amplitude, and
        // neither is negative.
        return new Candidate(routeClass.name().toLowerCase(Locale.ROOT) + ":" + portal.id(), routeClass,
                portal.spaceId(), portal.entry().ref().pos(), portal.localPosition(), portal.arrival(), toListener.scale(-1.0D),
                routeLength, Math.max(0.05D, Math.min(1.0D, cutoff)), bends, crossings, List.copyOf(materials),
                Math.max(0.0D, amplitude), Math.max(0.0D, amplitude), owned, visible, portal.area(), portal.area(),
                List.copyOf(recoveries), exterior,
                List.of(new RouteThroat(portal.id(), portal.spaceId(), portal.entry().ref().pos(), portal.localPosition(),
                        portal.area())),
                List.of(portal.spaceId()), portal.blockerId());
    }

    /**
     * An aperture is exterior when it joins an enclosed listener to an emitter in open field (the
     * listener's ingress), or an open-field listener to an enclosed emitter (the emitter's side).
     * The emitter's open field proves the ingress; the listener's proves the emitter's side, as
     * sure as the listener's authoritative enclosure evidence finds it open.
     */
    @Nullable
    private static ExteriorApertureEvidence exteriorEvidence(ExteriorApertureContext context, boolean listenerOutside,
                                                             Portal portal, double amplitude) {
        ListenerEnclosureContext enclosure = context.listenerEnclosure();
        ExteriorOwnership ownership;
        // An authorized enclosure and an authorized emitter make ingress; neither makes the
        // emitter's side; a mix is no exterior aperture.
        if (enclosure.authorized() && context.sourceAuthorized()) {
            ownership = ExteriorOwnership.LISTENER_INGRESS;
        } else if (!enclosure.authorized() && !context.sourceAuthorized()) {
            ownership = ExteriorOwnership.SOURCE_SIDE;
        } else {
            return null;
        }
        boolean sourceSide = ownership == ExteriorOwnership.SOURCE_SIDE;
        // For ingress, the proof is the emitter's authorization and the confidence is the shelter
        // factor. For the emitter's side, the proof is the listener being outside under
        // authoritative evidence, and the confidence is one minus the shelter. Without
        // authoritative evidence the confidence is 0.
        ExteriorProof proof = new ExteriorProof(
                sourceSide ? listenerOutside && enclosure.authoritative() : context.sourceAuthorized(),
                !enclosure.authoritative() ? 0.0D : sourceSide ? 1.0D - enclosure.shelterFactor() : enclosure.shelterFactor(),
                context.sourceSuccessfulDepth(), context.sourceDomain());
        // The same portal id serves as both the proof portal and the arrival portal.
        return new ExteriorApertureEvidence(proof, ownership, amplitude, portal.id(), portal.id());
    }

    /**
     * Keeps the strongest candidate of each direction seen from the listener; a candidate less
     * than the minimum separation (radians) from a stronger one joins its cluster.
     */
    private static List<Candidate> clusters(List<Candidate> candidates, Vec3 listener, double minSeparation) {
        List<Candidate> byScore = new ArrayList<>(candidates);
        // Strongest first, with ties broken by id, so the cluster leaders repeat.
        byScore.sort(Comparator.comparingDouble(Candidate::score).reversed().thenComparing(Candidate::stableId));
        List<Candidate> kept = new ArrayList<>();
        // A separation of 0 or less gives cosine 1, so only arrivals in exactly the same direction
        // merge.
        double cosine = Math.cos(Math.max(0.0D, minSeparation));
        for (Candidate candidate : byScore) {
            Vec3 direction = candidate.arrivalPosition().subtract(listener).normalize();
            // For example, a separation of 0.5 radians merges arrivals within about 29 degrees of
            // a kept one.
            boolean separated = kept.stream().allMatch(other ->
                    other.arrivalPosition().subtract(listener).normalize().dot(direction) < cosine);
            if (separated) {
                kept.add(candidate);
            }
        }
        return List.copyOf(kept);
    }

    /**
     * The request's sample weights normalized to sum to 1, or equal weights when they are missing
     * or unusable.
     */
    private static List<Double> sampleWeights(Request request) {
        // With no samples, the result is an empty list.
        int count = request.emitterSamples().size();
        List<Double> given = request.sampleWeights();
        double total = 0.0D;
        // Given weights are used only when there is one per sample and they sum to more than
        // EPSILON, counting negative and non-finite ones as 0.
        if (given != null && given.size() == count) {
            for (Double weight : given) {
                total += weight != null && Double.isFinite(weight) ? Math.max(0.0D, weight) : 0.0D;
            }
        }
        List<Double> weights = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // For example, weights 1, 3 and -2 become 0.25, 0.75 and 0.
            Double weight = total > EPSILON ? given.get(i) : null;
            weights.add(weight == null ? 1.0D / count
                    : (Double.isFinite(weight) ? Math.max(0.0D, weight) : 0.0D) / total);
        }
        return weights;
    }

    private static final class Flood {
        /**
         * Insertion order keeps the flood's breadth-first order for every later pass over the
         * cells.
         */
        private final Map<BlockPos, Cell> cells = new LinkedHashMap<>();
        private final List<Crossing> crossings = new ArrayList<>();
        private final List<Hypothesis> hypotheses = new ArrayList<>();
        /**
         * Set when the node budget stopped the flood early.
         */
        private boolean budgetExhausted;
    }

    private record Cell(AcousticBlockRef ref, @Nullable Cell parent, double pathLength) {
        /**
         * Changes of step direction on the way from the listener.
         */
        int turns() {
            // Walks back to the listener cell, counting one turn for each change between
            // successive unit steps. For example, east, east, then north is 1 turn.
            int turns = 0;
            BlockPos previousStep = null;
            for (Cell cell = this; cell.parent() != null; cell = cell.parent()) {
                BlockPos step = cell.ref().pos().offset(-cell.parent().ref().pos().getX(),
                        -cell.parent().ref().pos().getY(), -cell.parent().ref().pos().getZ());
                if (previousStep != null && !previousStep.equals(step)) {
                    turns++;
                }
                previousStep = step;
            }
            return turns;
        }
    }

    /**
     * A passage of the flood into a cell across one face.
     */
    private record Crossing(AcousticBlockRef ref, Direction direction) {
    }

    /**
     * Bit i of the support mask is the i-th lateral side of the crossing direction.
     */
    private record Opening(List<Cell> cells, int supportMask) {
    }

    private record Hypothesis(AcousticBlockRef ref, Direction direction, List<Cell> cells, int supportMask,
                              MultipathPortalDiagnostics.ClassifierStage stage) {
        String planeKey() {
            // Space, axis and coordinate along the axis, so every opening in one plane shares this
            // key.
            return ref.space().acousticId() + ":" + axis() + ":" + planeCoordinate();
        }

        /**
         * The axis the face plane is crossed along.
         */
        String axis() {
            return MultipathRouteSearch.axis(direction);
        }

        int planeCoordinate() {
            return direction.getStepX() != 0 ? ref.pos().getX()
                    : direction.getStepY() != 0 ? ref.pos().getY() : ref.pos().getZ();
        }

        MultipathPortalDiagnostics.HypothesisRecord record() {
            int sides = Integer.bitCount(supportMask);
            return new MultipathPortalDiagnostics.HypothesisRecord(planeKey() + ":" + ref.pos().asLong(),
                    ref.space().acousticId(), axis(), planeCoordinate(), 0.0D, 1.0D, 0.0D, 1.0D, cells.size(),
                    cells.size(), List.of(ref.space().acousticId()), supportMask, sides, supportMask, sides, sides == 4,
                    sides == 3, 0, false, 0.0D, opposed(supportMask), false, stage);
        }
    }

    /**
     * One opening (an aperture's cells, or an edge cell and the cells behind it) with the listener
     * path to its nearest cell.
     */
    /**
     * The arrival is where the listener hears the opening from; the target, on the opening's far
     * face for an aperture, is where the emitter's paths must reach.
     */
    private record Portal(String id, String spaceId, List<Cell> cells, Cell entry, Vec3 localPosition, Vec3 arrival,
                          Vec3 target, double area, boolean edge, @Nullable String blockerId) {
        static Portal aperture(AcousticScene scene, Hypothesis hypothesis) {
            List<Cell> cells = hypothesis.cells();
            // The entry is the cell nearest the listener by path, with ties broken by packed
            // position.
            Cell entry = cells.stream().min(Comparator.comparingDouble(Cell::pathLength)
                    .thenComparingLong(cell -> cell.ref().pos().asLong())).orElseThrow();
            double x = 0.0D;
            double y = 0.0D;
            double z = 0.0D;
            for (Cell cell : cells) {
                x += cell.ref().pos().getX() + 0.5D;
                y += cell.ref().pos().getY() + 0.5D;
                z += cell.ref().pos().getZ() + 0.5D;
            }
            // The local position is the mean of the cell centres.
            Vec3 local = new Vec3(x / cells.size(), y / cells.size(), z / cells.size());
            long first = cells.stream().mapToLong(cell -> cell.ref().pos().asLong()).min().orElse(0L);
            Direction crossing = hypothesis.direction();
            // The target lies 0.55 blocks on along the crossing from that mean.
            Vec3 farFace = local.add(new Vec3(crossing.getStepX(), crossing.getStepY(), crossing.getStepZ())
                    .scale(FAR_FACE_OFFSET));
            // The id is the plane key plus the smallest packed position among the cells, so it
            // does not depend on which crossing found the opening.
            return new Portal(hypothesis.planeKey() + ":" + first, entry.ref().space().acousticId(),
                    cells, entry, local, scene.toWorldPosition(entry.ref(), local),
                    scene.toWorldPosition(entry.ref(), farFace), cells.size(), false, null);
        }

        static Portal edge(Request request, Cell cell, Vec3 world) {
            // Names the direct blocker with the smallest stable id, or null when there is none.
            String blocker = request.directBlockers().isEmpty() ? null
                    : request.directBlockers().stream().map(DirectBlocker::stableId).sorted().findFirst().orElse(null);
            // An edge's arrival and target are both the world position of its cell centre, and its
            // area is 1.
            return new Portal("edge:" + cell.ref().space().acousticId() + ":" + cell.ref().pos().asLong(),
                    cell.ref().space().acousticId(), List.of(cell), cell,
                    ListenerGeometryAnchorResolver.center(cell.ref().pos()), world, world, 1.0D, true, blocker);
        }

        double listenerPath() {
            return entry.pathLength();
        }

        int turns() {
            return entry.turns();
        }

        MultipathPortalDiagnostics.PortalRecord record(Request request, int rank) {
            return new MultipathPortalDiagnostics.PortalRecord(id, spaceId, edge ? "edge" : "plane", 0,
                    localPosition, target, 0.0D, 1.0D, 0.0D, 1.0D, area, cells.size(), rank, true, true, true, 0,
                    List.of(id), List.of(area), area, entry.ref().space().acousticId() + ":" + entry.ref().pos().asLong(),
                    target, false, 0.0D, false, List.of(spaceId), List.of(spaceId), "unknown", "ranked", true,
                    request.exteriorContext().listenerEnclosure().authoritative(),
                    request.exteriorContext().listenerEnclosure().authorized(),
                    request.exteriorContext().listenerEnclosure().shelterFactor(),
                    request.exteriorContext().sourceAuthorized(), request.exteriorContext().sourceSuccessfulDepth(),
                    false, id);
        }
    }

    private static final class RejectionTally {
        private int sourceVisibility;
        private int portalOwnership;
        private int edgeAuthorization;

        RejectionCounts counts() {
            return new RejectionCounts(sourceVisibility, portalOwnership, edgeAuthorization);
        }
    }

    public enum Outcome {
        NO_PORTAL,
        LISTENER_LOOKUP_FAILED,
        LISTENER_NOT_IN_FREE_COMPONENT,
        DIRECT_ONLY,
        EMPTY_BUDGET,
        SOURCE_VISIBILITY_REJECTED,
        PORTAL_OWNERSHIP_REJECTED,
        EDGE_AUTHORIZATION_REJECTED,
        NO_VALID_ROUTE,
        ROUTES_FOUND;

        public String code() {
            // The lower-case name, which also prefixes the result reason.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum RouteClass {
        APERTURE,
        EXTERIOR_APERTURE,
        EDGE_DIFFRACTION
    }

    public enum ExteriorOwnership {
        SOURCE_SIDE,
        LISTENER_INGRESS,
        UNRELATED
    }

    public enum QualificationMode {
        PRODUCTION
    }

    /**
     * Openings further than the search distance, and cells past the node budget, are not searched;
     * a sample attaches when its path keeps at least the attachment transmission.
     */
    public record Settings(double maxSearchDistance, int maxSearchNodes, int maxCandidates, int maxRoutesPerGroup,
                           double minDirectionalSeparation, boolean apertureEnabled, boolean edgeDiffractionEnabled,
                           double apertureGainScale, double apertureAreaExponent, double apertureDistancePenalty,
                           double edgeGainScale, double edgeBendPenalty, double edgeCutoffScale,
                           double attachmentTransmissionThreshold) {
    }

    public interface PathSampler {
        PathSample sample(Vec3 from, Vec3 to);

        /**
         * Samples the path as if one blocker were not there.
         */
        PathSample sample(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignoredBlocker);
    }

    public record PathSample(double transmission, boolean open, int solidOccluderHits, List<String> obstructionBlocks,
                             List<BlockerEvidence> blockers, boolean failed) {
        public PathSample {
            // A null list becomes an empty one.
            obstructionBlocks = obstructionBlocks == null ? List.of() : List.copyOf(obstructionBlocks);
            blockers = blockers == null ? List.of() : List.copyOf(blockers);
        }

        public static PathSample failedSample() {
            // A failed sample is closed and has no transmission.
            return new PathSample(0.0D, false, 0, List.of(), List.of(), true);
        }
    }

    public record BlockerEvidence(AcousticBlockRef ref, String materialId, double occlusionContribution,
                                  @Nullable Vec3 worldHitPosition) {
    }

    public record DirectBlocker(AcousticBlockRef ref, String materialId, double retainedWeight, double weightedLoss) {
        public String stableId() {
            // The space id and packed position; its sorted order picks the blocker named on an
            // edge portal.
            return ref.space().acousticId() + ":" + ref.pos().asLong();
        }
    }

    public record ListenerEnclosureContext(boolean authoritative, boolean authorized, double shelterFactor,
                                           String reason) {
    }

    public record ExteriorApertureContext(boolean sourceAuthorized, AcousticDomainKey sourceDomain,
                                          int sourceSuccessfulDepth, String sourceSpaceId, String listenerSpaceId,
                                          ListenerEnclosureContext listenerEnclosure) {
    }

    /**
     * The open-field proof behind an exterior aperture: whether the emitter reaches open field and
     * how sure the listener's enclosure is (for the emitter's side: whether the listener is in open
     * field and how sure its enclosure is open), and in which acoustic domain.
     */
    public record ExteriorProof(boolean authorized, double confidence, int depth, AcousticDomainKey domain) {
    }

    public record ExteriorApertureEvidence(@Nullable ExteriorProof proof, ExteriorOwnership ownership,
                                           double rawStrength, String proofPortalId, String arrivalPortalId) {
    }

    /**
     * What a route recovers of one emitter sample, which weighs sampleWeight of the emitter.
     */
    public record SampleRecovery(int sampleIndex, double recoverableOwnership, double sampleWeight) {
    }

    public record RouteThroat(String stableId, String acousticSpaceId, BlockPos localCell, Vec3 localPosition,
                              double area) {
    }

    public record Candidate(String stableId, RouteClass routeClass, String acousticSpaceId, BlockPos localCell,
                            Vec3 localPosition, Vec3 arrivalPosition, @Nullable Vec3 arrivalDirection,
                            double routeLength, double cutoff, int bendCount, int materialCrossings,
                            List<String> materials, double rawAmplitude, double score, double ownedFraction,
                            double visibleFraction, double openingArea, double bottleneckArea,
                            List<SampleRecovery> sampleRecoveries, @Nullable ExteriorApertureEvidence exteriorEvidence,
                            List<RouteThroat> routeThroats, List<String> participatingSpaces,
                            @Nullable String blockerId) {
        Candidate withOwnership(double owned, List<SampleRecovery> recoveries) {
            return new Candidate(stableId, routeClass, acousticSpaceId, localCell, localPosition, arrivalPosition,
                    arrivalDirection, routeLength, cutoff, bendCount, materialCrossings, materials, rawAmplitude,
                    score, owned, visibleFraction, openingArea, bottleneckArea, recoveries, exteriorEvidence,
                    routeThroats, participatingSpaces, blockerId);
        }
    }

    /**
     * Openings whose emitter samples were all blocked, whose recovered share was empty, and edges
     * in another space than the listener.
     */
    public record RejectionCounts(int sourceVisibility, int portalOwnership, int edgeAuthorization) {
        public static RejectionCounts none() {
            return new RejectionCounts(0, 0, 0);
        }
    }

    public record Request(AcousticScene scene, Vec3 sourcePosition, Vec3 listenerPosition, List<Vec3> emitterSamples,
                          boolean directClear, boolean sourceOutside, boolean listenerOutside, Settings settings,
                          PathSampler sampler, List<DirectBlocker> directBlockers, List<Double> sampleWeights,
                          boolean detailedDiagnostics, QualificationMode qualificationMode,
                          ExteriorApertureContext exteriorContext) {
        public Request {
            emitterSamples = List.copyOf(emitterSamples);
            directBlockers = List.copyOf(directBlockers);
            // Null weights become an empty list, which gives equal weights whenever there are
            // samples.
            sampleWeights = sampleWeights == null ? List.of() : List.copyOf(sampleWeights);
        }
    }

    /**
     * The geometry snapshot lists the openings that were qualified against the emitter, and is
     * null when the search stopped before that.
     */
    public record SearchResult(List<Candidate> selected, List<Candidate> clusters, List<Candidate> candidates,
                               List<String> participatingSpaces, boolean poseSensitive,
                               @Nullable List<String> geometrySnapshot, Outcome outcome, String reason,
                               long listenerGeometryNanos, long dynamicQualificationNanos,
                               MultipathPortalDiagnostics.Snapshot portalDiagnostics, int visitedNodes,
                               int boundarySeeds, int rankedCandidates, int testedCandidates, int topologyCacheHits,
                               int topologyCacheMisses, long elapsedNanos, boolean nodeBudgetExhausted,
                               boolean candidateBudgetExhausted, boolean pathStateBudgetExhausted,
                               RejectionCounts rejections) {
        public static SearchResult empty(long elapsedNanos, String reason) {
            return new SearchResult(List.of(), List.of(), List.of(), List.of(), false, null, Outcome.EMPTY_BUDGET,
                    reason, 0L, 0L, MultipathPortalDiagnostics.Snapshot.empty(), 0, 0, 0, 0, 0, 0, elapsedNanos,
                    false, false, false, RejectionCounts.none());
        }

        private static SearchResult of(Outcome outcome, String reason, long started,
                                       MultipathPortalDiagnostics.Collector diagnostics) {
            // An early result carries no geometry snapshot and no counts, only the elapsed time.
            return new SearchResult(List.of(), List.of(), List.of(), List.of(), false, null, outcome, reason, 0L, 0L,
                    diagnostics.snapshotWithoutCandidates(), 0, 0, 0, 0, 0, 0, System.nanoTime() - started,
                    false, false, false, RejectionCounts.none());
        }

        private SearchResult withFlood(int visited, int hypotheses, boolean budgetExhausted, long floodNanos) {
            // The flood time goes into listenerGeometryNanos, and the hypothesis count into
            // boundarySeeds.
            return new SearchResult(selected, clusters, candidates, participatingSpaces, poseSensitive,
                    geometrySnapshot, outcome, reason, floodNanos, dynamicQualificationNanos, portalDiagnostics,
                    visited, hypotheses, rankedCandidates, testedCandidates, topologyCacheHits, topologyCacheMisses,
                    elapsedNanos, budgetExhausted, candidateBudgetExhausted, pathStateBudgetExhausted, rejections);
        }
    }
}
