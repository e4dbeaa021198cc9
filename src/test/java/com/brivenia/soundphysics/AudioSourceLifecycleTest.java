/*
 * Uses the booted host client to check three things. A playing sound's source has a current
 * generation. Stopping the sound drops that source to generation 0, so the old generation no
 * longer counts as current. A later sound's source gets a generation different from the first one.
 */
package com.brivenia.soundphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

class AudioSourceLifecycleTest {
    @Test
    void aSourceReusedByANewChannelGetsANewGenerationAndTheOldOneRetires() {
        Minecraft minecraft = HostScript.client();
        HostScript.TestSound first = HostScript.sound("minecraft:block.bell.use", Vec3.ZERO);
        minecraft.getSoundManager().play(first);
        AtomicLong source = new AtomicLong();
        AtomicLong generation = new AtomicLong();
        // The source id and generation are read inside the channel's execute callback and carried
        // out through atomics, which the lambda is able to set.
        minecraft.getSoundManager().getSoundEngine().getInstanceToChannel().get(first).execute(channel -> {
            source.set(channel.source());
            generation.set(AudioSourceLifecycle.generationFor(channel.source()));
        });
        int sourceId = (int) source.get();
        assertTrue(AudioSourceLifecycle.isCurrentGeneration(sourceId, generation.get()));

        minecraft.getSoundManager().stop(first);
        // Once the sound is stopped, generationFor reports 0 for the released source id.
        assertEquals(0L, AudioSourceLifecycle.generationFor(sourceId));
        assertFalse(AudioSourceLifecycle.isCurrentGeneration(sourceId, generation.get()));

        HostScript.TestSound second = HostScript.sound("minecraft:block.bell.use", Vec3.ZERO);
        minecraft.getSoundManager().play(second);
        minecraft.getSoundManager().getSoundEngine().getInstanceToChannel().get(second).execute(channel -> {
            // The second sound may be given the same source id again, so the test compares
            // generations rather than ids.
            assertNotEquals(generation.get(), AudioSourceLifecycle.generationFor(channel.source()));
            assertTrue(AudioSourceLifecycle.isCurrentGeneration(channel.source(),
                    AudioSourceLifecycle.generationFor(channel.source())));
        });
        minecraft.getSoundManager().stop(second);
        // Generation 0 is not accepted as current for the first source id, even after the second
        // sound has stopped.
        assertFalse(AudioSourceLifecycle.isCurrentGeneration(sourceId, 0L));
    }
}
