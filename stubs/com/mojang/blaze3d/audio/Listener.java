// Stand-in for Minecraft's com.mojang.blaze3d.audio.Listener: the OpenAL listener.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL10;

import net.minecraft.world.phys.Vec3;

public final class Listener {
    private Vec3 position = Vec3.ZERO;

    public void setListenerPosition(Vec3 position) {
        this.position = position;
        AL10.alListener3f(AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
    }

    public Vec3 getListenerPosition() {
        return position;
    }
}
