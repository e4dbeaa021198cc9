package com.brivenia.soundphysics.propagation;

/**
 * Where the listener is relative to an owner whose frames are recorded.
 */
public enum ListenerAttachmentDomain {
    /**
     * The listener is outside the owner; this is the only value.
     */
    EXTERNAL
}
