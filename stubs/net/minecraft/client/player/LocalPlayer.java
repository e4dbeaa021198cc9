// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player's position and chat.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class LocalPlayer {
    private static final double EYE_HEIGHT = 1.62D;
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    /**
     * Always standing eye height; in Minecraft, crouching lowers it.
     */
    public Vec3 getEyePosition() {
        return position.add(new Vec3(0.0D, EYE_HEIGHT, 0.0D));
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    /**
     * Chat lines go to standard output; overlay lines are marked as such.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[overlay] " : "[chat] ") + message);
    }
}
