/*
 * Turns a draft of exposure recovery and multipath render data into an immutable group-wide
 * transport snapshot. finalizeDraft divides the direct, portal and per-route powers by an owned
 * total. It reads those powers from the recovery allocation when transport is owned, and from the
 * render plan's energies otherwise. The group presentation starts as null and is attached later
 * through withGroupPresentation, so valid() fails until that call has been made with a matching
 * epoch. The remaining methods read the finished snapshot: deterministicFingerprint hashes it,
 * presentationSignature pulls out the presentation-relevant subset, and applyToAuthoredPower
 * scales a caller's authored power by the stored shares.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.MultipathRouteSmoother;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * Group-wide transport control result, including the route presentation state.
 */
public record PropellerGroupTransportControl(
        long presentationEpoch,
        String mode,
        boolean transportOwned,
        double normalizedDirectPower,
        double normalizedPortalPower,
        List<RouteControl> routes,
        @Nullable MultipathAudioRenderer.GroupPresentation groupPresentation,
        float environmentalDirectGain,
        float environmentalDirectCutoff,
        PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
        PropellerExposureRecovery.RecoveryTarget recoveryTarget,
        PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
        MultipathEngine.RenderPlan renderPlan,
        PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
        float farFieldGainMultiplier,
        float farFieldCutoffMultiplier,
        float distantTerrainGainMultiplier,
        float distantTerrainCutoffMultiplier,
        double distantTerrainStrength,
        float airAbsorption,
        long fingerprint
) {
    /**
     * Any total at or below this is treated as zero, which avoids dividing by zero or by
     * denormal-sized totals.
     */
    private static final double EPSILON = 1.0e-9D;

    /**
     * Turns a null mode into "none" and null routes into an empty list; List.copyOf still throws
     * if the list holds a null element.
     */
    public PropellerGroupTransportControl {
        mode = mode == null ? "none" : mode;
        routes = List.copyOf(routes == null ? List.of() : routes);
    }

    /**
     * The result always has a null group presentation, so it cannot pass valid() until
     * withGroupPresentation supplies one with the same epoch.
     */
    static PropellerGroupTransportControl finalizeDraft(
            Draft draft,
            long presentationEpoch,
            long fingerprint
    ) {
        PropellerExposureRecovery.RecoveryAllocation allocation = draft.recoveryAllocation();
        MultipathEngine.RenderPlan plan = draft.renderPlan();
        // Without transport ownership the denominator is the larger of the energy cap and the
        // combined energy. For example, cap 0.8 and combined 1.2 give an owned total of 1.2. Every
        // input is sanitized, so NaN, infinite or negative values count as zero.
        double owned = allocation.transportOwned() ? finiteNonNegative(allocation.targetPower())
                : Math.max(finiteNonNegative(plan.energy().energyCap()),
                finiteNonNegative(plan.energy().combinedEnergy()));
        double direct = allocation.transportOwned() ? finiteNonNegative(allocation.finalDirectPower())
                : finiteNonNegative(plan.energy().directEnergy());
        double portal = allocation.transportOwned() ? finiteNonNegative(allocation.portalRecoveryPower())
                : finiteNonNegative(plan.energy().auxiliaryEnergy());
        // This fallback covers a zero owned total with positive parts. Direct 0.3 and portal 0.2
        // make owned 0.5, which normalizes to direct 0.6 and portal 0.4 rather than both being
        // zeroed.
        if (owned <= EPSILON && direct + portal > EPSILON) {
            owned = direct + portal;
        }
        double directNormalized = owned <= EPSILON ? 0.0D : Mth.clamp(direct / owned, 0.0D, 1.0D);
        // Capping portal at 1 minus direct keeps the two fractions from summing past one. With
        // owned 1.0, direct 0.8 and portal 0.5, direct stays 0.8 and portal is clamped to 0.2.
        double portalNormalized = owned <= EPSILON
                ? 0.0D
                : Mth.clamp(portal / owned, 0.0D, Math.max(0.0D, 1.0D - directNormalized));
        // The map is keyed by stable route id, so if two entries share an id the later one's power
        // replaces the earlier one.
        Map<String, Double> routePower = new LinkedHashMap<>();
        if (allocation.transportOwned()) {
            for (PropellerExposureRecovery.RoutePower value : allocation.routes()) {
                routePower.put(value.routeId(), finiteNonNegative(value.power()));
            }
        } else {
            for (MultipathEngine.RenderRoute value : plan.routes()) {
                routePower.put(value.candidate().stableId(), finiteNonNegative(value.energy()));
            }
        }
        // RouteControls come only from the draft's selected candidates, in their order. A
        // candidate with no entry in the power map gets zero power instead of being dropped.
        var routeValues = new ArrayList<RouteControl>(draft.selectedRoutes().size());
        for (MultipathRouteSearch.Candidate candidate : draft.selectedRoutes()) {
            double power = routePower.getOrDefault(candidate.stableId(), 0.0D);
            double ownedShare = owned <= EPSILON ? 0.0D : Mth.clamp(power / owned, 0.0D, 1.0D);
            // The two shares use different denominators. Route power 0.1 with owned 1.0 and portal
            // 0.2 gives an owned share of 0.1 and a portal share of 0.5.
            double portalShare = portal <= EPSILON ? 0.0D : Mth.clamp(power / portal, 0.0D, 1.0D);
            routeValues.add(new RouteControl(
                    candidate.stableId(),
                    candidate.routeClass(),
                    candidate.arrivalPosition(),
                    candidate.cutoff(),
                    ownedShare,
                    portalShare
            ));
        }
        // The routes list is copied again here, and the compact constructor copies it once more.
        return new PropellerGroupTransportControl(
                presentationEpoch,
                allocation.mode(),
                allocation.transportOwned(),
                directNormalized,
                portalNormalized,
                List.copyOf(routeValues),
                null,
                draft.environmentalDirectGain(),
                draft.environmentalDirectCutoff(),
                draft.exposureResolution(),
                draft.recoveryTarget(),
                allocation,
                plan,
                draft.finalDirectVisibility(),
                draft.farFieldGainMultiplier(),
                draft.farFieldCutoffMultiplier(),
                draft.distantTerrainGainMultiplier(),
                draft.distantTerrainCutoffMultiplier(),
                draft.distantTerrainStrength(),
                draft.airAbsorption(),
                fingerprint
        );
    }

    /**
     * A snapshot is valid only when all of these hold: the epoch is positive and equals the
     * presentation's epoch, every gain, cutoff and multiplier is finite and non-negative, and the
     * allocation reports that its own invariant passed.
     */
    boolean valid() {
        if (presentationEpoch <= 0L
                || !finiteUnit(normalizedDirectPower)
                || !finiteUnit(normalizedPortalPower)
                || normalizedDirectPower + normalizedPortalPower > 1.000000001D
                || groupPresentation == null
                || groupPresentation.presentationEpoch() != presentationEpoch
                || !Float.isFinite(environmentalDirectGain) || environmentalDirectGain < 0.0F
                || !Float.isFinite(environmentalDirectCutoff) || environmentalDirectCutoff < 0.0F
                || exposureResolution == null || recoveryTarget == null
                || recoveryAllocation == null || renderPlan == null
                || finalDirectVisibility == null
                || !Float.isFinite(farFieldGainMultiplier) || farFieldGainMultiplier < 0.0F
                || !Float.isFinite(farFieldCutoffMultiplier) || farFieldCutoffMultiplier < 0.0F
                || !Float.isFinite(distantTerrainGainMultiplier) || distantTerrainGainMultiplier < 0.0F
                || !Float.isFinite(distantTerrainCutoffMultiplier) || distantTerrainCutoffMultiplier < 0.0F
                || !Double.isFinite(distantTerrainStrength)
                || !Float.isFinite(airAbsorption) || airAbsorption < 0.0F
                || !recoveryAllocation.invariantPassed()) {
            return false;
        }
        // Running totals of the per-route shares, which the return statement compares against the
        // group-level portal fraction.
        double routeOwned = 0.0D;
        double routePortal = 0.0D;
        var ids = new HashSet<String>();
        for (RouteControl route : routes) {
            // ids.add returning false rejects a duplicate route id, so each RouteControl id must
            // be unique.
            if (route.routeId() == null || !ids.add(route.routeId())
                    || route.routeClass() == null
                    || !finite(route.presentationPosition())
                    || !Double.isFinite(route.cutoff()) || route.cutoff() < 0.0D
                    || !finiteUnit(route.normalizedOwnedPower())
                    || !finiteUnit(route.normalizedPortalShare())) {
                return false;
            }
            routeOwned += route.normalizedOwnedPower();
            routePortal += route.normalizedPortalShare();
        }
        // presented holds only the ids whose route is flagged as selected, while presentedIds
        // holds every presented id so that duplicates can be caught.
        HashSet<String> presented = new HashSet<>();
        HashSet<String> presentedIds = new HashSet<>();
        for (MultipathAudioRenderer.GroupRoutePresentation route : groupPresentation.routes()) {
            MultipathRouteSmoother.State state = route.state();
            // Presentation routes must have unique ids and a non-null smoother state with finite,
            // non-negative gain, cutoff and air, plus a finite position.
            if (!presentedIds.add(route.routeId())
                    || state == null
                    || !Double.isFinite(state.gain()) || state.gain() < 0.0D
                    || !Double.isFinite(state.cutoff()) || state.cutoff() < 0.0D
                    || !Double.isFinite(state.routeAir()) || state.routeAir() < 0.0D
                    || !finite(state.position())) {
                return false;
            }
            if (route.selected()) {
                presented.add(route.routeId());
            }
        }
        // The ids here are the stable ids of the candidates in the render plan, whatever their
        // energy.
        HashSet<String> planned = new HashSet<>();
        for (MultipathEngine.RenderRoute route : renderPlan.routes()) {
            planned.add(route.candidate().stableId());
        }
        // The route owned shares may not sum past the portal fraction, with a 1e-9 tolerance. The
        // portal shares may sum to at most one, a limit that is skipped when the portal fraction
        // is effectively zero. The selected presented ids must equal the planned ids as sets, so
        // order does not matter but any extra or missing id fails.
        return routeOwned <= normalizedPortalPower + 1.0e-9D
                && (normalizedPortalPower <= 1.0e-9D || routePortal <= 1.000000001D)
                && presented.equals(planned);
    }

    /**
     * The signature keeps the mode and each route's id, class, position and cutoff, in list order.
     * It leaves out all power shares and the fingerprint, so two snapshots that differ only in
     * power levels produce equal signatures.
     */
    PresentationSignature presentationSignature() {
        return new PresentationSignature(
                mode,
                routes.stream()
                        .map(route -> new PresentationRoute(
                                route.routeId(),
                                route.routeClass(),
                                route.presentationPosition(),
                                route.cutoff()
                        ))
                        .toList()
        );
    }

    /**
     * Returns a copy that differs only in its fingerprint; every other component, including the
     * routes list, is the same reference.
     */
    PropellerGroupTransportControl withFingerprint(long value) {
        return new PropellerGroupTransportControl(
                presentationEpoch,
                mode,
                transportOwned,
                normalizedDirectPower,
                normalizedPortalPower,
                routes,
                groupPresentation,
                environmentalDirectGain,
                environmentalDirectCutoff,
                exposureResolution,
                recoveryTarget,
                recoveryAllocation,
                renderPlan,
                finalDirectVisibility,
                farFieldGainMultiplier,
                farFieldCutoffMultiplier,
                distantTerrainGainMultiplier,
                distantTerrainCutoffMultiplier,
                distantTerrainStrength,
                airAbsorption,
                value
        );
    }

    /**
     * This is the only path that sets a non-null presentation. valid() requires the presentation's
     * epoch to equal this snapshot's presentationEpoch.
     */
    PropellerGroupTransportControl withGroupPresentation(
            MultipathAudioRenderer.GroupPresentation value
    ) {
        return new PropellerGroupTransportControl(
                presentationEpoch,
                mode,
                transportOwned,
                normalizedDirectPower,
                normalizedPortalPower,
                routes,
                value,
                environmentalDirectGain,
                environmentalDirectCutoff,
                exposureResolution,
                recoveryTarget,
                recoveryAllocation,
                renderPlan,
                finalDirectVisibility,
                farFieldGainMultiplier,
                farFieldCutoffMultiplier,
                distantTerrainGainMultiplier,
                distantTerrainCutoffMultiplier,
                distantTerrainStrength,
                airAbsorption,
                fingerprint
        );
    }

    /**
     * The hash starts from a fixed seed and folds in each value in a fixed order, so the same
     * inputs always give the same result. It leaves out the stored fingerprint and the allocation,
     * plan and visibility objects. Each presentation route's state is read without a null check,
     * so those states must be non-null.
     */
    long deterministicFingerprint() {
        long result = -3750763034362895579L;
        result = mix(result, mode);
        // Booleans are mixed as 0 or 1.
        result = mix(result, transportOwned ? 1L : 0L);
        result = mix(result, normalizedDirectPower);
        result = mix(result, normalizedPortalPower);
        result = mix(result, environmentalDirectGain);
        result = mix(result, environmentalDirectCutoff);
        // Route order matters to the result. The class is hashed by ordinal, so reordering the
        // enum's constants changes every fingerprint.
        for (RouteControl route : routes) {
            result = mix(result, route.routeId());
            result = mix(result, route.routeClass().ordinal());
            result = mix(result, route.presentationPosition().x);
            result = mix(result, route.presentationPosition().y);
            result = mix(result, route.presentationPosition().z);
            result = mix(result, route.cutoff());
            result = mix(result, route.normalizedOwnedPower());
            result = mix(result, route.normalizedPortalShare());
        }
        if (groupPresentation != null) {
            result = mix(result, groupPresentation.presentationEpoch());
            for (MultipathAudioRenderer.GroupRoutePresentation route : groupPresentation.routes()) {
                result = mix(result, route.routeId());
                result = mix(result, route.selected() ? 1L : 0L);
                result = mix(result, route.state().gain());
                result = mix(result, route.state().cutoff());
                result = mix(result, route.state().routeAir());
                result = mix(result, route.state().position().x);
                result = mix(result, route.state().position().y);
                result = mix(result, route.state().position().z);
            }
        }
        return result;
    }

    /**
     * Non-finite or negative authored power becomes zero. For example, authored 2.0 with direct
     * 0.5, portal 0.3 and a route owned share of 0.1 yields direct 1.0, portal 0.6 and route 0.2.
     * Route powers come from owned shares, not portal shares.
     */
    public LayerPower applyToAuthoredPower(double authoredPower) {
        double authored = finiteNonNegative(authoredPower);
        return new LayerPower(
                authored * normalizedDirectPower,
                authored * normalizedPortalPower,
                routes.stream()
                        .map(route -> new LayerRoutePower(
                                route.routeId(),
                                authored * route.normalizedOwnedPower()
                        ))
                        .toList()
        );
    }

    /**
     * Accepts values in [0, 1], allowing about 1e-9 of overshoot for rounding after clamping and
     * summing.
     */
    private static boolean finiteUnit(double value) {
        return Double.isFinite(value) && value >= 0.0D && value <= 1.000000001D;
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(@Nullable net.minecraft.world.phys.Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * NaN and both infinities map to 0, and negative values are raised to 0.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    /**
     * A null string mixes as 0, and a non-null one mixes its int hashCode widened to long.
     */
    private static long mix(long hash, String value) {
        return mix(hash, value == null ? 0L : value.hashCode());
    }

    /**
     * Float bits are mixed, so 0.0 and -0.0 hash differently, while every NaN maps to the same
     * canonical bits.
     */
    private static long mix(long hash, float value) {
        return mix(hash, Float.floatToIntBits(value));
    }

    private static long mix(long hash, double value) {
        return mix(hash, Double.doubleToLongBits(value));
    }

    /**
     * Each step XORs the value into the hash and then multiplies by a fixed odd constant, with
     * wrapping 64-bit overflow.
     */
    private static long mix(long hash, long value) {
        return (hash ^ value) * 1099511628211L;
    }

    /**
     * normalizedOwnedPower is the route's power over the owned total, and normalizedPortalShare is
     * the same power over the portal power only.
     */
    public record RouteControl(
            String routeId,
            MultipathRouteSearch.RouteClass routeClass,
            net.minecraft.world.phys.Vec3 presentationPosition,
            double cutoff,
            double normalizedOwnedPower,
            double normalizedPortalShare
    ) {
    }

    /**
     * The inputs finalizeDraft needs. selectedRoutes decides which RouteControls exist, and the
     * allocation or plan supplies their power.
     */
    public record Draft(
            PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
            PropellerExposureRecovery.RecoveryTarget recoveryTarget,
            PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
            MultipathEngine.RenderPlan renderPlan,
            List<MultipathRouteSearch.Candidate> selectedRoutes,
            PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
            float environmentalDirectGain,
            float environmentalDirectCutoff,
            float farFieldGainMultiplier,
            float farFieldCutoffMultiplier,
            float distantTerrainGainMultiplier,
            float distantTerrainCutoffMultiplier,
            double distantTerrainStrength,
            float airAbsorption,
            int presentationAttackMillis,
            int presentationReleaseMillis
    ) {
        /**
         * A null route list becomes empty, and attack and release times below 1 ms are raised to
         * 1.
         */
        public Draft {
            selectedRoutes = List.copyOf(selectedRoutes == null ? List.of() : selectedRoutes);
            presentationAttackMillis = Math.max(1, presentationAttackMillis);
            presentationReleaseMillis = Math.max(1, presentationReleaseMillis);
        }

        /**
         * Uses default presentation timings of 75 ms attack and 150 ms release.
         */
        public Draft(
                PropellerExposureRecovery.RecoveryExposureResolution exposureResolution,
                PropellerExposureRecovery.RecoveryTarget recoveryTarget,
                PropellerExposureRecovery.RecoveryAllocation recoveryAllocation,
                MultipathEngine.RenderPlan renderPlan,
                List<MultipathRouteSearch.Candidate> selectedRoutes,
                PropellerLargeEmitterOcclusion.Result finalDirectVisibility,
                float environmentalDirectGain,
                float environmentalDirectCutoff,
                float farFieldGainMultiplier,
                float farFieldCutoffMultiplier,
                float distantTerrainGainMultiplier,
                float distantTerrainCutoffMultiplier,
                double distantTerrainStrength,
                float airAbsorption
        ) {
            this(
                    exposureResolution,
                    recoveryTarget,
                    recoveryAllocation,
                    renderPlan,
                    selectedRoutes,
                    finalDirectVisibility,
                    environmentalDirectGain,
                    environmentalDirectCutoff,
                    farFieldGainMultiplier,
                    farFieldCutoffMultiplier,
                    distantTerrainGainMultiplier,
                    distantTerrainCutoffMultiplier,
                    distantTerrainStrength,
                    airAbsorption,
                    75,
                    150
            );
        }
    }

    /**
     * Compared by record equality, so it changes whenever the mode, the route order or any route's
     * id, class, position or cutoff changes.
     */
    record PresentationSignature(
            String mode,
            List<PresentationRoute> routes
    ) {
        PresentationSignature {
            routes = List.copyOf(routes);
        }
    }

    private record PresentationRoute(
            String routeId,
            MultipathRouteSearch.RouteClass routeClass,
            net.minecraft.world.phys.Vec3 position,
            double cutoff
    ) {
    }

    /**
     * Absolute powers produced by applyToAuthoredPower; the route list keeps the order of the
     * snapshot's routes.
     */
    public record LayerPower(
            double directPower,
            double portalPower,
            List<LayerRoutePower> routes
    ) {
        /**
         * Copies the routes, which rejects null lists and null elements.
         */
        public LayerPower {
            routes = List.copyOf(routes);
        }
    }

    public record LayerRoutePower(
            String routeId,
            double power
    ) {
    }
}
