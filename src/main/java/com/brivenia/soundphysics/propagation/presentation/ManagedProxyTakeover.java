/*
 * Tracks one handoff from a native audio source to a proxy source. observeNative binds the native
 * source, requestProxy enters PROXY_STARTING, confirmProxy accepts a fully seeded proxy and starts
 * CROSSFADING, and repeated update calls raise proxy gain until PROXY_AUTHORITY. beginDrain and
 * completeDrain then wind the proxy down. Every call mutates the shared fields and returns an
 * Update snapshot whose startCrossfade and stopProxy flags tell the caller what to do with the
 * real sources. fail, stop, disable and reset all drop the proxy and restore native-only gains,
 * differing in the phase they set and in whether the native binding is kept.
 */
package com.brivenia.soundphysics.propagation.presentation;

import javax.annotation.Nullable;

/** State machine handing playback over from one native source to one proxy source. */
public final class ManagedProxyTakeover {
	private SourceIdentity nativeSource;
	private SourceIdentity proxySource;
	private Phase phase = Phase.NATIVE_ONLY;
	private NativeProxyPowerHandoff.Gains gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
	private String lastReason = "initial";

	public Update observeNative(SourceIdentity source) {
		if (source == null || !source.valid()) {
			return fail("invalid_native_source");
		}
		// A different native source replaces the old one; drop any proxy bound to the old one.
		if (nativeSource != null && !nativeSource.equals(source)) {
			boolean hadProxy = proxySource != null;
			proxySource = null;
			phase = Phase.NATIVE_ONLY;
			gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
			lastReason = "native_generation_replaced";
			nativeSource = source;
			// stopProxy is set only when a proxy was actually dropped.
			return snapshot(false, hadProxy);
		}
		// A first or identical native source is bound without touching the phase, so a failed or
		// stopped takeover stays in that phase.
		nativeSource = source;
		return snapshot(false, false);
	}

	public Update requestProxy() {
		if (nativeSource == null || !nativeSource.valid()) {
			return fail("missing_native_source");
		}
		// Allowed from any phase, including failed or stopped, as long as a valid native source is
		// bound; the proxy slot is cleared without asking the caller to stop anything.
		proxySource = null;
		phase = Phase.PROXY_STARTING;
		gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
		lastReason = "proxy_requested";
		return snapshot(false, false);
	}

	public Update confirmProxy(SourceIdentity source, Readiness readiness) {
		// Only PROXY_STARTING accepts a proxy, and all seven Readiness checks must hold; any
		// rejection goes through fail, which also ends PROXY_STARTING.
		if (phase != Phase.PROXY_STARTING || source == null || !source.valid()
			|| readiness == null || !readiness.complete()) {
			return fail("proxy_readiness_rejected");
		}
		proxySource = source;
		phase = Phase.CROSSFADING;
		// Gains stay native-only until the first update; the startCrossfade flag on this snapshot
		// is the only signal for the caller to begin the fade.
		gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
		lastReason = "proxy_ready";
		return snapshot(true, false);
	}

	/** Advances the handoff for the given delay, failing or stopping when a source generation is lost. */
	public Update update(double delaySeconds, boolean nativeGenerationCurrent, boolean proxyGenerationCurrent) {
		if (phase == Phase.PROXY_STARTING) {
			if (!nativeGenerationCurrent) {
				return fail("native_lost_before_proxy_ready");
			}
			return snapshot(false, false);
		}
		if (phase == Phase.CROSSFADING || phase == Phase.PROXY_AUTHORITY) {
			if (!proxyGenerationCurrent) {
				return fail("proxy_generation_lost");
			}
			if (!nativeGenerationCurrent) {
				// Native ended: the proxy takes full gain authority at once.
				phase = Phase.PROXY_AUTHORITY;
				gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
				lastReason = "native_ended_proxy_continues";
				return snapshot(false, false);
			}
			// The phase follows delaySeconds on each call: 0.0525 s gives proxy power 0.5 and
			// CROSSFADING, 0.07 s or more gives 1.0 and PROXY_AUTHORITY, and a later smaller delay
			// moves it back to CROSSFADING.
			gains = NativeProxyPowerHandoff.gains(delaySeconds, true);
			phase = gains.proxyPower() >= 1.0 ? Phase.PROXY_AUTHORITY : Phase.CROSSFADING;
			lastReason = phase == Phase.PROXY_AUTHORITY ? "proxy_authority" : "crossfading";
			return snapshot(false, false);
		}
		if (phase == Phase.DRAINING) {
			if (!proxyGenerationCurrent) {
				return stop("drain_proxy_lost");
			}
			// Keep the proxy at full gain while draining.
			gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
			return snapshot(false, false);
		}
		// NATIVE_ONLY, FAILED_NATIVE_RESTORED, DISABLED and STOPPED pass through update unchanged.
		return snapshot(false, false);
	}

	public Update beginDrain() {
		// From CROSSFADING the drain jumps straight to full proxy gain; with no proxy, or from any
		// other phase, the takeover stops instead.
		if (proxySource == null || (phase != Phase.PROXY_AUTHORITY && phase != Phase.CROSSFADING)) {
			return stop("nothing_to_drain");
		}
		phase = Phase.DRAINING;
		gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
		lastReason = "draining";
		return snapshot(false, false);
	}

