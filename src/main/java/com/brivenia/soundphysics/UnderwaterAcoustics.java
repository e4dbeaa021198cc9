/*
 * Two underwater flags, one for the listener and one for the source, decide which filters apply.
 */
package com.brivenia.soundphysics;

final class UnderwaterAcoustics {
    private UnderwaterAcoustics() {
    }

    static State classify(boolean listenerUnderwater, boolean sourceUnderwater) {
        return new State(listenerUnderwater, sourceUnderwater);
    }

    record State(boolean listenerUnderwater, boolean sourceUnderwater) {
        boolean applyListenerFilter() {
            return listenerUnderwater;
        }

        /**
         * True when either end is underwater, for example a dry listener with a submerged source.
         */
        boolean propellerUnderwaterGuard() {
            return listenerUnderwater || sourceUnderwater;
        }
    }
}
