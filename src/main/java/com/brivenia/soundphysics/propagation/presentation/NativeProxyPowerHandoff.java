/*
 * Maps the delay since the proxy became ready to native and proxy gains whose squares sum to one.
 * Up to 35 ms the native source has full gain, and from 70 ms the proxy does. In between, proxy
 * power follows a smoothstep curve and each gain is the square root of its power share.
 */
package com.brivenia.soundphysics.propagation.presentation;

/** Equal-power crossfade gains from a native source to its proxy. */
public final class NativeProxyPowerHandoff {
	public static final double NATIVE_AUTHORITY_SECONDS = 0.035D;
	public static final double PROXY_AUTHORITY_SECONDS = 0.070D;

	private NativeProxyPowerHandoff() {
	}

	public static Gains gains(double delaySeconds, boolean proxyReady) {
		if (!proxyReady || !Double.isFinite(delaySeconds)) {
			return Gains.NATIVE_ONLY;
		}
		double proxyPower;
		if (delaySeconds <= NATIVE_AUTHORITY_SECONDS) {
			proxyPower = 0.0D;
		} else if (delaySeconds >= PROXY_AUTHORITY_SECONDS) {
			proxyPower = 1.0D;
		} else {
			// At 0.0525 s progress is 0.5, so power is 0.5·0.5·2 = 0.5 and both gains come out
			// near 0.707.
			double progress = (delaySeconds - NATIVE_AUTHORITY_SECONDS)
				/ (PROXY_AUTHORITY_SECONDS - NATIVE_AUTHORITY_SECONDS);
			proxyPower = progress * progress * (3.0D - 2.0D * progress);
		}
		return Gains.fromProxyPower(proxyPower);
	}

	public record Gains(double nativeGain, double proxyGain, double proxyPower) {
		public static final Gains NATIVE_ONLY = new Gains(1.0D, 0.0D, 0.0D);
		public static final Gains PROXY_ONLY = new Gains(0.0D, 1.0D, 1.0D);

		public Gains {
			if (!finiteUnit(nativeGain) || !finiteUnit(proxyGain) || !finiteUnit(proxyPower)) {
				throw new IllegalArgumentException("Handoff gains and power must be finite unit values");
			}
			// The combined power of both gains must not exceed unity.
			if (nativeGain * nativeGain + proxyGain * proxyGain > 1.000000000001D) {
				throw new IllegalArgumentException("Native/proxy handoff must not create power");
			}
		}

		public double combinedPower() {
			return nativeGain * nativeGain + proxyGain * proxyGain;
		}

		private static Gains fromProxyPower(double proxyPower) {
			// The clamp keeps rounding from pushing the power outside 0 to 1, which would make the
			// square roots invalid.
			double bounded = Math.max(0.0D, Math.min(1.0D, proxyPower));
			return new Gains(Math.sqrt(1.0D - bounded), Math.sqrt(bounded), bounded);
		}

		private static boolean finiteUnit(double value) {
			return Double.isFinite(value) && value >= 0.0D && value <= 1.0D;
		}
	}
}
