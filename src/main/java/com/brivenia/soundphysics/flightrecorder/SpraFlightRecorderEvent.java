package com.brivenia.soundphysics.flightrecorder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One recorded event: its kind, when it happened and its fields in insertion order.
 */
public record SpraFlightRecorderEvent(String kind, long wallTimeMillis, Map<String, Object> fields) {
    public SpraFlightRecorderEvent {
        // The map is copied into a LinkedHashMap, so later changes to the caller's map don't reach
        // the event and field order is kept. A null map throws.
        fields = new LinkedHashMap<>(fields);
    }

    static SpraFlightRecorderEvent of(String kind, Map<String, Object> fields) {
        return new SpraFlightRecorderEvent(kind, System.currentTimeMillis(), fields);
    }

    /**
     * One JSON object on one line.
     */
    String toJsonLine() {
        LinkedHashMap<String, Object> line = new LinkedHashMap<>();
        line.put("event", kind);
        line.put("wall_time_ms", wallTimeMillis);
        // Fields follow the kind and time. A field named "event" or "wall_time_ms" replaces that
        // value in its original position.
        line.putAll(fields);
        return SpraFlightRecorderWriter.json(line);
    }

    /**
     * What happened to one OpenAL write: it was written, it already held the value, or it failed.
     */
    public enum OpenAlWriteAction {
        WRITTEN,
        UNCHANGED_CONFIRMED,
        FAILED;

        public boolean succeeded() {
            return this != FAILED;
        }
    }
}
