package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.propagation.AcousticVoiceKey;

/** Global lifecycle state for managed proxy bindings. */
public final class ManagedProxyRuntimeState {
	/**
	 * The propeller and train clients each keep up to 64 voices, so the shared registry holds both
	 * without evicting a takeover a live controller still holds.
	 */
	private static final ManagedProxyRegistry<AcousticVoiceKey> REGISTRY =
		new ManagedProxyRegistry<>(2 * ManagedProxyRegistry.DEFAULT_CAPACITY);
	/**
	 * Distinguishes the first reload, which must not count as a speed change.
	 */
	private static boolean configObserved;
	private static boolean lastEnabled;
	private static long lastSpeedBits;

	private ManagedProxyRuntimeState() {
	}

	public static ManagedProxyTakeover acquire(AcousticVoiceKey key, long tick) {
		return REGISTRY.acquire(key, tick);
	}

	public static boolean remove(AcousticVoiceKey key, String reason) {
		return REGISTRY.remove(key, reason);
	}

	/**
	 * Builds an identity from the raw id and generation; ownership is matched by equality of both
	 * values.
	 */
	public static void onSourceDestroyed(int sourceId, long generation) {
		REGISTRY.removeSource(new ManagedProxyTakeover.SourceIdentity(sourceId, generation), "source_destroyed");
	}

	public static void onAudioContextLost() {
		REGISTRY.clear("audio_context_lost");
	}

	public static void onLevelUnload() {
		REGISTRY.clear("level_unload");
	}

	public static void onFeatureDisabled() {
		REGISTRY.clear("feature_disabled");
	}

	/** Clears all bindings when the feature is disabled or the speed of sound changes. */
	public static synchronized void onConfigReload(boolean enabled, double speedOfSound) {
		// Compares bit patterns, so 343.0 and 343.0 match exactly, while NaN is compared by its
		// canonical bits rather than unequal to itself.
		long speedBits = Double.doubleToLongBits(speedOfSound);
		// The first reload only records the speed; a change is seen from the second reload on.
		boolean speedChanged = configObserved && speedBits != lastSpeedBits;
		boolean disabled = !enabled;
		if (disabled || speedChanged) {
			// Disabling takes precedence as the reason when both conditions hold.
			REGISTRY.clear(disabled ? "feature_disabled" : "speed_of_sound_changed");
		}
		configObserved = true;
		lastEnabled = enabled;
		lastSpeedBits = speedBits;
	}

	/** The enabled flag seen by the last config reload; false before any reload. */
	public static synchronized boolean featureEnabledAtLastReload() {
		return configObserved && lastEnabled;
	}

	public static int trackedVoiceCount() {
		return REGISTRY.size();
	}

	public static synchronized void clearForTests() {
		REGISTRY.clear("test_reset");
		configObserved = false;
		lastEnabled = false;
		lastSpeedBits = 0L;
	}
}
