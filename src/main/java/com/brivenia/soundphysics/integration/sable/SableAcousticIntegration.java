package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticWorldProviders;
import com.brivenia.soundphysics.propeller.PropellerEmitterOrientation;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Joins Sable to the acoustic scene: while Sable is loaded, its provider builds the scenes, falling
 * back to the level alone with a reason; while Sable acoustics are enabled too, the sub-levels'
 * snapshot is published at the start of each tick and propeller frames follow the sub-levels.
 */
public final class SableAcousticIntegration {
    private static final String MOD_ID = "sable";
    private static final SableAcousticWorldProvider WORLD_PROVIDER = new SableAcousticWorldProvider();
    private static final SablePropellerEmitterOrientationProvider ORIENTATION_PROVIDER =
            new SablePropellerEmitterOrientationProvider();
    private static volatile boolean active;
    private static boolean listening;

    private SableAcousticIntegration() {
    }

    public static void init() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        if (!listening) {
            NeoForge.EVENT_BUS.addListener(SableAcousticIntegration::onClientTick);
            listening = true;
        }
        AcousticWorldProviders.install(WORLD_PROVIDER);
        applySnapshotConfigurationForLifecycle();
    }

    /**
     * Publishes snapshots and resolves propeller frames on the sub-levels as the config now says;
     * turning Sable acoustics off drops the snapshots.
     */
    public static void applySnapshotConfigurationForLifecycle() {
        active = SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.sableAcousticsEnabled.get();
        PropellerEmitterOrientation.setProvider(active ? ORIENTATION_PROVIDER : null);
        if (!active) {
            SableAcousticSnapshotManager.reset();
        }
    }

    public static void resetSnapshotsForLifecycle() {
        SableAcousticSnapshotManager.reset();
    }

    public static String diagnosticsSummaryText() {
        return SableAcousticSnapshotManager.diagnostics().summaryText();
    }

    private static void onClientTick(ClientTickEvent.Pre event) {
        var level = Minecraft.getInstance().level;
        if (active && level != null) {
            SableAcousticSnapshotManager.publish(level);
        }
    }
}
