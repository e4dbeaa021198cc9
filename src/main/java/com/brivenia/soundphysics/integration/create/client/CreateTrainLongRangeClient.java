package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.longrange.TrainBodySegment;
import com.brivenia.soundphysics.propagation.AcousticMotionEpochTracker;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.simibubi.create.trains.Train;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays the body and wheel loops of each moving Create train, one pair per carriage, and hands
 * every loop to the train body propagation client once per client tick.
 */
public final class CreateTrainLongRangeClient {
    /**
     * Half the width of a carriage body, in blocks.
     */
    private static final double CARRIAGE_RADIUS = 1.5D;
    /**
     * A train reported faster than this, in blocks per second, or moved further than it explains,
     * starts a new motion epoch.
     */
    private static final double MAX_TRAIN_SPEED_BLOCKS_PER_SECOND = 350.0D;
    private static final Map<LongRangeSegmentKey, SegmentState> SEGMENTS = new HashMap<>();

    private CreateTrainLongRangeClient() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        tick(Minecraft.getInstance());
    }

    /**
     * Where the engine binds a channel to a sound: the body client learns the sources of its native
     * loops and proxies from here.
     */
    public static void onSourceBound(SoundInstance sound, int sourceId, long generation) {
        CreateTrainBodyPropagationClient.onSourceBound(sound, sourceId, generation);
    }

    /**
     * Stops every loop and forgets the segments' motion; the body client drops its voices.
     */
    public static void resetForLifecycle() {
        resetAudioPresentationForLifecycle();
        SEGMENTS.clear();
    }

    /**
     * Stops every loop but keeps the segments' motion, so the loops start again next tick.
     */
    public static void resetAudioPresentationForLifecycle() {
        SEGMENTS.values().forEach(SegmentState::stopSounds);
        CreateTrainBodyPropagationClient.clear("lifecycle_reset");
    }

    private static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }
        long gameTick = level.getGameTime();
        Vec3 listener = minecraft.player.getEyePosition();
        CreateTrainBodyPropagationClient.beginTick(level, gameTick);
        for (Train train : Train.in(level)) {
            double speed = train.speed() * 20.0D;
            boolean moving = speed != 0.0D;
            List<TrainBodyNativeExteriorMix.Component> mix = TrainBodyNativeExteriorMix.at(speed);
            for (int index = 0; index < train.carriages().size(); index++) {
                Train.Carriage carriage = train.carriages().get(index);
                LongRangeSegmentKey key = new LongRangeSegmentKey(level.dimension().location(), train.id(), index);
                SegmentState state = SEGMENTS.computeIfAbsent(key, ignored -> new SegmentState());
                state.observedTick = gameTick;
                AcousticCapsule capsule = new AcousticCapsule(carriage.leadingPoint(), carriage.trailingPoint(), CARRIAGE_RADIUS);
                // The train's speed runs along each carriage, from its trailing to its leading point.
                Vec3 velocity = carriage.leadingPoint().subtract(carriage.trailingPoint()).normalize().scale(speed);
                AcousticMotionEpochTracker.Observation motion = state.motion.observe(
                        gameTick, capsule.midpoint(), velocity, true, MAX_TRAIN_SPEED_BLOCKS_PER_SECOND);
                TrainBodySegment segment = new TrainBodySegment(capsule, velocity, motion.velocityReliable());
                Vec3 audiblePosition = new LongRangeEmitterGeometry.Capsule(capsule).closestPoint(listener);
                for (TrainBodyNativeExteriorMix.Component component : mix) {
                    // A train at rest plays no loops; its voices play out their delayed tails.
                    TrainBodyManagedSound sound = null;
                    if (moving) {
                        sound = state.play(minecraft.getSoundManager(), key, component, audiblePosition);
                    } else {
                        state.stop(component.role());
                    }
                    CreateTrainBodyPropagationClient.observe(key, segment, component, bodyLevel(), moving, sound,
                            SampleQuality.INTERPOLATED, motion.epoch(), listener, gameTick);
                }
            }
        }
        // Carriages no longer in the level stop their loops; the body client plays out the
        // delayed tails of their voices.
        SEGMENTS.values().removeIf(state -> {
            if (state.observedTick == gameTick) {
                return false;
            }
            state.stopSounds();
            return true;
        });
        CreateTrainBodyPropagationClient.finishTick(listener, gameTick);
    }

    private static double bodyLevel() {
        return SoundPhysicsMod.CONFIG == null ? 1.0D : SoundPhysicsMod.CONFIG.trainBodyLevel.get();
    }

    private static final class SegmentState {
        private final AcousticMotionEpochTracker motion = new AcousticMotionEpochTracker();
        private final Map<TrainBodyNativeExteriorMix.ComponentRole, TrainBodyManagedSound> sounds =
                new EnumMap<>(TrainBodyNativeExteriorMix.ComponentRole.class);
        private long observedTick;

        /**
         * Places and levels the loop of a role, starting a new one when the engine no longer
         * plays it; a new loop starts at the native gain its voice's takeover last gave.
         */
        private TrainBodyManagedSound play(SoundManager soundManager, LongRangeSegmentKey key,
                                           TrainBodyNativeExteriorMix.Component component, Vec3 position) {
            float volume = (float) (bodyLevel() * Math.sqrt(component.powerFraction()));
            TrainBodyManagedSound sound = sounds.get(component.role());
            if (sound != null && soundManager.isActive(sound)) {
                sound.update(position, volume, (float) component.basePitch());
                return sound;
            }
            sound = new TrainBodyManagedSound(component.role(),
                    CreateTrainBodyPropagationClient.initialNativeGain(key, component.role()));
            sound.update(position, volume, (float) component.basePitch());
            sounds.put(component.role(), sound);
            soundManager.play(sound);
            return sound;
        }

        private void stop(TrainBodyNativeExteriorMix.ComponentRole role) {
            TrainBodyManagedSound sound = sounds.remove(role);
            if (sound != null) {
                sound.finish();
                Minecraft.getInstance().getSoundManager().stop(sound);
            }
        }

        private void stopSounds() {
            List.copyOf(sounds.keySet()).forEach(this::stop);
        }
    }
}
