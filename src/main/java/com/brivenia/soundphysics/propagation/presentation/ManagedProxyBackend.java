/*
 * Defines the play, poll and stop calls a controller uses to drive a proxy sound, and the Binding
 * that poll returns. A Binding built with null readiness gets an all-false Readiness, so pending()
 * is never complete.
 */
package com.brivenia.soundphysics.propagation.presentation;

import javax.annotation.Nullable;

/** Backend boundary that isolates managed-proxy policy from the mutable Minecraft sound engine. */
public interface ManagedProxyBackend {
    void play(ManagedPropagatedLoopSound sound);

    Binding poll(ManagedPropagatedLoopSound sound);

    void stop(ManagedPropagatedLoopSound sound);

    record Binding(@Nullable ManagedProxyTakeover.SourceIdentity source, ManagedProxyTakeover.Readiness readiness) {
        public Binding {
            if (readiness == null) {
                readiness = new ManagedProxyTakeover.Readiness(
                        false, false, false, false, false, false, false);
            }
        }

        public static Binding pending() {
            return new Binding(null, null);
        }

        public boolean complete() {
            // Needs a valid source and every readiness check passing; a pending binding fails
            // both.
            return this.source != null && this.source.valid() && this.readiness.complete();
        }
    }
}
