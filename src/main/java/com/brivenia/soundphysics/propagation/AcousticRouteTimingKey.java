package com.brivenia.soundphysics.propagation;

/**
 * One route of one voice within one timing epoch.
 */
public record AcousticRouteTimingKey(AcousticVoiceKey voiceKey, String routeStableId, long timingEpoch) {
}
