/*
 * Checks how a sound start gets its identity: through the channel it was bound to, or through a
 * global fallback when nothing is pending. The first test plays a real delegating moving sound
 * through the sound manager, and the second drives a Slot directly. Both reset the shared start
 * counters first, because the counts are asserted exactly.
 */
package com.brivenia.soundphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

class SoundStartOwnershipTest {
    @Test
    void delegatedSoundIsBoundToItsChannelWithItsUnwrappedIdentity() {
        Minecraft minecraft = HostScript.client();
        // Without this reset, starts counted by earlier tests would break the exact counts below.
        SoundStartOwnership.resetForTests();
        HostScript.TestSound inner = HostScript.sound("aeronautics:block.propeller_bearing.large_loop", new Vec3(4, 64, 2));
        SoundInstance delegate = new MovingSoundInstanceDelegate(inner);

        minecraft.getSoundManager().play(delegate);
        AtomicReference<SoundStartOwnership.Resolution> bound = new AtomicReference<>();
        // The resolution is read inside the channel's execute callback and carried out through an
        // AtomicReference.
        minecraft.getSoundManager().getSoundEngine().getInstanceToChannel().get(delegate)
                .execute(channel -> bound.set(channel.startResolution()));
        minecraft.getSoundManager().stop(delegate);

        SoundStartOwnership.Resolution resolution = bound.get();
        assertEquals(SoundStartOwnership.ResolutionPath.CHANNEL_BOUND, resolution.path());
        SoundStartOwnership.StartIdentity identity = resolution.identity();
        // The identity records the delegate class it came from, but its class name and sound id
        // are those of the wrapped test sound.
        assertTrue(identity.unwrapped());
        assertEquals(SoundInstanceResolver.SABLE_MOVING_SOUND_INSTANCE_DELEGATE, identity.delegatingClassName());
        assertEquals(HostScript.TestSound.class.getName(), identity.effectiveClassName());
        assertEquals(ResourceLocation.tryParse("aeronautics:block.propeller_bearing.large_loop"),
                identity.context().soundId());
        // This single play counts as one channel-bound start, with no fallback.
        assertEquals(1L, SoundStartOwnership.channelBoundStartsForTests());
        assertEquals(0L, SoundStartOwnership.globalFallbackStartsForTests());
    }

    @Test
    void playWithoutBoundIdentityFallsBackOnceAndConsumesEachIdentityOnce() {
        SoundStartOwnership.resetForTests();
        SoundStartOwnership.Slot slot = new SoundStartOwnership.Slot();
        HostScript.TestSound sound = HostScript.sound("minecraft:block.bell.use", Vec3.ZERO);
        // The captured identity is stored in the slot, waiting for the next start.
        slot.bind(SoundStartOwnership.capture(SoundInstanceResolver.resolve(sound), sound, sound.getSource(), false));

        // The first consume takes the bound identity, so the supplier is never needed and may be
        // null.
        assertEquals(SoundStartOwnership.ResolutionPath.CHANNEL_BOUND, slot.consumeOrFallback(null).path());
        assertFalse(slot.hasPendingIdentityForTests());
        // Nothing is pending now, so this consume falls back globally. The supplier yields null,
        // so the fallback has no original sound instance.
        SoundStartOwnership.Resolution fallback = slot.consumeOrFallback(() -> null);

        assertEquals(SoundStartOwnership.ResolutionPath.GLOBAL_FALLBACK, fallback.path());
        assertEquals("compatibility-global-fallback", fallback.identity().unwrapPath());
        assertNull(fallback.identity().originalSoundInstance());
        // Only the second consume counts as a fallback.
        assertEquals(1L, SoundStartOwnership.globalFallbackStartsForTests());
    }
}
