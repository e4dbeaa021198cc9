package com.brivenia.soundphysics.propagation.presentation;

/**
 * Marks a managed proxy that presents another sound's propagation, so it is never taken for the
 * native emitter it stands in for.
 */
public interface PropagatedProxySound {
}
