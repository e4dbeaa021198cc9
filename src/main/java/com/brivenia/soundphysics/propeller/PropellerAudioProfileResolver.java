package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads a propeller's profile from its loop: the loop's pitch follows the rpm (pitch 1 is the
 * reference rpm), and the large loop is the large propeller.
 */
final class PropellerAudioProfileResolver {
    private static final double DEFAULT_RPM_REFERENCE = 192.0D;

    private PropellerAudioProfileResolver() {
    }

    static PropellerAudioProfile resolve(SoundInstance effectiveSound, ResourceLocation soundId, float pitch,
                                         float volume) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Before the config loads, the same 192 default applies as in PropellerLongRangeTuning.
        double reference = config == null ? DEFAULT_RPM_REFERENCE : PropellerLongRangeTuning.rpmReference(config);
        // Example: reference 192 and pitch 1.5 give 288 rpm. A non-finite, zero or negative pitch
        // reads as the reference.
        double rpm = Float.isFinite(pitch) && pitch > 0.0F ? reference * pitch : reference;
        // Any id whose path contains "large" counts as large, not only the named large loop. A
        // null id counts as small.
        boolean large = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId)
                || soundId != null && soundId.getPath().contains("large");
        return new PropellerAudioProfile(rpm, "sound_id:" + soundId, large ? 1.0D : 0.0D);
    }
}
