/*
 * Runs the due propeller updates for one call: nothing when neither is due, otherwise the metadata
 * refresh first, then range, then acoustic.
 */
package com.brivenia.soundphysics.propeller;

public final class PropellerUpdatePhases {
    private PropellerUpdatePhases() { }

    public static void execute(boolean rangeDue, boolean acousticDue,
                               Runnable metadataRefresh,
                               Runnable rangeUpdate,
                               Runnable acousticUpdate) {
        if (!rangeDue && !acousticDue) return;
        metadataRefresh.run();
        if (rangeDue) rangeUpdate.run();
        if (acousticDue) acousticUpdate.run();
    }
}
