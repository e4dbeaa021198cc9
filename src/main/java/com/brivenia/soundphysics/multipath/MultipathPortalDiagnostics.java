/*
 * Collects diagnostics for one multipath portal search. It always keeps running counters and, when
 * detail is enabled, also keeps a bounded set of hypothesis, portal and attachment records plus
 * per-pair boundary request tallies. Callers get a Collector from collector(...), report events to
 * it as the search runs, then call snapshot or snapshotWithoutCandidates to freeze the state into
 * immutable records. Detail records compete for room under a record-count cap and an
 * estimated-byte cap: the lowest-priority records are dropped first and counted as omitted. At
 * snapshot time, portal and attachment records are stamped with whether their portal id matched a
 * formed or selected candidate.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public final class MultipathPortalDiagnostics {
	/**
	 * Most detail records a Collector holds at once; every Snapshot built here reports it as
	 * recordCountCap.
	 */
	public static final int MAX_DETAIL_RECORDS = 48;
	/**
	 * Limit on the summed byte estimates of retained records; retain also clamps each single
	 * record's estimate to this value.
	 */
	public static final int MAX_DETAIL_BYTES = 16 * 1024;
	/**
	 * Entry cap for the list fields of detail records, applied through cappedStrings and directly
	 * to listenerPathThroatAreas.
	 */
	public static final int MAX_LIST_ENTRIES = 8;

	private MultipathPortalDiagnostics() {
	}

	/**
	 * Final stage of classifying one portal hypothesis; Collector.hypothesis counts ACCEPTED as
	 * accepted and every other stage as rejected.
	 */
	public enum ClassifierStage {
		ACCEPTED, EMPTY_COMPONENT, LOCAL_PLANE_NOT_CONSTRICTED, INSUFFICIENT_SUPPORT,
		INSUFFICIENT_RELIEVED_SUPPORT, PARALLEL_PASSAGE_NOT_CONSTRICTED
	}

	/**
	 * Reason an emitter-to-portal attachment failed; BUDGET_NOT_TESTED also increments the
	 * attachment budget exhaustion counter in Collector.attachmentFailure.
	 */
	public enum AttachmentFailureMode {
		GEOMETRIC_BLOCKED, TRANSMISSION_BELOW_THRESHOLD, TARGET_FRAME_OR_GRAZING,
		SAMPLER_FAILURE, BUDGET_NOT_TESTED, BOUNDARY_WORK_BUDGET_NOT_TESTED
	}

	public enum AttachmentKind {
		STRAIGHT, ONE_BEND
	}

	/**
	 * Frozen totals built by Collector.counters. Most ints are running sums. The obstructionMax*,
	 * obstructionTraversalRadius, obstructionTraversalComponentLimit,
	 * obstructionQueuedAtTruncation and maxBendAttemptsPerPair fields hold the largest value
	 * reported. The boundaryFirstExhaustion*, boundaryPairMaterializations,
	 * boundaryRawFeaturesRanked, boundaryExactBendEvaluations, boundaryOccupancyTests and
	 * boundarySegmentValidations fields hold only the last boundaryQualification call.
	 */
	public record Counters(
			int hypothesesFormed,
			int hypothesesAccepted,
			int hypothesesRejected,
			Map<ClassifierStage, Integer> classifierStages,
			int portalsRanked,
			int portalsScheduled,
			Map<AttachmentFailureMode, Integer> attachmentFailures,
			int oneBendAttempts,
			int oneBendSuccesses,
			int attachmentRayCalls,
			int sourceSideSamplerCalls,
			int attachmentBudgetExhaustions,
			int boundaryWorkBudgetExhaustions,
			int boundaryDeadlineExhaustions,
			int emitterPortalPairsBoundaryWorkNotTested,
			int portalsBudgetAdmitted,
			int portalsInitialAttempted,
			int emitterPortalPairs,
			int emitterPortalPairsBudgetNotTested,
			int maxBendAttemptsPerPair,
			int obstructionTraversals,
			int obstructionTraversalTruncations,
			int obstructionComponentsVisited,
			int obstructionMaxVisited,
			double obstructionTraversalRadius,
			int obstructionTraversalComponentLimit,
			int obstructionMaxQueued,
			int obstructionQueuedAtTruncation,
			@Nullable String boundaryFirstExhaustionReason,
			int boundaryFirstExhaustionUsed,
			int boundaryFirstExhaustionLimit,
			int boundaryPairMaterializations,
			int boundaryRequestsStarted,
			int boundaryRequestsSkippedByPairLimit,
			int boundaryRequestsSkippedByQualificationLimit,
			int boundaryCandidatesCompleted,
			int boundaryRawFeaturesRanked,
			int boundaryExactBendEvaluations,
			int boundaryOccupancyTests,
			int boundarySegmentValidations
	) {
		public Counters {
			// Map.copyOf detaches these counts from the Collector's live EnumMaps, so later events
			// do not alter a published Counters; it throws on null maps, keys or values, and the
			// copy's iteration order is unspecified.
			classifierStages = Map.copyOf(classifierStages);
			attachmentFailures = Map.copyOf(attachmentFailures);
		}

		/**
		 * Zeroed counters with empty stage and failure maps and a null first-exhaustion reason;
		 * Snapshot falls back to this when given null counters.
		 */
		static Counters empty() {
			return new Counters(0, 0, 0, Map.of(), 0, 0, Map.of(), 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0D, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		}
	}

	/**
	 * Per (portal id, emitter sample index) boundary request tallies, built in snapshot from
	 * MutableBoundaryRequestWork; portalSchedulingRank is the rank given on the first event for
	 * that pair.
	 */
	public record BoundaryRequestWork(
			String portalId,
			int portalSchedulingRank,
			int emitterSampleIndex,
			int requestsStarted,
			int requestsSkippedByPairLimit,
			int requestsSkippedByQualificationLimit,
			int candidatesCompleted
	) {
		public BoundaryRequestWork {
			// Each construction goes through this compact constructor, including the copies made
			// in snapshot, so every built instance is reported to the performance diagnostics
			// counter.
			SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
		}
	}

	/**
	 * One classified portal hypothesis with its plane bounds, support masks and final stage;
	 * Collector retains it at priority 55 when accepted and 45 otherwise, under its hypothesisId.
	 */
	public record HypothesisRecord(
			String hypothesisId,
			String acousticSpaceId,
			String planeAxis,
			int planeCoordinate,
			double minU,
			double maxU,
			double minV,
			double maxV,
			double area,
			int patchCount,
			List<String> participatingSpaces,
			int supportMask,
			int supportedSideCount,
			int relievedSupportMask,
			int relievedSupportedSideCount,
			boolean fourSided,
			boolean semiBounded,
			int observedParallelPlanes,
			boolean fallbackPassageSampled,
			double neighboringArea,
			boolean locallyConstricted,
			boolean nodeEvidenceIncomplete,
			ClassifierStage stage
	) {
		public HypothesisRecord {
			SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
			participatingSpaces = cappedStrings(participatingSpaces);
		}
	}

	/**
	 * One ranked portal and its listener-side path. The candidateFormed, ownedFraction and
	 * selected values given when the record is reported are replaced by withResult during
	 * snapshot, using the candidate lists passed there.
	 */
	public record PortalRecord(String portalId, String acousticSpaceId, String planeAxis, int planeCoordinate,
			Vec3 localPosition, Vec3 worldPosition, double minU, double maxU, double minV, double maxV,
			double area, int patchCount, int schedulingRank, boolean scheduled, boolean attachmentBudgetAdmitted,
			boolean initialAttemptReceived, int budgetNotTestedPairs, List<String> listenerPathThroatIds,
			List<Double> listenerPathThroatAreas, double bottleneckArea, @Nullable String listenerArrivalId,
			@Nullable Vec3 listenerArrivalPosition, boolean candidateFormed, double ownedFraction, boolean selected,
			List<String> boundarySpaces, List<String> participatingSpaces, String ownership,
			String relevanceReason, boolean relevanceEligible, boolean listenerEnclosureAuthoritative,
			boolean listenerEnclosureAuthorized, double listenerEnclosureConfidence,
			boolean proofAuthorized, int proofDepth, boolean proofCacheHit, String canonicalRouteId) {
		public PortalRecord {
			SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
			listenerPathThroatIds = cappedStrings(listenerPathThroatIds);
			// Areas are cut to the first MAX_LIST_ENTRIES values but, unlike the id lists, are not
			// deduplicated; List.copyOf throws on null elements.
			listenerPathThroatAreas = listenerPathThroatAreas == null ? List.of()
					: List.copyOf(listenerPathThroatAreas.stream().limit(MAX_LIST_ENTRIES).toList());
			boundarySpaces = boundarySpaces == null ? List.of() : cappedStrings(boundarySpaces);
			participatingSpaces = participatingSpaces == null ? List.of() : cappedStrings(participatingSpaces);
			// Null text becomes "unknown" here and for relevanceReason and canonicalRouteId, so
			// snapshot readers get a non-null value in these three fields.
			ownership = ownership == null ? "unknown" : ownership;
			relevanceReason = relevanceReason == null ? "unknown" : relevanceReason;
			// Clamped into [0, 1]; for example 1.3 becomes 1.0 and -0.2 becomes 0.0.
			listenerEnclosureConfidence = Math.max(0.0D, Math.min(1.0D, listenerEnclosureConfidence));
			canonicalRouteId = canonicalRouteId == null ? "unknown" : canonicalRouteId;
		}

		/**
		 * Replaces only the candidate outcome fields. The record-level ownership string comes from
		 * this.ownership.
		 */
		PortalRecord withResult(boolean formed, double ownedFraction, boolean wasSelected) {
			// Building the copy runs the compact constructor again; the already capped lists and
			// clamped confidence pass through it unchanged.
			return new PortalRecord(portalId, acousticSpaceId, planeAxis, planeCoordinate, localPosition,
					worldPosition, minU, maxU, minV, maxV, area, patchCount, schedulingRank, scheduled,
					attachmentBudgetAdmitted, initialAttemptReceived, budgetNotTestedPairs, listenerPathThroatIds,
					listenerPathThroatAreas, bottleneckArea, listenerArrivalId, listenerArrivalPosition, formed,
					ownedFraction, wasSelected, boundarySpaces, participatingSpaces, this.ownership, relevanceReason,
					relevanceEligible, listenerEnclosureAuthoritative, listenerEnclosureAuthorized,
					listenerEnclosureConfidence, proofAuthorized, proofDepth, proofCacheHit, canonicalRouteId);
		}
	}

	/**
	 * One emitter sample's attempt to reach a portal target, straight or through one bend edge;
	 * Collector retains it at 110 when recovered, 95 when geometrically blocked and 85 otherwise,
	 * under the id "portalId:emitterSampleIndex".
	 */
	public record AttachmentRecord(String portalId, int schedulingRank, int emitterSampleIndex,
			Vec3 emitterPosition, double emitterWeight, Vec3 portalTarget, AttachmentKind attachmentKind,
			@Nullable AttachmentFailureMode failureMode, @Nullable String blockerId, int blockerFeatureId,
			@Nullable Vec3 edgePosition, double emitterToEdgeLength, double edgeToTargetLength,
			double bendAngleRadians, double firstLegTransmission, double secondLegTransmission,
			double bendResponse, double directTransmission, double routedTransmission, int materialCrossings,
			List<String> materialIds, double recoverableOwnership, int attachmentRayCalls, boolean recovered,
			boolean selected) {
		public AttachmentRecord {
			SoundPhysicsPerfDiagnostics.recordPortalDetailConstructed();
			materialIds = cappedStrings(materialIds);
		}

		/**
		 * Sets only the selected flag; snapshot passes true when the portal id is among the
		 * selected candidates' stable ids, so every attachment to a selected portal is marked,
		 * whatever its emitter sample.
		 */
		AttachmentRecord withSelection(boolean wasSelected) {
			return new AttachmentRecord(portalId, schedulingRank, emitterSampleIndex, emitterPosition,
					emitterWeight, portalTarget, attachmentKind, failureMode, blockerId, blockerFeatureId,
					edgePosition, emitterToEdgeLength, edgeToTargetLength, bendAngleRadians,
					firstLegTransmission, secondLegTransmission, bendResponse, directTransmission,
					routedTransmission, materialCrossings, materialIds, recoverableOwnership,
					attachmentRayCalls, recovered, wasSelected);
		}
	}

	/**
	 * Immutable output of one collection. With detail off, snapshot leaves every list empty and
	 * the retained count, byte estimate and omitted count at zero; every builder in this class
	 * fills the caps from the class constants.
	 */
	public record Snapshot(boolean detailed, Counters counters, List<HypothesisRecord> hypotheses,
			List<PortalRecord> portals, List<AttachmentRecord> attachments,
			List<BoundaryRequestWork> boundaryRequests,
			int retainedRecordCount, int estimatedDetailBytes, int omittedDetailRecords,
			int recordCountCap, int byteCap) {
		public Snapshot {
			// Null counters become zeroed counters; the four lists are copied with List.copyOf, so
			// a null list or null element throws.
			counters = counters == null ? Counters.empty() : counters;
			hypotheses = List.copyOf(hypotheses);
			portals = List.copyOf(portals);
			attachments = List.copyOf(attachments);
			boundaryRequests = List.copyOf(boundaryRequests);
		}

		public static Snapshot empty() {
			return new Snapshot(false, Counters.empty(), List.of(), List.of(), List.of(), List.of(),
					0, 0, 0, MAX_DETAIL_RECORDS, MAX_DETAIL_BYTES);
		}
	}

	/**
	 * A fresh collector; detailEnabled is fixed for its lifetime and decides whether any records
	 * are retained.
	 */
	static Collector collector(boolean detailEnabled) {
		return new Collector(detailEnabled);
	}

	/**
	 * A collector pre-loaded from an earlier snapshot; the seeding constructor decides what
	 * carries over.
	 */
	static Collector collector(boolean detailEnabled, Snapshot seed) {
		return new Collector(detailEnabled, seed);
	}

	/**
	 * Drops duplicates while keeping the first-seen order, and keeps at most MAX_LIST_ENTRIES
	 * entries. Each entry is cut to 128 characters. Copying stops at the first null, so entries
	 * after a null are dropped. Two long strings that share their first 128 characters collapse
	 * into one.
	 */
	private static List<String> cappedStrings(List<String> values) {
		if (values == null || values.isEmpty()) return List.of();
		LinkedHashSet<String> capped = new LinkedHashSet<>();
		for (String value : values) {
			if (value == null || capped.size() >= MAX_LIST_ENTRIES) break;
			capped.add(value.length() <= 128 ? value : value.substring(0, 128));
		}
		return List.copyOf(capped);
	}

	/**
	 * Mutable accumulator for one run, with no synchronization. Every event method bumps plain
	 * counters. In detail mode the record methods also keep ranked records in details, and the
	 * boundary request methods tally per-pair work in boundaryRequests. Both of those fields are
	 * null when detail is off, and every use of them sits behind a detailEnabled check.
	 */
	final static class Collector {
		private final boolean detailEnabled;
		private final EnumMap<ClassifierStage, Integer> classifierStages = new EnumMap<>(ClassifierStage.class);
		private final EnumMap<AttachmentFailureMode, Integer> attachmentFailures =
				new EnumMap<>(AttachmentFailureMode.class);
		@Nullable
		private final ArrayList<RankedDetail> details;
		@Nullable
		private final Map<BoundaryRequestKey, MutableBoundaryRequestWork> boundaryRequests;
		private int hypothesesFormed;
		private int hypothesesAccepted;
		private int hypothesesRejected;
		private int portalsRanked;
		private int portalsScheduled;
		private int oneBendAttempts;
		private int oneBendSuccesses;
		private int attachmentRayCalls;
		private int sourceSideSamplerCalls;
		private int attachmentBudgetExhaustions;
		private int boundaryWorkBudgetExhaustions;
		private int boundaryDeadlineExhaustions;
		private int portalsBudgetAdmitted;
		private int portalsInitialAttempted;
		private int emitterPortalPairs;
		private int emitterPortalPairsBudgetNotTested;
		private int emitterPortalPairsBoundaryWorkNotTested;
		private int maxBendAttemptsPerPair;
		private int obstructionTraversals;
		private int obstructionTraversalTruncations;
		private int obstructionComponentsVisited;
		private int obstructionMaxVisited;
		private double obstructionTraversalRadius;
		private int obstructionTraversalComponentLimit;
		private int obstructionMaxQueued;
		private int obstructionQueuedAtTruncation;
		@Nullable
		private String boundaryFirstExhaustionReason;
		private int boundaryFirstExhaustionUsed;
		private int boundaryFirstExhaustionLimit;
		private int boundaryPairMaterializations;
		private int boundaryRequestsStarted;
		private int boundaryRequestsSkippedByPairLimit;
		private int boundaryRequestsSkippedByQualificationLimit;
		private int boundaryCandidatesCompleted;
		private int boundaryRawFeaturesRanked;
		private int boundaryExactBendEvaluations;
		private int boundaryOccupancyTests;
		private int boundarySegmentValidations;
		/**
		 * Sum of the clamped byte estimates of the records currently in details; retain adds on
		 * insert and subtracts on eviction.
		 */
		private int retainedBytes;
		/**
		 * Records evicted by retain, plus the omitted count inherited from a detailed seed.
		 */
		private int omittedRecords;
		/**
		 * Increasing insertion number that breaks ties: eviction drops the newest record among the
		 * lowest priority, and snapshot uses it as the last sort key.
		 */
		private long sequence;

		private Collector(boolean detailEnabled) {
			this.detailEnabled = detailEnabled;
			this.details = detailEnabled ? new ArrayList<>() : null;
			this.boundaryRequests = detailEnabled ? new LinkedHashMap<>() : null;
		}

		private Collector(boolean detailEnabled, Snapshot seed) {
			this(detailEnabled);
			// Only the hypothesis counters and classifier stage counts carry over from the seed;
			// the portal, attachment, boundary and obstruction counters start at zero.
			if (seed == null) return;
			Counters counters = seed.counters();
			this.hypothesesFormed = counters.hypothesesFormed();
			this.hypothesesAccepted = counters.hypothesesAccepted();
			this.hypothesesRejected = counters.hypothesesRejected();
			this.classifierStages.putAll(counters.classifierStages());
			// Seeded hypotheses are kept only when both this collector and the seed are detailed.
			// They get fresh sequence numbers and pass through retain with the same priorities and
			// estimates that hypothesis() uses, so the caps apply again. The seed's portal and
			// attachment records are not carried over.
			if (detailEnabled && seed.detailed()) {
				for (HypothesisRecord hypothesis : seed.hypotheses()) {
					retain(hypothesis, hypothesis.stage() == ClassifierStage.ACCEPTED ? 55 : 45,
							estimate(hypothesis), hypothesis.hypothesisId());
				}
				// Added after re-retaining, so records the seed had already dropped stay counted
				// alongside any dropped here.
				this.omittedRecords += seed.omittedDetailRecords();
			}
		}

		boolean detailEnabled() {
			return this.detailEnabled;
		}

		void hypothesis(ClassifierStage stage, @Nullable HypothesisRecord record) {
			// Counters change before the detail check, so in detail mode a null record still
			// counts the hypothesis before the exception is thrown.
			this.hypothesesFormed++;
			this.classifierStages.merge(stage, 1, Integer::sum);
			if (stage == ClassifierStage.ACCEPTED) {
				this.hypothesesAccepted++;
			} else {
				this.hypothesesRejected++;
			}
			if (!this.detailEnabled) return;
			if (record == null) throw new IllegalArgumentException("Detailed hypothesis record required");
			retain(record, stage == ClassifierStage.ACCEPTED ? 55 : 45, estimate(record), record.hypothesisId());
		}

		void portalsRanked(int count) {
			// Negative counts add nothing.
			this.portalsRanked += Math.max(0, count);
		}

		void portal(boolean scheduled, boolean attachmentBudgetAdmitted, boolean initialAttemptReceived,
				@Nullable PortalRecord record) {
			if (scheduled) this.portalsScheduled++;
			if (attachmentBudgetAdmitted) this.portalsBudgetAdmitted++;
			if (initialAttemptReceived) this.portalsInitialAttempted++;
			if (!this.detailEnabled) return;
			if (record == null) throw new IllegalArgumentException("Detailed portal record required");
			// Scheduled portals rank 75 and others 60: above every hypothesis (at most 55) and
			// below every attachment (at least 85).
			retain(record, record.scheduled() ? 75 : 60, estimate(record), record.portalId());
		}

		void attachmentFailure(AttachmentFailureMode mode) {
			// Only counts by mode; attachment records enter through attachment().
			this.attachmentFailures.merge(mode, 1, Integer::sum);
			if (mode == AttachmentFailureMode.BUDGET_NOT_TESTED) this.attachmentBudgetExhaustions++;
		}

		void attachmentRayCall() {
			this.attachmentRayCalls++;
		}

		void sourceSideSamplerCall() {
			this.sourceSideSamplerCalls++;
		}

		void emitterPortalPair() {
			this.emitterPortalPairs++;
		}

		void emitterPortalPairBudgetNotTested() {
			this.emitterPortalPairsBudgetNotTested++;
		}

		void emitterPortalPairBoundaryWorkNotTested() {
			this.emitterPortalPairsBoundaryWorkNotTested++;
		}

		void boundaryWorkBudgetExhausted(boolean deadline) {
			// Every exhaustion counts here; deadline ones are also counted separately, so
			// boundaryDeadlineExhaustions never exceeds this total.
			this.boundaryWorkBudgetExhaustions++;
			if (deadline) this.boundaryDeadlineExhaustions++;
		}

		void boundaryRequestStarted(String portalId, int portalSchedulingRank, int emitterSampleIndex) {
			this.boundaryRequestsStarted++;
			// The run-wide counter always grows, while the per-pair tally exists only in detail
			// mode; the skip methods below follow the same split.
			if (this.detailEnabled) boundaryRequest(portalId, portalSchedulingRank,
					emitterSampleIndex).requestsStarted++;
		}

		void boundaryRequestSkippedByPairLimit(String portalId, int portalSchedulingRank, int emitterSampleIndex) {
			this.boundaryRequestsSkippedByPairLimit++;
			if (this.detailEnabled) boundaryRequest(portalId, portalSchedulingRank,
					emitterSampleIndex).requestsSkippedByPairLimit++;
		}

		void boundaryRequestSkippedByQualificationLimit(String portalId, int portalSchedulingRank,
				int emitterSampleIndex) {
			this.boundaryRequestsSkippedByQualificationLimit++;
			if (this.detailEnabled) boundaryRequest(portalId, portalSchedulingRank,
					emitterSampleIndex).requestsSkippedByQualificationLimit++;
		}

		void boundaryCandidatesCompleted(String portalId, int portalSchedulingRank, int emitterSampleIndex,
				int completed) {
			// A negative completed count is treated as zero for both the total and the per-pair
			// tally.
			int positive = Math.max(0, completed);
			this.boundaryCandidatesCompleted += positive;
			if (this.detailEnabled) boundaryRequest(portalId, portalSchedulingRank,
					emitterSampleIndex).candidatesCompleted += positive;
		}

		void boundaryQualification(@Nullable String firstExhaustionReason, int firstExhaustionUsed,
				int firstExhaustionLimit, int pairMaterializations, int rawFeaturesRanked,
				int exactBendEvaluations, int occupancyTests, int segmentValidations) {
			// Overwrites rather than accumulates: the last call wins, each count is floored at
			// zero, and a null reason replaces any earlier one.
			this.boundaryFirstExhaustionReason = firstExhaustionReason;
			this.boundaryFirstExhaustionUsed = Math.max(0, firstExhaustionUsed);
			this.boundaryFirstExhaustionLimit = Math.max(0, firstExhaustionLimit);
			this.boundaryPairMaterializations = Math.max(0, pairMaterializations);
			this.boundaryRawFeaturesRanked = Math.max(0, rawFeaturesRanked);
			this.boundaryExactBendEvaluations = Math.max(0, exactBendEvaluations);
			this.boundaryOccupancyTests = Math.max(0, occupancyTests);
			this.boundarySegmentValidations = Math.max(0, segmentValidations);
		}

		private MutableBoundaryRequestWork boundaryRequest(String portalId, int portalSchedulingRank,
				int emitterSampleIndex) {
			// The key leaves out the scheduling rank, so a later call for the same portal and
			// sample reuses the entry and keeps the first rank; this is reached only in detail
			// mode, where boundaryRequests is non-null.
			BoundaryRequestKey key = new BoundaryRequestKey(portalId, emitterSampleIndex);
			return this.boundaryRequests.computeIfAbsent(key, ignored -> new MutableBoundaryRequestWork(
					portalSchedulingRank));
		}

		void oneBendAttempt(int pairAttemptCount) {
			this.oneBendAttempts++;
			// Keeps the largest per-pair count reported; for example, calls with 1, 3 and 2 leave
			// it at 3 while oneBendAttempts becomes 3.
			this.maxBendAttemptsPerPair = Math.max(this.maxBendAttemptsPerPair, pairAttemptCount);
		}

		void oneBendSuccess() {
			this.oneBendSuccesses++;
		}

		void obstructionTraversal(int visited, double radius, int componentLimit, boolean truncated,
				int queuedAtTruncation, int maxQueued) {
			this.obstructionTraversals++;
			// Visited counts are summed, while the radius, component limit, visited and queue
			// sizes keep their maxima across calls, each floored at zero; queuedAtTruncation
			// counts only when truncated is true.
			this.obstructionComponentsVisited += Math.max(0, visited);
			this.obstructionMaxVisited = Math.max(this.obstructionMaxVisited, Math.max(0, visited));
			this.obstructionTraversalRadius = Math.max(this.obstructionTraversalRadius, Math.max(0.0D, radius));
			this.obstructionTraversalComponentLimit = Math.max(this.obstructionTraversalComponentLimit,
					Math.max(0, componentLimit));
			this.obstructionMaxQueued = Math.max(this.obstructionMaxQueued, Math.max(0, maxQueued));
			if (truncated) {
				this.obstructionTraversalTruncations++;
				this.obstructionQueuedAtTruncation = Math.max(this.obstructionQueuedAtTruncation,
						Math.max(0, queuedAtTruncation));
			}
		}

		void attachment(@Nullable AttachmentRecord record) {
			// Records only; no counter changes here, so ray calls and failures must be reported
			// through their own methods.
			if (!this.detailEnabled) return;
			if (record == null) throw new IllegalArgumentException("Detailed attachment record required");
			int priority = record.recovered() ? 110
					: (record.failureMode() == AttachmentFailureMode.GEOMETRIC_BLOCKED ? 95 : 85);
			retain(record, priority, estimate(record), record.portalId() + ":" + record.emitterSampleIndex());
		}

		Snapshot snapshot(List<MultipathRouteSearch.Candidate> candidates,
				List<MultipathRouteSearch.Candidate> selected) {
			// Counters are always published; detail lists follow only in detail mode.
			Counters counters = counters();
			if (!this.detailEnabled) {
				return new Snapshot(false, counters, List.of(), List.of(), List.of(), List.of(),
						0, 0, 0, MAX_DETAIL_RECORDS, MAX_DETAIL_BYTES);
			}
			Set<String> selectedIds = selected.stream()
					.map(MultipathRouteSearch.Candidate::stableId).collect(Collectors.toSet());
			// If two candidates share a stable id, the later one in the list wins.
			Map<String, MultipathRouteSearch.Candidate> candidatesById = new HashMap<>();
			for (MultipathRouteSearch.Candidate candidate : candidates) {
				candidatesById.put(candidate.stableId(), candidate);
			}
			// Records are emitted by descending priority, then stable id, then sequence. For
			// example, priorities 110, 95 and 55 come out in that order, and two portals at 75
			// with ids "p1" and "p2" come out p1 first.
			List<RankedDetail> ordered = this.details.stream().sorted(Comparator.comparingInt(RankedDetail::priority)
					.reversed().thenComparing(RankedDetail::stableId).thenComparingLong(RankedDetail::sequence)).toList();
			ArrayList<HypothesisRecord> hypotheses = new ArrayList<>();
			ArrayList<PortalRecord> portals = new ArrayList<>();
			ArrayList<AttachmentRecord> attachments = new ArrayList<>();
			List<BoundaryRequestWork> requestWork = this.boundaryRequests.entrySet().stream()
					.sorted(Map.Entry.comparingByKey(Comparator
							.comparing(BoundaryRequestKey::portalId)
							.thenComparingInt(BoundaryRequestKey::emitterSampleIndex)))
					.map(entry -> new BoundaryRequestWork(entry.getKey().portalId(),
							entry.getValue().portalSchedulingRank, entry.getKey().emitterSampleIndex(),
							entry.getValue().requestsStarted, entry.getValue().requestsSkippedByPairLimit,
							entry.getValue().requestsSkippedByQualificationLimit,
							entry.getValue().candidatesCompleted))
					.toList();
			for (RankedDetail detail : ordered) {
				if (detail.value() instanceof HypothesisRecord hypothesis) {
					hypotheses.add(hypothesis);
				} else if (detail.value() instanceof PortalRecord portal) {
					// A portal counts as formed when some candidate's stableId equals its portal
					// id; ownedFraction is 0.0 when none does.
					MultipathRouteSearch.Candidate candidate = candidatesById.get(portal.portalId());
					portals.add(portal.withResult(candidate != null,
							candidate == null ? 0.0D : candidate.ownedFraction(),
							selectedIds.contains(portal.portalId())));
				} else if (detail.value() instanceof AttachmentRecord attachment) {
					attachments.add(attachment.withSelection(selectedIds.contains(attachment.portalId())));
				}
			}
			// retainedRecordCount counts all retained records of every type, matching the combined
			// size of the three lists.
			return new Snapshot(true, counters, hypotheses, portals, attachments,
					requestWork, this.details.size(),
					this.retainedBytes, this.omittedRecords, MAX_DETAIL_RECORDS, MAX_DETAIL_BYTES);
		}

		private Counters counters() {
			// Passes the live enum maps; the Counters constructor copies them.
			return new Counters(this.hypothesesFormed, this.hypothesesAccepted, this.hypothesesRejected,
					this.classifierStages, this.portalsRanked, this.portalsScheduled, this.attachmentFailures,
					this.oneBendAttempts, this.oneBendSuccesses, this.attachmentRayCalls, this.sourceSideSamplerCalls,
					this.attachmentBudgetExhaustions, this.boundaryWorkBudgetExhaustions,
					this.boundaryDeadlineExhaustions, this.emitterPortalPairsBoundaryWorkNotTested,
					this.portalsBudgetAdmitted, this.portalsInitialAttempted,
					this.emitterPortalPairs, this.emitterPortalPairsBudgetNotTested, this.maxBendAttemptsPerPair,
					this.obstructionTraversals, this.obstructionTraversalTruncations,
					this.obstructionComponentsVisited, this.obstructionMaxVisited, this.obstructionTraversalRadius,
					this.obstructionTraversalComponentLimit, this.obstructionMaxQueued,
					this.obstructionQueuedAtTruncation, this.boundaryFirstExhaustionReason,
					this.boundaryFirstExhaustionUsed, this.boundaryFirstExhaustionLimit,
					this.boundaryPairMaterializations, this.boundaryRequestsStarted,
					this.boundaryRequestsSkippedByPairLimit, this.boundaryRequestsSkippedByQualificationLimit,
					this.boundaryCandidatesCompleted, this.boundaryRawFeaturesRanked,
					this.boundaryExactBendEvaluations, this.boundaryOccupancyTests,
					this.boundarySegmentValidations);
		}

		Snapshot snapshotWithoutCandidates() {
			// With no candidates, every portal comes out with candidateFormed false, ownedFraction
			// 0.0 and selected false, and every attachment comes out unselected.
			return snapshot(List.of(), List.of());
		}

		private void retain(Object value, int priority, int bytes, String stableId) {
			if (!this.detailEnabled) return;
			// The estimate is clamped to [64, MAX_DETAIL_BYTES] before it counts toward the cap;
			// for example, an estimate of 30 counts as 64.
			RankedDetail candidate = new RankedDetail(value, priority,
					Math.min(MAX_DETAIL_BYTES, Math.max(64, bytes)), stableId, this.sequence++);
			this.details.add(candidate);
			this.retainedBytes += candidate.bytes();
			// Evict the lowest-priority, newest records until both caps hold again
			while (this.details.size() > MAX_DETAIL_RECORDS || this.retainedBytes > MAX_DETAIL_BYTES) {
				RankedDetail worst = this.details.stream()
						.min(Comparator.comparingInt(RankedDetail::priority)
								.thenComparing(Comparator.comparingLong(RankedDetail::sequence).reversed()))
						.orElseThrow();
				this.details.remove(worst);
				this.retainedBytes -= worst.bytes();
				this.omittedRecords++;
				// Evicting the record just added brings the totals back to what they were before
				// this call, which already met both caps, so the loop can stop. For example, with
				// 48 records all at 55 or above, a rejected hypothesis at 45 is the minimum and is
				// dropped and counted as omitted at once.
				if (worst == candidate) break;
			}
		}

		private static int estimate(HypothesisRecord value) {
			// Rough size: a base of 192, two bytes per character of id and spaces, and 16 per
			// patch; for example, id "h1", spaces totalling 10 characters and 3 patches give 192 +
			// 4 + 20 + 48 = 264.
			return 192 + value.hypothesisId().length() * 2
					+ value.participatingSpaces().stream().mapToInt(String::length).sum() * 2
					+ value.patchCount() * 16;
		}

		private static int estimate(PortalRecord value) {
			// A base of 224 plus two bytes per character of the portal id and throat ids;
			// positions, areas and the other lists add nothing.
			return 224 + value.portalId().length() * 2
					+ value.listenerPathThroatIds().stream().mapToInt(String::length).sum() * 2;
		}

		private static int estimate(AttachmentRecord value) {
			// A base of 256 plus two bytes per character of the portal id, the material ids and,
			// when present, the blocker id.
			return 256 + value.portalId().length() * 2
					+ value.materialIds().stream().mapToInt(String::length).sum() * 2
					+ (value.blockerId() == null ? 0 : value.blockerId().length() * 2);
		}
	}

	/**
	 * One retained detail; value is a HypothesisRecord, PortalRecord or AttachmentRecord, with
	 * stableId set to the hypothesis id, the portal id, or "portalId:emitterSampleIndex"
	 * respectively.
	 */
	private record RankedDetail(Object value, int priority, int bytes, String stableId, long sequence) {
	}

	/**
	 * Map key for per-pair boundary work; record equality makes events with the same portal id and
	 * sample index share one entry.
	 */
	private record BoundaryRequestKey(String portalId, int emitterSampleIndex) {
	}

	/**
	 * Mutable per-pair tally behind BoundaryRequestWork; the scheduling rank is fixed when the
	 * entry is created.
	 */
	private static final class MutableBoundaryRequestWork {
		private final int portalSchedulingRank;
		private int requestsStarted;
		private int requestsSkippedByPairLimit;
		private int requestsSkippedByQualificationLimit;
		private int candidatesCompleted;

		private MutableBoundaryRequestWork(int portalSchedulingRank) {
			this.portalSchedulingRank = portalSchedulingRank;
		}
	}
}
