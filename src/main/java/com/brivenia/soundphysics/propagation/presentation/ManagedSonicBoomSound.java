/*
 * Plays one layer of a sonic boom as a non-looping sound fixed at the arrival's tangent position,
 * stopping itself after the layer's tick limit. The constructor clamps the authored gain and
 * pitch. It then builds stationary Doppler motion and long-range emitter metadata that tag the
 * sound with event-lag and external-shock propagation and a profile sized from the arrival's
 * effective length and radius. Both objects are handed out through the ManagedLongRangeSound
 * accessors, and authoredGain and authoredPitch keep the clamped construction values.
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.ManagedLongRangeSound;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;
import com.brivenia.soundphysics.propagation.SonicBoomEnergyBudget;
import com.brivenia.soundphysics.propagation.SonicBoomProfile;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** One short, one-shot layer of a resolved sonic boom. */
public final class ManagedSonicBoomSound extends AbstractTickableSoundInstance
	implements ManagedLongRangeSound {

	private static final String MOD_ID = "sound_physics_remastered";
	private static final double PROCESSING_DISTANCE = 2048.0D;

	private final SonicBoomArrival arrival;
	private final Layer layer;
	private final ManagedLongRangeEmitterMetadata metadata;
	private final ManagedDopplerMotion motion;
	private final float authoredGain;
	private final float authoredPitch;
	private int age;

	public ManagedSonicBoomSound(
		SonicBoomArrival arrival,
		Layer layer,
		float layerGain,
		float layerPitch
	) {
		// The layer null check sits inside the super call because the super arguments are
		// evaluated before any other constructor statement.
		super(SoundEvent.createVariableRangeEvent(Objects.requireNonNull(layer, "layer").soundId()), SoundSource.NEUTRAL,
			SoundInstance.createUnseededRandom());
		this.arrival = Objects.requireNonNull(arrival, "arrival");
		this.layer = layer;
		this.attenuation = SoundInstance.Attenuation.LINEAR;
		this.looping = false;
		this.delay = 0;
		// Non-finite input falls back to the minimum, so a NaN gain gives 0 and a NaN pitch gives
		// 0.5; a pitch of 2.0 becomes 1.5.
		this.authoredGain = clamp(layerGain, 0.0F, SonicBoomEnergyBudget.MAXIMUM_LAYER_GAIN);
		this.authoredPitch = clamp(layerPitch, 0.5F, 1.5F);
		this.volume = this.authoredGain;
		this.pitch = this.authoredPitch;
		this.x = arrival.tangentPosition().x;
		this.y = arrival.tangentPosition().y;
		this.z = arrival.tangentPosition().z;
		// Zero velocity, because the boom source does not move; the epoch is taken from the
		// arrival key.
		this.motion = new ManagedDopplerMotion(Vec3.ZERO, arrival.key().motionEpoch(), false);
		AcousticPropagationDescriptor descriptor = new AcousticPropagationDescriptor(
			arrival.key().owner(),
			PropagationCapabilities.of(
				PropagationCapability.EVENT_LAG,
				PropagationCapability.EXTERNAL_SHOCK),
			new SonicBoomProfile(arrival.effectiveLength(), arrival.effectiveRadius()));
		// The key and profile name both carry the lower-cased layer name, so the three layers of
		// one arrival get distinct keys ending in ":front_crack", ":rear_shock" or
		// ":pressure_body". The emitter volume is the clamped gain captured here.
		this.metadata = new ManagedLongRangeEmitterMetadata(
			LongRangeEmitterKey.of("sonic_boom", arrival.key() + ":" + layer.name().toLowerCase(Locale.ROOT)),
			LongRangeEmitterFamily.GENERAL,
			new LongRangeEmitterGeometry.Point(arrival.tangentPosition()),
			LongRangeEmitterProfile.point(
				"sonic_boom_" + layer.name().toLowerCase(Locale.ROOT), PROCESSING_DISTANCE, 768.0D),
			null,
			null,
			this.volume,
			descriptor);
	}

	public void tick() {
		// age is incremented before the comparison, so FRONT_CRACK stops on its 12th tick and
		// PRESSURE_BODY on its 24th.
		if (++age >= layer.maximumAgeTicks()) {
			stop();
		}
	}

	public void finish() {
		// Ends the layer before its tick limit is reached.
		stop();
	}

	@Override
	public ManagedDopplerMotion spra$managedDopplerMotion() {
		return motion;
	}

	@Override
	public ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata() {
		return metadata;
	}

	public SonicBoomArrival arrival() {
		return arrival;
	}

	public Layer layer() {
		return layer;
	}

	public float authoredGain() {
		return authoredGain;
	}

	public float authoredPitch() {
		return authoredPitch;
	}

	public enum Layer {
		/**
		 * Each constant pairs a sound path in the mod namespace with its lifetime in ticks.
		 */
		FRONT_CRACK("sonic_boom_front_crack", 12),
		REAR_SHOCK("sonic_boom_rear_shock", 14),
		PRESSURE_BODY("sonic_boom_pressure_body", 24);

		private final ResourceLocation soundId;
		private final int maximumAgeTicks;

		Layer(String path, int maximumAgeTicks) {
			this.soundId = ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
			this.maximumAgeTicks = maximumAgeTicks;
		}

		public ResourceLocation soundId() {
			return soundId;
		}

		public int maximumAgeTicks() {
			return maximumAgeTicks;
		}
	}

	private static float clamp(float value, float minimum, float maximum) {
		// NaN and infinities return the minimum directly, since Math.max and Math.min would pass a
		// NaN through unchanged.
		if (!Float.isFinite(value)) {
			return minimum;
		}
		return Math.max(minimum, Math.min(maximum, value));
	}
}
