package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * Chooses the provider that builds each sound's scene: the one an integration installed, or the
 * level alone when none is installed or the config forces the root provider.
 */
public final class AcousticWorldProviders {
    private static final AcousticWorldProvider ROOT = new RootAcousticWorldProvider(AcousticSceneInfo.root());
    private static final AcousticWorldProvider FORCED_ROOT =
            new RootAcousticWorldProvider(AcousticSceneInfo.fallbackRoot("force_root_acoustic_provider"));

    /**
     * Volatile, so a provider installed on one thread is seen by the next active() call on
     * another.
     */
    @Nullable
    private static volatile AcousticWorldProvider installed;

    private AcousticWorldProviders() {
    }

    /**
     * Null removes the installed provider.
     */
    public static void install(@Nullable AcousticWorldProvider provider) {
        installed = provider;
    }

    public static AcousticWorldProvider active() {
        AcousticWorldProvider provider = installed;
        if (provider == null) {
            return ROOT;
        }
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // The force-root flag only matters while a provider is installed; a null config keeps the
        // installed provider.
        return config != null && config.forceRootAcousticProvider.get() ? FORCED_ROOT : provider;
    }

    /**
     * Null only when there is no current level.
     */
    @Nullable
    public static AcousticScene createScene(Minecraft client, AcousticSceneContext context) {
        AcousticScene scene = active().createScene(client, context);
        // A provider that returns no scene falls back to the plain level scene.
        return scene != null ? scene : ROOT.createScene(client, context);
    }

    public static AcousticCadenceAuthority cadenceAuthority(Minecraft client, AcousticSceneContext context) {
        // No fallback here: cadence always comes from the active provider.
        return active().cadenceAuthority(client, context);
    }
}
