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
 * snapshot is published at the start of each tick, propeller frames follow the sub-levels and
 * propeller loops are propagated from their craft.
 */
public final class SableAcousticIntegration {
    private static final String MOD_ID = "sable";
    private static final SableAcousticWorldProvider WORLD_PROVIDER = new SableAcousticWorldProvider();
    private static final SablePropellerEmitterOrientationProvider ORIENTATION_PROVIDER =
            new SablePropellerEmitterOrientationProvider();
    /**
     * active is read on every tick. listening only guards listener registration.
     */
    private static volatile boolean active;
    private static boolean listening;

    private SableAcousticIntegration() {
    }

    public static void init() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        // Guards against registering the tick listeners twice when init runs again. The listeners
        // stay registered while acoustics are off, so onClientTick checks active.
        if (!listening) {
            NeoForge.EVENT_BUS.addListener(SableAcousticIntegration::onClientTick);
            NeoForge.EVENT_BUS.addListener(SablePropellerPropagationClient::onClientTick);
            listening = true;
        }
        // The provider is installed whenever Sable is loaded, whatever the config says.
        AcousticWorldProviders.install(WORLD_PROVIDER);
        applySnapshotConfigurationForLifecycle();
    }

    /**
     * Publishes snapshots, resolves propeller frames on the sub-levels and propagates propeller
     * loops as the config now says; turning Sable acoustics off drops the snapshots and every
     * propagated voice.
     */
    public static void applySnapshotConfigurationForLifecycle() {
        // A missing config counts as disabled.
        active = SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.sableAcousticsEnabled.get();
        PropellerEmitterOrientation.setProvider(active ? ORIENTATION_PROVIDER : null);
        if (active) {
            SablePropellerPropagationClient.install();
        } else {
            // Dropping the publication and the kept block copies makes a later enable start from a
            // fresh copy.
            SableAcousticSnapshotManager.reset();
            SablePropellerPropagationClient.uninstall();
        }
    }

    public static void resetSnapshotsForLifecycle() {
        SableAcousticSnapshotManager.reset();
    }

    public static String diagnosticsSummaryText() {
        return SableAcousticSnapshotManager.diagnostics().summaryText() + " "
                + SablePropellerPropagationClient.diagnosticsSummaryText();
    }

    /**
     * Runs on the Pre phase, so the snapshot is published before anything later in the tick reads
     * it.
     */
    private static void onClientTick(ClientTickEvent.Pre event) {
        var level = Minecraft.getInstance().level;
        if (active && level != null) {
            SableAcousticSnapshotManager.publish(level);
        }
    }
}
