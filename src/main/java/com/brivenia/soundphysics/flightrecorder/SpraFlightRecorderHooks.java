/*
 * Gives other modules static entry points into the flight recorder. Each recording hook asks the
 * service for the active session and returns at once when there is none, so its field map is built
 * only while recording. Otherwise it fills an insertion-ordered map with fixed snake_case keys,
 * keeping null values as entries and turning vectors into x, y, z lists, and hands it to the
 * session's hookEvent under an event kind. detailedMetricsRequested lets callers check the same
 * session state before costly work, and the ray context calls pass straight through to the ray
 * evidence class.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;

import net.minecraft.world.phys.Vec3;

/**
 * Where other modules report to the flight recorder. Each hook does nothing while no session runs.
 */
public final class SpraFlightRecorderHooks {
    private SpraFlightRecorderHooks() {}

    /**
     * True while a session records in high or extreme detail, so callers can skip building
     * detailed metrics otherwise.
     */
    public static boolean detailedMetricsRequested() {
        SpraFlightRecorderSession session = SpraFlightRecorderService.activeSession();
        // HIGH and EXTREME both count as detailed, and having no session counts as not detailed.
        return session != null && session.mode() != SpraFlightRecorderMode.BASELINE;
    }

    /**
     * Tags the legs cast on this thread until cleared with the probe kind and ray.
     */
    public static void setRayContext(SpraFlightRecorderRayEvidence.RayKind kind, int rayIndex) {
        SpraFlightRecorderRayEvidence.setContext(kind, rayIndex);
    }

    public static void clearRayContext() {
        // Ends the tagging begun by setRayContext; without it, later legs keep the last kind and
        // ray.
        SpraFlightRecorderRayEvidence.clearContext();
    }

    /**
     * One presentation step of a multipath auxiliary source: the route it plays, the values
     * computed and submitted, and what each OpenAL write did.
     */
    public static void multipathPresentation(String groupId, int parentSourceId, long parentGeneration,
                                             String routeId, @Nullable String previousRouteId, int auxiliarySourceId,
                                             long allocationEpoch, @Nullable Vec3 targetPosition,
                                             Vec3 smoothedPosition, @Nullable Vec3 submittedPosition,
                                             @Nullable Float parentGain, @Nullable Float distanceCompensation,
                                             @Nullable Float timingGain, @Nullable Float computedGain,
                                             @Nullable Float submittedGain, @Nullable Float parentPitch,
                                             @Nullable Float submittedPitch, @Nullable Float routeGain,
                                             @Nullable Float routeCutoff, @Nullable Float routeAir,
                                             @Nullable SpraFlightRecorderEvent.OpenAlWriteAction positionAction,
                                             @Nullable SpraFlightRecorderEvent.OpenAlWriteAction gainAction,
                                             @Nullable SpraFlightRecorderEvent.OpenAlWriteAction pitchAction,
                                             @Nullable SpraFlightRecorderEvent.OpenAlWriteAction environmentAction,
                                             boolean success, String reason) {
        SpraFlightRecorderSession session = SpraFlightRecorderService.activeSession();
        // Returning here skips building a map of twenty-six entries when nothing records.
        if (session == null) {
            return;
        }
        // The insertion order becomes the key order of the event's JSON line, after the event and
        // wall_time_ms keys that toJsonLine adds first.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("group", groupId);
        fields.put("parent_source", parentSourceId);
        fields.put("parent_generation", parentGeneration);
        fields.put("route", routeId);
        // A null previous route, like every other nullable argument, is kept as an entry with a
        // null value rather than dropped, so each presentation event carries the same keys.
        fields.put("previous_route", previousRouteId);
        fields.put("auxiliary_source", auxiliarySourceId);
        fields.put("allocation_epoch", allocationEpoch);
        // Each position is stored as a list of three doubles, or as null when the vector is
        // absent.
        fields.put("target_position", vector(targetPosition));
        fields.put("smoothed_position", vector(smoothedPosition));
        fields.put("submitted_position", vector(submittedPosition));
        fields.put("parent_gain", parentGain);
        fields.put("distance_compensation", distanceCompensation);
        fields.put("timing_gain", timingGain);
        fields.put("computed_gain", computedGain);
        fields.put("submitted_gain", submittedGain);
        fields.put("parent_pitch", parentPitch);
        fields.put("submitted_pitch", submittedPitch);
        fields.put("route_gain", routeGain);
        fields.put("route_cutoff", routeCutoff);
        fields.put("route_air", routeAir);
        fields.put("position_action", positionAction);
        fields.put("gain_action", gainAction);
        fields.put("pitch_action", pitchAction);
        fields.put("environment_action", environmentAction);
        fields.put("success", success);
        fields.put("reason", reason);
        session.hookEvent("multipath_presentation", fields);
    }

