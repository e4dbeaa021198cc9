/*
 * Drives a single proxy sound at a time between a ManagedProxyBackend and a ManagedProxyTakeover
 * state machine. begin stops any previous proxy, resets the takeover, records the native source
 * and then starts the new proxy at zero gain. tick polls the backend, confirms the proxy once its
 * binding is complete or fails after too many incomplete polls, and passes generation status on to
 * the takeover. Most takeover updates go through apply, which copies the computed proxy gain onto
 * the sound and stops it when asked. Exceptions from backend play and poll become takeover
 * failures instead of propagating.
 */
package com.brivenia.soundphysics.propagation.presentation;

import java.util.Objects;

import javax.annotation.Nullable;

/** Owns proxy playback and applies only backend-proven readiness to the pure takeover state machine. */
public final class ManagedProxyController {
    /**
     * Count of incomplete polls allowed while the takeover is in PROXY_STARTING before it fails
     * with a readiness timeout.
     */
    public static final int DEFAULT_READINESS_TIMEOUT_POLLS = 40;

    private final ManagedProxyBackend backend;
    private final ManagedProxyTakeover takeover;
    private final int readinessTimeoutPolls;
    private @Nullable ManagedPropagatedLoopSound proxySound;
    /**
     * Counts only incomplete polls during PROXY_STARTING; begin and stopProxyIfPresent set it back
     * to 0.
     */
    private int readinessPolls;

    public ManagedProxyController(ManagedProxyBackend backend) {
        this(backend, new ManagedProxyTakeover(), DEFAULT_READINESS_TIMEOUT_POLLS);
    }

    public ManagedProxyController(
            ManagedProxyBackend backend,
            ManagedProxyTakeover takeover,
            int readinessTimeoutPolls) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.takeover = Objects.requireNonNull(takeover, "takeover");
        if (readinessTimeoutPolls <= 0) throw new IllegalArgumentException("readinessTimeoutPolls must be positive");
        this.readinessTimeoutPolls = readinessTimeoutPolls;
    }

    /** Records native ownership first; proxy gain remains silent until polled readiness is complete. */
    public ManagedProxyTakeover.Update begin(
            ManagedProxyTakeover.SourceIdentity nativeSource,
            ManagedPropagatedLoopSound sound) {
        Objects.requireNonNull(sound, "sound");
        // The old proxy is stopped before the takeover resets, so a replaced sound is not left
        // playing under the new state.
        this.stopProxyIfPresent();
        this.takeover.reset("proxy_begin");
        final ManagedProxyTakeover.Update nativeUpdate = this.takeover.observeNative(nativeSource);
        // If the native source is rejected, nothing is played and proxySound stays null.
        if (nativeUpdate.phase() == ManagedProxyTakeover.Phase.FAILED_NATIVE_RESTORED) return nativeUpdate;
        this.proxySound = sound;
        this.readinessPolls = 0;
        // Forces silence before play whatever gain the caller left on the sound; only later
        // applied updates raise it.
        sound.setProxyGain(0.0F);
        final ManagedProxyTakeover.Update requested = this.takeover.requestProxy();
        try {
            this.backend.play(sound);
        } catch (RuntimeException exception) {
            // Goes through apply, so the failure update's gain is written and the proxy is stopped
            // through the backend if the update asks for it.
            return this.apply(this.takeover.fail("proxy_play_failed"));
        }
        return requested;
    }

    public ManagedProxyTakeover.Update tick(double delaySeconds, boolean nativeGenerationCurrent) {
        final ManagedPropagatedLoopSound sound = this.proxySound;
        if (sound == null) {
            // With no proxy, the proxy generation is always reported as not current.
            return this.takeover.update(delaySeconds, nativeGenerationCurrent, false);
        }
        ManagedProxyBackend.Binding binding;
        try {
            binding = this.backend.poll(sound);
        } catch (RuntimeException exception) {
            return this.apply(this.takeover.fail("proxy_poll_failed"));
        }
        if (binding == null) {
            // A missing binding counts as pending; the readiness timeout below still applies.
            binding = ManagedProxyBackend.Binding.pending();
        }
        // Readiness is checked only while starting; after confirmation, complete bindings serve
        // only the generation check below.
        if (this.takeover.phase() == ManagedProxyTakeover.Phase.PROXY_STARTING) {
            if (binding.complete()) {
                final ManagedProxyTakeover.Update confirmed =
                        this.takeover.confirmProxy(binding.source(), binding.readiness());
                // A confirmation that does not stop the proxy falls through, so the same tick also
                // runs the regular update.
                if (confirmed.stopProxy()) return this.apply(confirmed);
            } else if (++this.readinessPolls >= this.readinessTimeoutPolls) {
                return this.apply(this.takeover.fail("proxy_readiness_timeout"));
            }
        }
        final ManagedProxyTakeover.SourceIdentity expectedProxy = this.takeover.proxySource();
        // The proxy counts as current only while the backend still reports the exact source
        // identity that was confirmed; a channel bound again with a new generation makes it not
        // current.
        final boolean proxyGenerationCurrent = binding.complete()
                && expectedProxy != null
                && expectedProxy.equals(binding.source());
        return this.apply(this.takeover.update(delaySeconds, nativeGenerationCurrent, proxyGenerationCurrent));
    }

    public ManagedProxyTakeover.Update observeNative(ManagedProxyTakeover.SourceIdentity nativeSource) {
        return this.apply(this.takeover.observeNative(nativeSource));
    }

    public ManagedProxyTakeover.Update onSourceDestroyed(ManagedProxyTakeover.SourceIdentity source) {
        return this.apply(this.takeover.onSourceDestroyed(source));
    }

    public ManagedProxyTakeover.Update beginDrain() {
        return this.apply(this.takeover.beginDrain());
    }

    public ManagedProxyTakeover.Update completeDrain() {
        return this.apply(this.takeover.completeDrain());
    }

    public ManagedProxyTakeover.Update disable() {
        return this.apply(this.takeover.disable());
    }

    public ManagedProxyTakeover.Update reset(String reason) {
        // The reset update is not passed through apply; stopProxyIfPresent sets the gain to 0 and
        // stops the sound anyway.
        final ManagedProxyTakeover.Update update = this.takeover.reset(reason);
        this.stopProxyIfPresent();
        return update;
    }

    public double nativeGain() {
        return this.takeover.gains().nativeGain();
    }

    public ManagedProxyTakeover takeover() {
        return this.takeover;
    }

    public @Nullable ManagedPropagatedLoopSound proxySound() {
        return this.proxySound;
    }

    private ManagedProxyTakeover.Update apply(ManagedProxyTakeover.Update update) {
        final ManagedPropagatedLoopSound sound = this.proxySound;
        // The takeover gain is a double and is narrowed here; setProxyGain turns any value outside
        // [0, 1] into silence.
        if (sound != null) sound.setProxyGain((float) update.gains().proxyGain());
        if (update.stopProxy()) this.stopProxyIfPresent();
        return update;
    }

    private void stopProxyIfPresent() {
        final ManagedPropagatedLoopSound sound = this.proxySound;
        // The field and counter are cleared before the backend call, so a throwing stop still
        // leaves the controller without a proxy.
        this.proxySound = null;
        this.readinessPolls = 0;
        if (sound == null) return;
        sound.setProxyGain(0.0F);
        try {
            this.backend.stop(sound);
        } catch (RuntimeException ignored) {
            // A failed stop must not permanently retain the proxy; finish makes it inert locally.
            sound.finish();
        }
    }
}
