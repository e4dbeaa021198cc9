// Stand-in for Create Propulsion's thruster loop sound controller: only the moving thruster sound,
// which carries its thruster's controller block, width and thrust, and plays with or without
// attenuation.
package dev.createpropulsionsimulated.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ThrusterLoopSoundController {
    public static final ResourceLocation THRUSTER_LOOP =
            ResourceLocation.fromNamespaceAndPath("createpropulsion", "thruster_loop");

    private ThrusterLoopSoundController() {
    }

    public static final class MovingThrusterSound extends AbstractTickableSoundInstance {
        private final BlockPos controllerPos;
        private final int width;
        private final double thrust;

        public MovingThrusterSound(BlockPos controllerPos, int width, double thrust, Vec3 position,
                                   SoundInstance.Attenuation attenuation) {
            super(SoundEvent.createVariableRangeEvent(THRUSTER_LOOP), SoundSource.BLOCKS,
                    SoundInstance.createUnseededRandom());
            this.controllerPos = controllerPos;
            this.width = width;
            this.thrust = thrust;
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
            this.looping = true;
            this.attenuation = attenuation;
        }

        public BlockPos getControllerPos() {
            return controllerPos;
        }

        public int getWidth() {
            return width;
        }

        /**
         * The thrust the thruster produces, in kilonewtons.
         */
        public double getThrust() {
            return thrust;
        }

        @Override
        public void tick() {
            // The host's thrusters stay where they were placed.
        }
    }
}