    /**
     * A lifecycle step of a multipath auxiliary source, such as its creation, start or release.
     */
    public static void multipathLifecycle(String event, String groupId, int parentSourceId, long parentGeneration,
                                          int auxiliarySourceId, int bufferId, String routeId, int parentOffset,
                                          int auxiliaryOffset, String reason) {
        SpraFlightRecorderSession session = SpraFlightRecorderService.activeSession();
        if (session == null) {
            // As in every hook, no map is built while no session records.
            return;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        // The step goes under "step", not "event": toJsonLine puts the kind under "event" and then
        // adds the fields over it, so a field named event would replace the kind.
        fields.put("step", event);
        fields.put("group", groupId);
        fields.put("parent_source", parentSourceId);
        fields.put("parent_generation", parentGeneration);
        fields.put("auxiliary_source", auxiliarySourceId);
        fields.put("buffer", bufferId);
        fields.put("route", routeId);
        fields.put("parent_offset", parentOffset);
        fields.put("auxiliary_offset", auxiliaryOffset);
        fields.put("reason", reason);
        session.hookEvent("multipath_lifecycle", fields);
    }

    /**
     * One member's use of its propeller group's shared epoch: who published it, why this member
     * reused or republished it, and the route transport it carries with the exposure it recovers.
     */
    public static void propellerGroup(PropellerGroupControlEpoch.Telemetry telemetry,
                                      @Nullable PropellerGroupTransportControl control) {
        SpraFlightRecorderSession session = SpraFlightRecorderService.activeSession();
        if (session == null) {
            return;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        // Every field except the last two comes from the telemetry record alone.
        fields.put("group", telemetry.groupId());
        fields.put("epoch", telemetry.epochId());
        fields.put("consumer_source", telemetry.consumerSourceId());
        fields.put("consumer_generation", telemetry.consumerGeneration());
        fields.put("publisher_source", telemetry.publisherSourceId());
        fields.put("published_here", telemetry.publishedByThisCallback());
        fields.put("members", telemetry.memberIds());
        fields.put("decision", telemetry.decisionReason());
        fields.put("disposition", telemetry.disposition());
        fields.put("hard_invalidation", telemetry.hardInvalidationReason());
        fields.put("consumed_before", telemetry.consumedMemberCountBefore());
        fields.put("consumed_after", telemetry.consumedMemberCountAfter());
        fields.put("transport_mode", telemetry.transportMode());
        fields.put("direct_power", telemetry.normalizedDirectPower());
        fields.put("portal_power", telemetry.normalizedPortalPower());
        fields.put("routes", telemetry.selectedRouteIds());
        fields.put("presentation_epoch", telemetry.presentationEpoch());
        // Without a transport control both exposure fields are null; with one, both come from its
        // exposure resolution.
        fields.put("effective_exposure", control == null ? null : control.exposureResolution().effectiveExposure());
        fields.put("exposure_reason", control == null ? null : control.exposureResolution().reason());
        session.hookEvent("propeller_group", fields);
    }

    @Nullable
    private static List<Double> vector(@Nullable Vec3 value) {
        // The components are boxed into an immutable list, so Vec3(1, 2, 3) becomes [1.0, 2.0,
        // 3.0].
        return value == null ? null : List.of(value.x, value.y, value.z);
    }
}
