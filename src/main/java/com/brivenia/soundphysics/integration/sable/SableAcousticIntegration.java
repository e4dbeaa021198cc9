package com.brivenia.soundphysics.integration.sable;

/**
 * Lifecycle owner of the Sable acoustic snapshots; the snapshots come with the Sable acoustic
 * world, so until then its resets have nothing of their own to clear.
 */
public final class SableAcousticIntegration {
    private SableAcousticIntegration() {
    }

    public static void applySnapshotConfigurationForLifecycle() {
    }

    public static void resetSnapshotsForLifecycle() {
    }
}
