/*
 * Decides whether a sound is admitted for dynamic acoustic updates by checking its flags in a
 * fixed sequence. evaluate() returns the first rejection reason that applies, or ADMITTED when
 * none does. withAcousticPolicyAdmitted produces an input whose last-checked flag is replaced.
 */
package com.brivenia.soundphysics.acoustic;

public final class DynamicAcousticSoundPolicy {
    private DynamicAcousticSoundPolicy() {
    }

    /**
     * Order only affects which reason is reported when several checks fail: an otherwise eligible
     * input that is both a record and a propeller is rejected with RECORD.
     */
    public static Decision evaluate(Input input) {
        // A null input is rejected as unresolved rather than throwing.
        if (input == null || !input.resolved()) {
            return Decision.reject(Reason.UNRESOLVED);
        }
        if (!input.positional()) {
            return Decision.reject(Reason.NON_POSITIONAL);
        }
        if (!input.underlyingTickable()) {
            return Decision.reject(Reason.NOT_UNDERLYING_TICKABLE);
        }
        if (!input.spraOwned()) {
            return Decision.reject(Reason.NOT_SPRA_OWNED);
        }
        if (input.record()) {
            return Decision.reject(Reason.RECORD);
        }
        if (input.relative()) {
            return Decision.reject(Reason.RELATIVE);
        }
        if (input.noAttenuation()) {
            return Decision.reject(Reason.NO_ATTENUATION);
        }
        if (input.managedEmitter()) {
            return Decision.reject(Reason.MANAGED_EMITTER);
        }
        if (input.nativeTrainBody()) {
            return Decision.reject(Reason.NATIVE_TRAIN_BODY);
        }
        if (input.stationaryWhistle()) {
            return Decision.reject(Reason.STATIONARY_WHISTLE);
        }
        if (input.propeller()) {
            return Decision.reject(Reason.PROPELLER);
        }
        if (input.thruster()) {
            return Decision.reject(Reason.THRUSTER);
        }
        // The acoustic policy flag is checked last, so it decides the outcome only once all other
        // checks have passed.
        if (!input.acousticPolicyAdmitted()) {
            return Decision.reject(Reason.ACOUSTIC_POLICY);
        }
        return Decision.admit();
    }

    public record Input(
            boolean resolved,
            boolean positional,
            boolean underlyingTickable,
            boolean spraOwned,
            boolean acousticPolicyAdmitted,
            boolean record,
            boolean relative,
            boolean noAttenuation,
            boolean managedEmitter,
            boolean nativeTrainBody,
            boolean stationaryWhistle,
            boolean propeller,
            boolean thruster
    ) {
        /**
         * Returns a copy with only acousticPolicyAdmitted replaced, leaving the original input as
         * it was.
         */
        public Input withAcousticPolicyAdmitted(boolean admitted) {
            return new Input(
                    this.resolved,
                    this.positional,
                    this.underlyingTickable,
                    this.spraOwned,
                    admitted,
                    this.record,
                    this.relative,
                    this.noAttenuation,
                    this.managedEmitter,
                    this.nativeTrainBody,
                    this.stationaryWhistle,
                    this.propeller,
                    this.thruster
            );
        }
    }

    public record Decision(boolean admitted, Reason reason) {
        /**
         * admit() always pairs true with ADMITTED, and reject() always pairs false with the given
         * reason.
         */
        private static Decision admit() {
            return new Decision(true, Reason.ADMITTED);
        }

        private static Decision reject(Reason reason) {
            return new Decision(false, reason);
        }
    }

    public enum Reason {
        ADMITTED,
        UNRESOLVED,
        NON_POSITIONAL,
        NOT_UNDERLYING_TICKABLE,
        NOT_SPRA_OWNED,
        ACOUSTIC_POLICY,
        RECORD,
        RELATIVE,
        NO_ATTENUATION,
        MANAGED_EMITTER,
        NATIVE_TRAIN_BODY,
        STATIONARY_WHISTLE,
        PROPELLER,
        THRUSTER,
    }
}
