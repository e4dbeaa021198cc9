package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One voice's emitter as it was at one source time. The history checks a frame on append, so a
 * client's invalid frame is rejected there rather than thrown.
 */
public record AcousticEmissionFrame(double sourceTimeSeconds, long sourceTick, ResourceKey<Level> dimension,
                                    long motionEpoch, long controlEpoch, Vec3 position, Vec3 velocity,
                                    boolean velocityReliable, LongRangeEmitterGeometry geometry,
                                    float authoredPitch, float authoredAmplitude, float envelope,
                                    PlaybackState playbackState, String acousticSpaceId, SampleQuality quality) {
}
