package com.brivenia.soundphysics.propagation;

/**
 * What physically carries an acoustic owner.
 */
public enum OwnerKind {
    /**
     * Constant names appear lowercased in owner key text, so renaming one changes keys.
     */
    AERONAUTICS_CRAFT,
    AERONAUTICS_BEARING_FALLBACK,
    CREATE_TRAIN
}
