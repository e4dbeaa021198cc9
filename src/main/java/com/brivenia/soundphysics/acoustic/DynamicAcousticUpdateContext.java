/*
 * Describes one dynamic sound's update check at a game time, with its update interval and whether
 * it is acoustically eligible.
 */
package com.brivenia.soundphysics.acoustic;

import java.util.Objects;

public record DynamicAcousticUpdateContext(
        Object soundIdentity,
        AcousticSceneContext sceneContext,
        long gameTime,
        int intervalTicks,
        boolean acousticallyEligible
) {
    public DynamicAcousticUpdateContext(
            Object soundIdentity,
            AcousticSceneContext sceneContext,
            long gameTime,
            int intervalTicks
    ) {
        // The four-argument form treats the sound as acoustically eligible.
        this(soundIdentity, sceneContext, gameTime, intervalTicks, true);
    }

    public DynamicAcousticUpdateContext {
        // A null identity or context throws NullPointerException naming the field, and an interval
        // below 1, including 0 or a negative value, is raised to 1 tick.
        soundIdentity = Objects.requireNonNull(soundIdentity, "soundIdentity");
        sceneContext = Objects.requireNonNull(sceneContext, "sceneContext");
        intervalTicks = Math.max(1, intervalTicks);
    }
}
