// Stand-in for Minecraft's net.minecraft.client.Camera: the first-person camera at the player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public final class Camera {
    /**
     * Each call reads the player's eye position, and gives zero with no player. Minecraft's camera
     * instead returns the position stored when it was last set up, which in third person can sit
     * away from the eyes.
     */
    public Vec3 getPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition();
    }
}
