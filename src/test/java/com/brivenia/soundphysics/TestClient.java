package com.brivenia.soundphysics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Opens the stand-in client's OpenAL library once per test run, with a level and a player.
 */
final class TestClient {
    private static boolean loaded;

    private TestClient() {
    }

    static synchronized Minecraft client() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!loaded) {
            minecraft.getSoundManager().loadLibrary();
            minecraft.level = new ClientLevel(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
            minecraft.player = new LocalPlayer();
            loaded = true;
        }
        return minecraft;
    }

    static TestSound sound(String id, Vec3 position) {
        return new TestSound(ResourceLocation.tryParse(id), position);
    }

    static final class TestSound extends AbstractTickableSoundInstance {
        TestSound(ResourceLocation id, Vec3 position) {
            super(SoundEvent.createVariableRangeEvent(id), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
            this.looping = true;
        }

        @Override
        public void tick() {
        }
    }
}