	public Update completeDrain() {
		// Stops from any phase and keeps the native binding.
		return stop("drain_complete");
	}

	public Update disable() {
		proxySource = null;
		phase = Phase.DISABLED;
		gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
		lastReason = "disabled";
		return snapshot(false, true);
	}

	public Update onSourceDestroyed(SourceIdentity source) {
		if (source == null) {
			return snapshot(false, false);
		}
		// The proxy is checked first; losing it restores native gains through fail.
		if (source.equals(proxySource)) {
			proxySource = null;
			return fail("proxy_source_destroyed");
		}
		if (!source.equals(nativeSource)) {
			return snapshot(false, false);
		}
		// The native source is gone; an active proxy keeps playing with full gain authority.
		nativeSource = null;
		if (proxySource != null && (phase == Phase.CROSSFADING || phase == Phase.PROXY_AUTHORITY
			|| phase == Phase.DRAINING)) {
			// DRAINING keeps its phase so the drain can still complete, while CROSSFADING becomes
			// PROXY_AUTHORITY, which makes retainsProxyWithoutNative true when the registry checks
			// it right after this call.
			if (phase != Phase.DRAINING) {
				phase = Phase.PROXY_AUTHORITY;
			}
			gains = NativeProxyPowerHandoff.Gains.PROXY_ONLY;
			lastReason = "native_ended_proxy_continues";
			return snapshot(false, false);
		}
		// No active proxy to continue: stop.
		return stop("native_source_destroyed");
	}

	public boolean owns(SourceIdentity source) {
		return source != null && (source.equals(nativeSource) || source.equals(proxySource));
	}

	/** Whether the proxy stays bound after its native source is gone. */
	public boolean retainsProxyWithoutNative() {
		// CROSSFADING is not listed because onSourceDestroyed promotes it to PROXY_AUTHORITY once
		// the native source is cleared.
		return nativeSource == null && proxySource != null
			&& (phase == Phase.PROXY_AUTHORITY || phase == Phase.DRAINING);
	}

	public Update reset(String reason) {
		nativeSource = null;
		proxySource = null;
		phase = Phase.NATIVE_ONLY;
		gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
		// A null or blank reason becomes "reset"; unlike fail and stop, both source bindings are
		// cleared.
		lastReason = reason == null || reason.isBlank() ? "reset" : reason;
		return snapshot(false, true);
	}

	public Update fail(String reason) {
		// nativeSource stays bound, so a later requestProxy can retry.
		proxySource = null;
		phase = Phase.FAILED_NATIVE_RESTORED;
		gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
		lastReason = reason == null || reason.isBlank() ? "failed" : reason;
		return snapshot(false, true);
	}

	public Phase phase() {
		return phase;
	}

	public NativeProxyPowerHandoff.Gains gains() {
		return gains;
	}

	@Nullable
	public SourceIdentity nativeSource() {
		return nativeSource;
	}

	@Nullable
	public SourceIdentity proxySource() {
		return proxySource;
	}

	private Update stop(String reason) {
		proxySource = null;
		phase = Phase.STOPPED;
		gains = NativeProxyPowerHandoff.Gains.NATIVE_ONLY;
		// Unlike reset and fail, the reason is stored as given, with no default.
		lastReason = reason;
		return snapshot(false, true);
	}

	private Update snapshot(boolean startCrossfade, boolean stopProxy) {
		// Built from the current fields, so the Update always reflects the state after the change
		// just made.
		return new Update(phase, gains, startCrossfade, stopProxy, lastReason, nativeSource, proxySource);
	}

	public record SourceIdentity(int sourceId, long generation) {
		public boolean valid() {
			// A zero or negative id or generation makes observeNative and confirmProxy reject the
			// source.
			return sourceId > 0 && generation > 0L;
		}
	}

	public record Readiness(
		boolean channelPresent,
		boolean generationCurrent,
		boolean resourceMatches,
		boolean loopingMatches,
		boolean positionSeeded,
		boolean pitchSeeded,
		boolean gainSeeded
	) {
		public boolean complete() {
			return channelPresent && generationCurrent && resourceMatches && loopingMatches
				&& positionSeeded && pitchSeeded && gainSeeded;
		}
	}

	public record Update(
		Phase phase,
		NativeProxyPowerHandoff.Gains gains,
		boolean startCrossfade,
		boolean stopProxy,
		String reason,
		@Nullable SourceIdentity nativeSource,
		@Nullable SourceIdentity proxySource
	) {
	}

	/**
	 * CROSSFADING is entered from PROXY_STARTING only through confirmProxy, and PROXY_AUTHORITY is
	 * set only by update and onSourceDestroyed.
	 */
	public enum Phase {
		NATIVE_ONLY,
		PROXY_STARTING,
		CROSSFADING,
		PROXY_AUTHORITY,
		DRAINING,
		FAILED_NATIVE_RESTORED,
		DISABLED,
		STOPPED
	}
}
