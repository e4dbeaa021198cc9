/*
 * Works out how much of an occluded sound's lost power can be recovered toward a target gain and
 * cutoff, and splits that power between the direct path and selected multipath routes.
 * resolveEffectiveExposure derives an exposure value from authorized exterior-aperture evidence.
 * computeTarget turns that exposure into a target through ExposureRecoveryPowerCore, and allocate
 * funds the first applicable mode: directional, transfer, local air, edge, scalar or none. Gains
 * are amplitudes and power is gain squared; allocations aim to keep direct power plus route power
 * at or below target power. Results from allocate and enforcePostSmoothingCap are stored in one
 * shared volatile field for the diagnostics text.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.util.Mth;

public final class PropellerExposureRecovery {
	/**
	 * Power or amplitude at or below this counts as zero; splitRoutes also uses it as the minimum
	 * route weight so the weight total cannot be zero.
	 */
	private static final double EPSILON = 1.0e-12;
	/**
	 * Upper bound on the fraction of target power that edge-diffraction routes may take.
	 */
	private static final double EDGE_MAX_POWER_SHARE = 0.50;
	/**
	 * Upper bound on the fraction of target power that local aperture routes may take.
	 */
	private static final double LOCAL_AIR_MAX_POWER_SHARE = 0.70;
	/**
	 * A route must be brighter than the blocked direct cutoff by more than this margin before it
	 * is worth funding.
	 */
	private static final double ROUTE_CUTOFF_MARGIN = 1.0e-6;
	/**
	 * Last allocation passed to publish, read by diagnosticsSummaryText; volatile so a reader on
	 * another thread sees a whole, current reference. The initial value matches the one
	 * resetDiagnostics installs.
	 */
	private static volatile RecoveryAllocation latest = new RecoveryAllocation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, List.of(), "none", false, false, true);

	private PropellerExposureRecovery() {
	}

	/**
	 * Clamps both inputs to [0, 1], then scans exterior-aperture routes, keeping the highest
	 * source-side proof confidence and the highest listener-ingress raw strength. Only source-side
	 * evidence can raise exposure: listener exposure 0.2 with source proof 0.6 gives effective 0.6
	 * and reason "source_side". A null route list is treated as empty.
	 */
	public static RecoveryExposureResolution resolveEffectiveExposure(double listenerExposure, double authorizedEnclosureConfidence, List<MultipathRouteSearch.Candidate> selectedRoutes) {
		double actualExposure = Mth.clamp(listenerExposure, 0.0D, 1.0D);
		double enclosureConfidence = Mth.clamp(authorizedEnclosureConfidence, 0.0D, 1.0D);
		double strongestSourceSideProof = 0.0D;
		double strongestListenerIngressStrength = 0.0D;
		boolean hasSourceSideAperture = false;
		boolean hasListenerIngressAperture = false;

		List<MultipathRouteSearch.Candidate> routes = selectedRoutes == null ? List.of() : selectedRoutes;
		for (MultipathRouteSearch.Candidate route : routes) {
			if (route.routeClass() != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE) {
				continue;
			}
			MultipathRouteSearch.ExteriorApertureEvidence evidence = route.exteriorEvidence();
			// Routes with no evidence, no proof, or an unauthorized proof set neither flag, so
			// they cannot change the reason.
			if (evidence == null || evidence.proof() == null || !evidence.proof().authorized()) {
				continue;
			}
			switch (evidence.ownership()) {
				case SOURCE_SIDE -> {
					hasSourceSideAperture = true;
					strongestSourceSideProof = Math.max(
						strongestSourceSideProof,
						Mth.clamp(evidence.proof().confidence(), 0.0D, 1.0D)
					);
				}
				case LISTENER_INGRESS -> {
					hasListenerIngressAperture = true;
					strongestListenerIngressStrength = Math.max(
						strongestListenerIngressStrength,
						Mth.clamp(evidence.rawStrength(), 0.0D, 1.0D)
					);
				}
				// Any other ownership value, such as UNRELATED, contributes nothing.
				default -> {
				}
			}
		}

		// Listener ingress does not raise the effective exposure; the ingress
		// product is only computed for diagnostics.
		double listenerIngressExposure = Mth.clamp(strongestListenerIngressStrength * enclosureConfidence, 0.0D, 1.0D);
		double effectiveExposure;
		String reason;
		// Source-side evidence wins over listener ingress; the reason string records which branch
		// decided the value.
		if (hasSourceSideAperture) {
			effectiveExposure = Math.max(actualExposure, strongestSourceSideProof);
			reason = "source_side";
		} else if (hasListenerIngressAperture) {
			effectiveExposure = actualExposure;
			reason = "listener_ingress";
		} else {
			effectiveExposure = actualExposure;
			reason = "listener_exposure";
		}

		double clampedExposure = Mth.clamp(effectiveExposure, 0.0D, 1.0D);
		boolean hasExteriorAperture = hasSourceSideAperture || hasListenerIngressAperture;
		return new RecoveryExposureResolution(
			actualExposure,
			strongestSourceSideProof,
			strongestListenerIngressStrength,
			enclosureConfidence,
			listenerIngressExposure,
			clampedExposure,
			hasExteriorAperture,
			hasSourceSideAperture,
			hasListenerIngressAperture,
			reason
		);
	}

	/**
	 * True only for a non-null EXTERIOR_APERTURE route whose proof is authorized and whose
	 * ownership is not UNRELATED.
	 */
	private static boolean isAuthorizedExterior(MultipathRouteSearch.Candidate route) {
		if (route == null || route.routeClass() != MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE) {
			return false;
		}
		MultipathRouteSearch.ExteriorApertureEvidence evidence = route.exteriorEvidence();
		return evidence != null
			&& evidence.proof() != null
			&& evidence.proof().authorized()
			&& evidence.ownership() != MultipathRouteSearch.ExteriorOwnership.UNRELATED;
	}

	private static boolean isAuthorizedListenerIngress(MultipathRouteSearch.Candidate route) {
		// The left operand short-circuits, so exteriorEvidence() is known to be non-null by the
		// time ownership is read.
		return isAuthorizedExterior(route) && route.exteriorEvidence().ownership() == MultipathRouteSearch.ExteriorOwnership.LISTENER_INGRESS;
	}

	private static boolean isSelectedEdge(MultipathRouteSearch.Candidate route) {
		return route != null && route.routeClass() == MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION;
	}

	private static boolean isSelectedLocalAperture(MultipathRouteSearch.Candidate route) {
		return route != null
			&& route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE;
	}

	/**
	 * A local aperture qualifies only when it has no exterior evidence, has sample recoveries, has
	 * positive fractions and areas, has a finite positive amplitude, and has a cutoff clearly
	 * above the blocked cutoff. A route no brighter than the blocked direct path would add
	 * nothing.
	 */
	private static boolean isFundableLocalAperture(RecoveryTarget target, MultipathRouteSearch.Candidate route) {
		if (!isSelectedLocalAperture(route)) {
			return false;
		}
		return route.exteriorEvidence() == null
			&& !route.sampleRecoveries().isEmpty()
			&& route.ownedFraction() > EPSILON
			&& route.visibleFraction() > EPSILON
			&& route.openingArea() > EPSILON
			&& route.bottleneckArea() > EPSILON
			&& Double.isFinite(route.rawAmplitude())
			&& route.rawAmplitude() > EPSILON
			&& Double.isFinite(route.cutoff())
			&& route.cutoff() > target.blockedCutoff() + ROUTE_CUTOFF_MARGIN;
	}

	/**
	 * An edge route needs a finite positive amplitude and a finite cutoff above the blocked cutoff
	 * plus the margin.
	 */
	private static boolean isFundableEdge(RecoveryTarget target, MultipathRouteSearch.Candidate route) {
		if (!isSelectedEdge(route)) {
			return false;
		}
		double amplitude = route.rawAmplitude();
		double cutoff = route.cutoff();
		return Double.isFinite(amplitude)
			&& amplitude > EPSILON
			&& Double.isFinite(cutoff)
			&& cutoff > target.blockedCutoff() + ROUTE_CUTOFF_MARGIN;
	}

	/**
	 * Clamped amplitude squared, with non-finite amplitudes counted as zero; amplitude 0.6 gives
	 * weight 0.36.
	 */
	private static double routePowerWeight(MultipathRouteSearch.Candidate route) {
		double amplitude = Double.isFinite(route.rawAmplitude()) ? Mth.clamp(route.rawAmplitude(), 0.0D, 1.0D) : 0.0D;
		return amplitude * amplitude;
	}

	private static double desiredEdgePowerShare(List<MultipathRouteSearch.Candidate> edges) {
		return desiredRoutePowerShare(edges, EDGE_MAX_POWER_SHARE);
	}

	private static double desiredLocalAirPowerShare(List<MultipathRouteSearch.Candidate> apertures) {
		return desiredRoutePowerShare(apertures, LOCAL_AIR_MAX_POWER_SHARE);
	}

	/**
	 * Sums the route power weights and caps the sum. Two routes with amplitudes 0.5 and 0.6 give
	 * 0.25 + 0.36 = 0.61. For edges that is cut to 0.50; for local apertures it stays at 0.61.
	 */
	private static double desiredRoutePowerShare(List<MultipathRouteSearch.Candidate> routes, double maximumShare) {
		double requestedShare = routes.stream()
			.mapToDouble(PropellerExposureRecovery::routePowerWeight)
			.sum();
		return Mth.clamp(requestedShare, 0.0D, maximumShare);
	}

	public static RecoveryTarget computeTarget(
		float blockedGain,
		float blockedCutoff,
		double combinedBlockedOcclusion,
		float absorptionCoeff,
		double effectiveExposure,
		float farFieldGainMultiplier,
		float farFieldCutoffMultiplier,
		float dhGainMultiplier,
		float dhCutoffMultiplier,
		double dhStrength,
		SoundPhysicsConfig config
	) {
		// Without a config the mode is FLOOR_DIRECT, and every strength below falls back to a
		// neutral default, for example a minimum occlusion scale of 1.
		double exposure = PropellerOutsideExposure.compensationExposureForRecovery(effectiveExposure);
		PropellerOutsideExposure.CompensationMode mode = config == null
			? PropellerOutsideExposure.CompensationMode.FLOOR_DIRECT
			: PropellerOutsideExposure.compensationMode(config);
		// The request's first argument tells the core whether a config was supplied. The last
		// argument is 0.5 when dhStrength is at least 0.5 and 1.0 otherwise. The core result is
		// copied field by field into a RecoveryTarget.
		ExposureRecoveryPowerCore.Target core = ExposureRecoveryPowerCore.computeTarget(new ExposureRecoveryPowerCore.TargetRequest(
			config != null,
			switch (mode) {
				case OCCLUSION_REDUCTION -> ExposureRecoveryPowerCore.TargetMode.OCCLUSION_REDUCTION;
				case LEGACY_BLENDED_FLOOR -> ExposureRecoveryPowerCore.TargetMode.LEGACY_BLENDED_FLOOR;
				case FLOOR_DIRECT -> ExposureRecoveryPowerCore.TargetMode.MINIMUM_FLOOR;
			},
			blockedGain,
			blockedCutoff,
			combinedBlockedOcclusion,
			absorptionCoeff,
			exposure,
			farFieldGainMultiplier,
			farFieldCutoffMultiplier,
			dhGainMultiplier,
			dhCutoffMultiplier,
			config == null ? 0.0D : config.propellerOutsideOcclusionReductionStrength.get(),
			config == null ? 1.0D : config.propellerOutsideMinOcclusionScale.get(),
			config == null ? 0.0D : config.propellerOutsideMinGainAtFullExposure.get(),
			config == null ? 0.0D : config.propellerOutsideMinCutoffAtFullExposure.get(),
			config == null ? 0.0D : config.propellerOutsideGainCompensationStrength.get(),
			config == null ? 0.0D : config.propellerOutsideCutoffCompensationStrength.get(),
			dhStrength >= 0.5D ? 0.50D : 1.0D
		));
		return new RecoveryTarget(
			core.blockedGain(),
			core.blockedCutoff(),
			core.targetGain(),
			core.targetCutoff(),
			core.effectiveExposure(),
			core.reason()
		);
	}

	/**
	 * Same as the full overload with route funding allowed.
	 */
	public static RecoveryAllocation allocate(
		RecoveryTarget target,
		List<MultipathRouteSearch.Candidate> selectedRoutes,
		boolean scalarAuthorized,
		double configuredCap,
		double directMinimumShare
	) {
		return allocate(target, selectedRoutes, scalarAuthorized, true, configuredCap, directMinimumShare);
	}

	/**
	 * Tries the funding modes in a fixed order and returns the first that produces power; every
	 * result goes through publish. Exterior routes block both local-aperture and edge funding, and
	 * local apertures block edge funding, so only one route family is ever funded.
	 */
	public static RecoveryAllocation allocate(
		RecoveryTarget target,
		List<MultipathRouteSearch.Candidate> selectedRoutes,
		boolean scalarAuthorized,
		boolean routeFundingAllowed,
		double configuredCap,
		double directMinimumShare
	) {
		ExposureRecoveryPowerCore.Target coreTarget = new ExposureRecoveryPowerCore.Target(
			target.blockedGain(),
			target.blockedCutoff(),
			target.targetGain(),
			target.targetCutoff(),
			target.effectiveExposure(),
			target.reason()
		);
		// The core derives blocked, target and recoverable power from the target and the
		// configured cap; every branch below works in these power units.
		ExposureRecoveryPowerCore.PowerBudget coreBudget = ExposureRecoveryPowerCore.powerBudget(coreTarget, configuredCap);
		double blockedPower = coreBudget.blockedPower();
		double targetPower = coreBudget.targetPower();
		double recoverablePower = coreBudget.recoverablePower();
		List<MultipathRouteSearch.Candidate> routes = selectedRoutes == null ? List.of() : selectedRoutes;
		// Contains every directional route, fundable or not; it only decides transportOwned on the
		// final "none" result.
		List<MultipathRouteSearch.Candidate> handledDirectional = routes.stream()
			.filter(route -> route.routeClass() == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE
				|| route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE
				|| route.routeClass() == MultipathRouteSearch.RouteClass.EDGE_DIFFRACTION)
			.toList();
		// Only the first two authorized exterior routes in list order are considered, and each
		// other family is limited the same way.
		List<MultipathRouteSearch.Candidate> exterior = routes.stream()
			.filter(PropellerExposureRecovery::isAuthorizedExterior)
			.limit(2L)
			.toList();
		List<MultipathRouteSearch.Candidate> listenerIngressRoutes = exterior.stream()
			.filter(PropellerExposureRecovery::isAuthorizedListenerIngress)
			.toList();
		List<MultipathRouteSearch.Candidate> selectedEdges = routes.stream()
			.filter(PropellerExposureRecovery::isSelectedEdge)
			.limit(2L)
			.toList();
		List<MultipathRouteSearch.Candidate> selectedLocalApertures = routes.stream()
			.filter(PropellerExposureRecovery::isSelectedLocalAperture)
			.limit(2L)
			.toList();
		List<MultipathRouteSearch.Candidate> fundableLocalApertures = exterior.isEmpty()
			? selectedLocalApertures.stream()
				.filter(route -> isFundableLocalAperture(target, route))
				.toList()
			: List.of();
		List<MultipathRouteSearch.Candidate> fundableEdges = exterior.isEmpty() && fundableLocalApertures.isEmpty()
			? selectedEdges.stream()
				.filter(route -> isFundableEdge(target, route))
				.toList()
			: List.of();
		boolean transportOwned = !handledDirectional.isEmpty();
		// Directional mode adds recoverable power, giving the routes 55% to 85% of it depending on
		// the strongest exterior strength. Example: strength 0.5 gives share 0.70. With blocked
		// 0.04, target 0.25, recoverable 0.21 and a direct minimum share of 0.3: minimum direct is
		// max(0.04, 0.075) = 0.075 and the portal cap is 0.175. Portal power is min(0.147, 0.175)
		// = 0.147, leaving direct recovery 0.063 and direct power 0.103.
		if (routeFundingAllowed && !exterior.isEmpty() && recoverablePower > EPSILON) {
			double best = exterior.stream()
				.map(MultipathRouteSearch.Candidate::exteriorEvidence)
				.filter(Objects::nonNull)
				.mapToDouble(MultipathRouteSearch.ExteriorApertureEvidence::rawStrength)
				.max()
				.orElse(0.0D);
			double directionalShare = Mth.lerp(Mth.clamp(best, 0.0D, 1.0D), 0.55D, 0.85D);
			double minimumDirectPower = Math.max(blockedPower, targetPower * Mth.clamp(directMinimumShare, 0.0D, 1.0D));
			double maximumPortalPower = Math.max(0.0D, targetPower - minimumDirectPower);
			double portalPower = Math.min(recoverablePower * directionalShare, maximumPortalPower);
			double directRecovery = recoverablePower - portalPower;
			double directPower = blockedPower + directRecovery;
			ArrayList<RoutePower> allocatedRoutes = splitRoutes(exterior, portalPower);
			// The share of recovery kept on the direct path also sets how far the direct cutoff
			// moves from blocked toward target; 0.063 / 0.21 = 0.3 of the way.
			double fraction = recoverablePower <= EPSILON ? 0.0D : directRecovery / recoverablePower;
			float cutoff = (float) Mth.lerp(fraction, target.blockedCutoff(), target.targetCutoff());
			return publish(new RecoveryAllocation((float)Math.sqrt(directPower), cutoff, target.blockedGain(), target.blockedCutoff(), target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower, targetPower, recoverablePower, directRecovery, portalPower, List.copyOf(allocatedRoutes), "directional", true, false, true));
		}
		// When there is no recoverable power, exterior routes can still take over part of the
		// existing blocked power. The cutoff-only case applies when the target cutoff is brighter;
		// otherwise listener-ingress routes alone may transfer.
		boolean cutoffOnlyExteriorTransfer = routeFundingAllowed
			&& !exterior.isEmpty()
			&& recoverablePower <= EPSILON
			&& target.targetCutoff() > target.blockedCutoff() + 1.0e-6F;
		boolean listenerIngressOnlyTransfer = routeFundingAllowed
			&& !listenerIngressRoutes.isEmpty()
			&& recoverablePower <= EPSILON
			&& !cutoffOnlyExteriorTransfer;
		// Moves power out of the blocked direct path rather than adding any, so the direct cutoff
		// stays at the blocked value. Example: blocked 0.2, target 0.2, direct minimum share 0.5
		// leaves 0.1 available. Strength 0.9 is capped to share 0.85, giving 0.17, so transfer is
		// min(0.1, 0.17) = 0.1 and direct power becomes 0.1.
		if (cutoffOnlyExteriorTransfer || listenerIngressOnlyTransfer) {
			List<MultipathRouteSearch.Candidate> transferRoutes = listenerIngressOnlyTransfer
				? listenerIngressRoutes
				: exterior;
			double best = transferRoutes.stream()
				.map(MultipathRouteSearch.Candidate::exteriorEvidence)
				.filter(Objects::nonNull)
				.mapToDouble(MultipathRouteSearch.ExteriorApertureEvidence::rawStrength)
				.max()
				.orElse(0.0D);
			double transferShare = Mth.clamp(best, 0.0D, 0.85D);
			double minimumDirectPower = targetPower * Mth.clamp(directMinimumShare, 0.0D, 1.0D);
			double availableDirectPower = Math.max(0.0D, blockedPower - minimumDirectPower);
			double transferPower = Math.min(availableDirectPower, blockedPower * transferShare);
			// A negligible transfer falls through. With exterior routes present, the local and
			// edge branches are skipped and the scalar request is made unauthorized.
			if (transferPower > EPSILON) {
				double directPower = blockedPower - transferPower;
				ArrayList<RoutePower> allocatedRoutes = splitRoutes(transferRoutes, transferPower);
				return publish(new RecoveryAllocation((float)Math.sqrt(directPower), target.blockedCutoff(), target.blockedGain(), target.blockedCutoff(), target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower, targetPower, recoverablePower, 0.0D, transferPower, List.copyOf(allocatedRoutes), "directional_transfer", true, false, true));
			}
		}
		// Local air funding sets direct power to target minus route power, so the two add up to
		// target. Route power is limited by the summed amplitude share, by 70% of target, and by
		// the room left after the direct minimum.
		if (routeFundingAllowed && exterior.isEmpty() && !fundableLocalApertures.isEmpty()) {
			double localShare = desiredLocalAirPowerShare(fundableLocalApertures);
			double minimumDirectPower = targetPower * Mth.clamp(directMinimumShare, 0.0D, 1.0D);
			double maximumLocalPowerByDirectShare = Math.max(0.0D, targetPower - minimumDirectPower);
			double maximumLocalPower = Math.min(targetPower * LOCAL_AIR_MAX_POWER_SHARE, maximumLocalPowerByDirectShare);
			double localPower = Math.min(targetPower * localShare, maximumLocalPower);
			if (localPower > EPSILON) {
				double directPower = Math.max(0.0D, targetPower - localPower);
				double directRecoveryPower = Math.max(0.0D, directPower - blockedPower);
				// Route power comes first from recovery left after direct recovery, and any
				// shortfall is taken from blocked power; the split picks the mode string. Example:
				// target 0.25, blocked 0.04, recoverable 0.21, share 0.61, minimum share 0.3.
				// Local power is 0.1525 and direct power 0.0975, so direct recovery is 0.0575. The
				// remaining 0.1525 covers all local power, giving "local_air_directional".
				double localPowerFromRecovery = Math.min(localPower, Math.max(0.0D, recoverablePower - directRecoveryPower));
				double localPowerTransferredFromBlocked = Math.max(0.0D, localPower - localPowerFromRecovery);
				double directRecoveryFraction = recoverablePower <= EPSILON ? 0.0D : Mth.clamp(directRecoveryPower / recoverablePower, 0.0D, 1.0D);
				float directCutoff = (float) Mth.lerp(directRecoveryFraction, target.blockedCutoff(), target.targetCutoff());
				String mode = localPowerTransferredFromBlocked > EPSILON
					? (localPowerFromRecovery > EPSILON ? "local_air_mixed" : "local_air_transfer")
					: "local_air_directional";
				ArrayList<RoutePower> allocatedRoutes = splitRoutes(fundableLocalApertures, localPower);
				double combinedPower = directPower + localPower;
				boolean invariantPassed = combinedPower <= targetPower + 1.0e-9D;
				return publish(new RecoveryAllocation(gainForPower(directPower), directCutoff, target.blockedGain(), target.blockedCutoff(), target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower, targetPower, recoverablePower, directRecoveryPower, localPower, List.copyOf(allocatedRoutes), mode, true, false, invariantPassed));
			}
		}
		// Same computation as local air, but with the 50% edge cap and "edge_*" mode names.
		if (routeFundingAllowed && exterior.isEmpty() && !fundableEdges.isEmpty()) {
			double edgeShare = desiredEdgePowerShare(fundableEdges);
			double minimumDirectPower = targetPower * Mth.clamp(directMinimumShare, 0.0D, 1.0D);
			double maximumEdgePowerByDirectShare = Math.max(0.0D, targetPower - minimumDirectPower);
			double maximumEdgePower = Math.min(targetPower * EDGE_MAX_POWER_SHARE, maximumEdgePowerByDirectShare);
			double edgePower = Math.min(targetPower * edgeShare, maximumEdgePower);
			if (edgePower > EPSILON) {
				double directPower = Math.max(0.0D, targetPower - edgePower);
				double directRecoveryPower = Math.max(0.0D, directPower - blockedPower);
				double edgePowerFromRecovery = Math.min(edgePower, Math.max(0.0D, recoverablePower - directRecoveryPower));
				double edgePowerTransferredFromBlocked = Math.max(0.0D, edgePower - edgePowerFromRecovery);
				double directRecoveryFraction = recoverablePower <= EPSILON ? 0.0D : Mth.clamp(directRecoveryPower / recoverablePower, 0.0D, 1.0D);
				float directCutoff = (float) Mth.lerp(directRecoveryFraction, target.blockedCutoff(), target.targetCutoff());
				String mode = edgePowerTransferredFromBlocked > EPSILON
					? (edgePowerFromRecovery > EPSILON ? "edge_mixed" : "edge_transfer")
					: "edge_directional";
				ArrayList<RoutePower> allocatedRoutes = splitRoutes(fundableEdges, edgePower);
				double combinedPower = directPower + edgePower;
				boolean invariantPassed = combinedPower <= targetPower + 1.0e-9D;
				return publish(new RecoveryAllocation(gainForPower(directPower), directCutoff, target.blockedGain(), target.blockedCutoff(), target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower, targetPower, recoverablePower, directRecoveryPower, edgePower, List.copyOf(allocatedRoutes), mode, true, false, invariantPassed));
			}
		}
		// The scalar request is authorized only when the caller allows it and no exterior route
		// was selected; the core decides whether it actually applies.
		ExposureRecoveryPowerCore.ScalarAllocation scalar = ExposureRecoveryPowerCore.allocateScalar(
			coreTarget,
			scalarAuthorized && exterior.isEmpty(),
			configuredCap
		);
		if (scalar.authorized()) {
			return publish(new RecoveryAllocation(scalar.directGain(), scalar.directCutoff(), target.blockedGain(), target.blockedCutoff(), target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower, targetPower, recoverablePower, scalar.directRecoveryPower(), 0.0D, List.of(), "scalar", true, false, true));
		}
		// Nothing funded: direct gain and cutoff stay at their blocked values, and transportOwned
		// still reports whether any directional route was present.
		return publish(new RecoveryAllocation(target.blockedGain(), target.blockedCutoff(), target.blockedGain(), target.blockedCutoff(), target.targetGain(), target.targetCutoff(), target.effectiveExposure(), blockedPower, targetPower, recoverablePower, 0.0D, 0.0D, List.of(), "none", transportOwned, false, true));
	}

	public static RecoveryAllocation enforcePostSmoothingCap(RecoveryAllocation allocation, float smoothedDirectGain) {
		// Leaves the allocation's own direct cutoff as the smoothed cutoff.
		return enforcePostSmoothingCap(allocation, smoothedDirectGain, allocation.directCutoff());
	}

	/**
	 * After smoothing, clamps direct power between the square of min(blocked gain, allocated gain)
	 * and the room left by route power. If even that minimum leaves no room, route power is scaled
	 * down instead. Example: target 0.25, portal 0.2, minimum gain 0.3 (power 0.09). The 0.09
	 * minimum exceeds the 0.05 room, so routes scale by 0.16 / 0.2 = 0.8.
	 */
	public static RecoveryAllocation enforcePostSmoothingCap(RecoveryAllocation allocation, float smoothedDirectGain, float smoothedDirectCutoff) {
		double targetPower = finiteNonNegative(allocation.targetPower());
		float minimumDirectGain = Math.min(finiteNonNegativeFloat(allocation.blockedGain()), finiteNonNegativeFloat(allocation.directGain()));
		double minimumDirectPower = square(minimumDirectGain);
		double requestedPortalPower = Math.min(finiteNonNegative(allocation.portalRecoveryPower()), targetPower);
		double maximumDirectPower = Math.max(0.0D, targetPower - requestedPortalPower);
		boolean emergencyPortalScaling = minimumDirectPower > maximumDirectPower + 1.0e-12D;
		double portalScale = 1.0D;
		double portalPower = requestedPortalPower;
		float cappedDirectGain;
		if (emergencyPortalScaling) {
			double maximumPortalPower = Math.max(0.0D, targetPower - minimumDirectPower);
			portalScale = requestedPortalPower <= EPSILON ? 0.0D : Math.min(1.0D, maximumPortalPower / requestedPortalPower);
			portalPower = requestedPortalPower * portalScale;
			cappedDirectGain = gainForPower(Math.min(minimumDirectPower, targetPower));
		} else {
			double smoothedDirectPower = square(finiteNonNegativeFloat(smoothedDirectGain));
			// Normal case, for example smoothed gain 0.5 (power 0.25) with bounds 0.04 and 0.1,
			// ends at power 0.1.
			double finalDirectPower = Mth.clamp(smoothedDirectPower, minimumDirectPower, maximumDirectPower);
			cappedDirectGain = gainForPower(finalDirectPower);
		}
		ArrayList<RoutePower> routes = new ArrayList<>(allocation.routes().size());
		for (RoutePower route : allocation.routes()) {
			double power = finiteNonNegative(route.power()) * portalScale;
			routes.add(new RoutePower(route.routeId(), power, gainForPower(power)));
		}
		// Route power is re-summed from the scaled routes so the total matches what the routes
		// actually carry.
		if (!allocation.routes().isEmpty()) {
			portalPower = routes.stream().mapToDouble(RoutePower::power).sum();
		} else if (requestedPortalPower > EPSILON) {
			// Portal power without any routes to carry it is dropped.
			portalPower = 0.0D;
			portalScale = 0.0D;
			emergencyPortalScaling = true;
		}
		double combined = square(cappedDirectGain) + portalPower;
		// A second check catches float rounding in the direct gain and scales every route by the
		// same factor if the overshoot is more than negligible.
		if (combined > targetPower + 1.0e-12D) {
			double maximumPortalPower = Math.max(0.0D, targetPower - square(cappedDirectGain));
			double fallbackScale = portalPower <= EPSILON ? 0.0D : Math.min(1.0D, maximumPortalPower / portalPower);
			if (fallbackScale < 0.999999999999D) {
				portalScale *= fallbackScale;
				ArrayList<RoutePower> scaledRoutes = new ArrayList<>(routes.size());
				for (RoutePower route : routes) {
					double power = route.power() * fallbackScale;
					scaledRoutes.add(new RoutePower(route.routeId(), power, gainForPower(power)));
				}
				routes = scaledRoutes;
				portalPower = routes.stream().mapToDouble(RoutePower::power).sum();
				emergencyPortalScaling = true;
			}
		}
		// Last resort: if the sum still exceeds target, direct power is cut to whatever room the
		// routes leave.
		if (square(cappedDirectGain) + portalPower > targetPower + 1.0e-12D) {
			cappedDirectGain = gainForPower(Math.min(square(cappedDirectGain), Math.max(0.0D, targetPower - portalPower)));
		}
		combined = square(cappedDirectGain) + portalPower;
		// Compared against the smoothed request so capClamped reports any reduction made here.
		boolean directWasReduced = square(cappedDirectGain) + 1.0e-12D < square(finiteNonNegativeFloat(smoothedDirectGain));
		boolean passed = combined <= targetPower + 1.0e-9D;
		// The cutoff ceiling follows the direct recovery actually kept. Blocked 0.04, final direct
		// 0.1 and recoverable 0.2 give a fraction of 0.3, so the cutoff may move at most 30% of
		// the way toward target.
		double directRecovery = Math.max(0.0D, square(cappedDirectGain) - allocation.blockedPower());
		double directFraction = allocation.recoverablePower() <= EPSILON ? 0.0D : Mth.clamp(directRecovery / allocation.recoverablePower(), 0.0D, 1.0D);
		// A scalar allocation without gain headroom may still raise the cutoff;
		// it keeps its full target cutoff instead of the gain recovery fraction.
		boolean cutoffOnlyScalar = "scalar".equals(allocation.mode())
			&& allocation.routes().isEmpty()
			&& allocation.recoverablePower() <= EPSILON
			&& allocation.targetCutoff() > allocation.blockedCutoff() + 1.0e-6F;
		float maximumRelievedCutoff = cutoffOnlyScalar
			? allocation.targetCutoff()
			: (float) Mth.lerp(directFraction, allocation.blockedCutoff(), allocation.targetCutoff());
		// The smoothed cutoff is held between the blocked cutoff and that ceiling.
		float cappedDirectCutoff = Mth.clamp(smoothedDirectCutoff, allocation.blockedCutoff(), maximumRelievedCutoff);
		// capClamped stays set if it was already set, and is raised by any direct reduction or
		// route scaling done here.
		return publish(new RecoveryAllocation(
			cappedDirectGain,
			cappedDirectCutoff,
			allocation.blockedGain(),
			allocation.blockedCutoff(),
			allocation.targetGain(),
			allocation.targetCutoff(),
			allocation.effectiveExposure(),
			allocation.blockedPower(),
			targetPower,
			allocation.recoverablePower(),
			directRecovery,
			portalPower,
			List.copyOf(routes),
			allocation.mode(),
			allocation.transportOwned(),
			allocation.capClamped() || directWasReduced || emergencyPortalScaling || portalScale < 0.999999999999D,
			passed
		));
	}

	/**
	 * Reads the volatile field once so every printed value comes from the same allocation, even if
	 * another thread publishes meanwhile.
	 */
	public static String diagnosticsSummaryText() {
		RecoveryAllocation value = latest;
		return "mode=" + value.mode()
			+ ", blockedGain=" + value.blockedGain()
			+ ", blockedCutoff=" + value.blockedCutoff()
			+ ", targetGain=" + value.targetGain()
			+ ", targetCutoff=" + value.targetCutoff()
			+ ", effectiveExposure=" + value.effectiveExposure()
			+ ", blockedPower=" + value.blockedPower()
			+ ", targetPower=" + value.targetPower()
			+ ", recoverablePower=" + value.recoverablePower()
			+ ", directRecoveryPower=" + value.directRecoveryPower()
			+ ", portalRecoveryPower=" + value.portalRecoveryPower()
			+ ", transportOwned=" + value.transportOwned()
			+ ", routePowerFromRecovery=" + value.routePowerFromRecovery()
			+ ", routePowerTransferredFromBlocked=" + value.routePowerTransferredFromBlocked()
			+ ", routes=" + value.routes()
			+ ", finalDirectPower=" + value.finalDirectPower()
			+ ", finalCombinedPower=" + value.finalCombinedPower()
			+ ", capClamped=" + value.capClamped()
			+ ", invariantPassed=" + value.invariantPassed();
	}

	public static void resetDiagnostics() {
		latest = new RecoveryAllocation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, List.of(), "none", false, false, true);
	}

	private static RecoveryAllocation publish(RecoveryAllocation value) {
		latest = value;
		return value;
	}

	/**
	 * Splits power in proportion to squared strength, using exterior raw strength when present and
	 * raw amplitude otherwise. Strengths 0.6 and 0.3 weigh 0.36 and 0.09, so 0.1 of power becomes
	 * 0.08 and 0.02. Each route's gain is the square root of its power; an empty list yields an
	 * empty result.
	 */
	private static ArrayList<RoutePower> splitRoutes(List<MultipathRouteSearch.Candidate> routes, double portalPower) {
		ArrayList<RoutePower> allocated = new ArrayList<>(routes.size());
		double totalWeight = routes.stream()
			.mapToDouble(candidate -> {
				double weightStrength = candidate.exteriorEvidence() == null
					? candidate.rawAmplitude()
					: candidate.exteriorEvidence().rawStrength();
				return Math.max(EPSILON, weightStrength * weightStrength);
			})
			.sum();
		for (MultipathRouteSearch.Candidate route : routes) {
			double strength = route.exteriorEvidence() == null
				? route.rawAmplitude()
				: route.exteriorEvidence().rawStrength();
			double power = portalPower * Math.max(EPSILON, strength * strength) / totalWeight;
			allocated.add(new RoutePower(route.stableId(), power, Math.sqrt(power)));
		}
		return allocated;
	}

	private static double square(double value) {
		return Math.max(0.0D, value) * Math.max(0.0D, value);
	}

	private static double finiteNonNegative(double value) {
		return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
	}

	private static float finiteNonNegativeFloat(float value) {
		return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
	}

	/**
	 * Returns 0 for non-finite or non-positive power. Otherwise it steps the float square root
	 * down one ulp if rounding made its square exceed the power, so square(gain) never overshoots
	 * and power sums stay within target.
	 */
	private static float gainForPower(double power) {
		if (!Double.isFinite(power) || power <= 0.0D) {
			return 0.0F;
		}
		float gain = (float)Math.sqrt(power);
		if (square(gain) > power) {
			gain = Math.nextDown(gain);
		}
		return gain;
	}

	public record RecoveryTarget(float blockedGain, float blockedCutoff, float targetGain, float targetCutoff, double effectiveExposure, String reason) {
	}

	public record RecoveryAllocation(
		float directGain,
		float directCutoff,
		float blockedGain,
		float blockedCutoff,
		float targetGain,
		float targetCutoff,
		double effectiveExposure,
		double blockedPower,
		double targetPower,
		double recoverablePower,
		double directRecoveryPower,
		double portalRecoveryPower,
		List<RoutePower> routes,
		String mode,
		boolean transportOwned,
		boolean capClamped,
		boolean invariantPassed
	) {
		/**
		 * Enforces the power bound whenever an allocation is built. Routes are copied, and any
		 * route marks transportOwned. Route power above the room left by direct power is rescaled,
		 * with the last route taking the remainder. Example: target 0.25 and direct gain 0.4
		 * (0.16) leave 0.09; routes of 0.08 and 0.04 scale by 0.75 to 0.06, and the last gets
		 * 0.03.
		 */
		public RecoveryAllocation {
			routes = routes == null ? List.of() : List.copyOf(routes);
			if (!routes.isEmpty()) {
				transportOwned = true;
			}
			double directPower = square(directGain);
			double maximumRoutePower = Math.max(0.0D, targetPower - directPower);
			boolean constructorClamped = false;
			if (portalRecoveryPower > maximumRoutePower && !routes.isEmpty()) {
				constructorClamped = true;
				double scale = portalRecoveryPower <= EPSILON ? 0.0D : maximumRoutePower / portalRecoveryPower;
				ArrayList<RoutePower> adjustedRoutes = new ArrayList<>(routes.size());
				double remainingPower = maximumRoutePower;
				for (int index = 0; index < routes.size(); index++) {
					RoutePower route = routes.get(index);
					double power = index == routes.size() - 1
						? remainingPower
						: Math.min(remainingPower, route.power() * scale);
					power = Math.max(0.0D, power);
					remainingPower = Math.max(0.0D, remainingPower - power);
					adjustedRoutes.add(new RoutePower(route.routeId(), power, Math.sqrt(power)));
				}
				routes = List.copyOf(adjustedRoutes);
				portalRecoveryPower = routes.stream().mapToDouble(RoutePower::power).sum();
			} else if (directPower > targetPower) {
				directGain = gainForPower(targetPower);
				constructorClamped = true;
			}
			capClamped = capClamped || constructorClamped;
			// Can only turn a passing result into a failing one, never the reverse.
			invariantPassed = invariantPassed && square(directGain) + Math.max(0.0D, portalRecoveryPower) <= targetPower + 1.0e-9D;
		}

		/**
		 * Route power counts as recovery only up to what is left after direct recovery; the rest
		 * was transferred from blocked power. Recoverable 0.2, direct recovery 0.15 and route
		 * power 0.1 give 0.05 from recovery and 0.05 transferred.
		 */
		public double routePowerFromRecovery() {
			double recoveryRemainingAfterDirect = Math.max(0.0D, recoverablePower - directRecoveryPower);
			return Math.min(Math.max(0.0D, portalRecoveryPower), recoveryRemainingAfterDirect);
		}

		public double routePowerTransferredFromBlocked() {
			return Math.max(0.0D, portalRecoveryPower - routePowerFromRecovery());
		}

		public double finalDirectPower() {
			return square(directGain);
		}

		public double finalCombinedPower() {
			return finalDirectPower() + Math.max(0.0D, portalRecoveryPower);
		}
	}

	public record RoutePower(String routeId, double power, double gain) {
	}

	public record RecoveryExposureResolution(
		double listenerExposure,
		double sourceSideProofConfidence,
		double listenerIngressRawStrength,
		double enclosureConfidence,
		double listenerIngressExposure,
		double effectiveExposure,
		boolean hasExteriorAperture,
		boolean hasSourceSideAperture,
		boolean hasListenerIngressAperture,
		String reason
	) {
		/**
		 * Clamps every numeric component to [0, 1] and replaces a null reason with "unknown".
		 */
		public RecoveryExposureResolution {
			listenerExposure = Mth.clamp(listenerExposure, 0.0D, 1.0D);
			sourceSideProofConfidence = Mth.clamp(sourceSideProofConfidence, 0.0D, 1.0D);
			listenerIngressRawStrength = Mth.clamp(listenerIngressRawStrength, 0.0D, 1.0D);
			enclosureConfidence = Mth.clamp(enclosureConfidence, 0.0D, 1.0D);
			listenerIngressExposure = Mth.clamp(listenerIngressExposure, 0.0D, 1.0D);
			effectiveExposure = Mth.clamp(effectiveExposure, 0.0D, 1.0D);
			reason = reason == null ? "unknown" : reason;
		}
	}
}
