package com.brivenia.soundphysics.flightrecorder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Ray legs cast under a probe's ray context, recorded while a session runs in extreme detail. The
 * context is per thread: the probe sets it around each ray, and the legs cast meanwhile carry it.
 */
public final class SpraFlightRecorderRayEvidence {
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private SpraFlightRecorderRayEvidence() {
    }

    static void setContext(RayKind kind, int rayIndex) {
        CONTEXT.set(new Context(kind, rayIndex));
    }

    static void clearContext() {
        CONTEXT.remove();
    }

    /**
     * One leg of the current ray: where it ran, whether the scene could speak for it, and where
     * it stopped if it hit.
     */
    public static void recordLeg(int depth, Vec3 start, Vec3 end, boolean authoritative, @Nullable Vec3 hitPosition) {
        Context context = CONTEXT.get();
        if (context == null) {
            return;
        }
        SpraFlightRecorderSession session = SpraFlightRecorderService.activeSession();
        if (session == null || session.mode() != SpraFlightRecorderMode.EXTREME) {
            return;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("kind", context.kind());
        fields.put("ray", context.rayIndex());
        fields.put("depth", depth);
        fields.put("start", List.of(start.x, start.y, start.z));
        fields.put("end", List.of(end.x, end.y, end.z));
        fields.put("authoritative", authoritative);
        fields.put("hit", hitPosition == null ? null : List.of(hitPosition.x, hitPosition.y, hitPosition.z));
        session.hookEvent("ray_leg", fields);
    }

    public enum RayKind {
        PROPELLER_EXPOSURE
    }

    private record Context(RayKind kind, int rayIndex) {
    }
}
