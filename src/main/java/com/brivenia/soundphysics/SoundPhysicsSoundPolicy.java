package com.brivenia.soundphysics;

import java.util.Objects;

import javax.annotation.Nullable;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Classifies sounds for the acoustic pipeline and carries the identity of one sound as a
 * {@link SoundContext}.
 */
public final class SoundPhysicsSoundPolicy {
    public static final ResourceLocation AERONAUTICS_PROPELLER_SMALL =
            ResourceLocation.fromNamespaceAndPath("aeronautics", "block.propeller_bearing.small_loop");
    public static final ResourceLocation AERONAUTICS_PROPELLER_LARGE =
            ResourceLocation.fromNamespaceAndPath("aeronautics", "block.propeller_bearing.large_loop");
    private static final String AERONAUTICS_NAMESPACE = "aeronautics";
    /**
     * Matched against class names as strings, so the thruster class never has to be loaded. The
     * nested class is written with '$', its binary name.
     */
    private static final String CREATE_PROPULSION_THRUSTER_SOUND =
            "dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController$MovingThrusterSound";

    private SoundPhysicsSoundPolicy() {
    }

    /**
     * Whether sound physics evaluates the sound. It needs a position, an enabled config, and a
     * category the config applies it to; a sound without attenuation is evaluated only when it is
     * a Create Propulsion thruster loop; the deny list always wins, and a non-empty allow list
     * admits only what it names. A list names sounds by id, or a whole namespace as
     * {@code namespace:*}, separated by commas.
     */
    public static boolean admits(SoundContext context, SoundPhysicsConfig config) {
        // && binds tighter than ||, so no attenuation rejects only a sound that is not a thruster
        // loop. The null soundId check comes before listed, which needs a non-null id.
        if (context == null || config == null || !DiagnosticRuntimeOverrides.soundPhysicsEnabled(config)
                || context.relative() || context.noAttenuation() && !isCreatePropulsionThrusterLoop(context)
                || context.soundId() == null) {
            return false;
        }
        // The deny list is checked first, so an id on both lists is rejected.
        if (listed(config.soundPhysicsSoundDenylist.get(), context.soundId())) {
            return false;
        }
        String allowlist = config.soundPhysicsSoundAllowlist.get();
        // A null or blank allow list admits every id.
        if (allowlist != null && !allowlist.isBlank() && !listed(allowlist, context.soundId())) {
            return false;
        }
        SoundSource category = context.category();
        if (category == SoundSource.MUSIC) {
            return config.soundPhysicsApplyToMusic.get();
        }
        if (category == SoundSource.RECORDS) {
            return config.soundPhysicsApplyToRecords.get();
        }
        if (category == SoundSource.WEATHER) {
            return config.soundPhysicsApplyToWeatherSounds.get();
        }
        if (category == SoundSource.AMBIENT) {
            return config.soundPhysicsApplyToPositionalAmbientSounds.get();
        }
        // Categories that have no flag here are always admitted.
        return true;
    }

    private static boolean listed(String list, ResourceLocation soundId) {
        if (list == null || list.isBlank()) {
            return false;
        }
        // Entries are trimmed, so "a:b, c:*" works. An empty entry between commas never matches.
        for (String entry : list.split(",")) {
            String trimmed = entry.trim();
            if (trimmed.equals(soundId.toString())
                    || trimmed.endsWith(":*") && trimmed.substring(0, trimmed.length() - 2).equals(soundId.getNamespace())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exactly one of the two propeller loop events.
     */
    public static boolean isExactAeronauticsPropellerLoop(SoundContext context) {
        return context != null && (AERONAUTICS_PROPELLER_SMALL.equals(context.soundId())
                || AERONAUTICS_PROPELLER_LARGE.equals(context.soundId()));
    }

    /**
     * The loop events, or any other Aeronautics sound whose path names a propeller.
     */
    public static boolean isAeronauticsPropeller(SoundContext context) {
        if (isExactAeronauticsPropellerLoop(context)) {
            return true;
        }
        // A null context gives false here rather than a NullPointerException.
        ResourceLocation soundId = context == null ? null : context.soundId();
        return soundId != null && AERONAUTICS_NAMESPACE.equals(soundId.getNamespace())
                && soundId.getPath().contains("propeller");
    }

    /**
     * An Aeronautics propeller, or a sound that a managed propeller emitter plays.
     */
    public static boolean isKnownPropeller(SoundContext context) {
        // && binds tighter than ||. A null context is only checked on the family branch, since
        // isAeronauticsPropeller already handles null.
        return isAeronauticsPropeller(context)
                || context != null && context.managedEmitterFamily() == LongRangeEmitterFamily.AERONAUTICS_PROPELLER;
    }

    public static boolean isCreatePropulsionThrusterLoop(SoundContext context) {
        // The underlying class is checked as well, so a thruster sound wrapped by a delegate still
        // matches.
        return context != null && (CREATE_PROPULSION_THRUSTER_SOUND.equals(context.soundInstanceClassName())
                || CREATE_PROPULSION_THRUSTER_SOUND.equals(context.underlyingSoundInstanceClassName()));
    }

    /**
     * Who applies EFX filters and sends to the sound's source.
     */
    public enum AcousticEfxOwnership {
        SOUND_PHYSICS
    }

    public record SoundContext(
            @Nullable ResourceLocation soundId,
            @Nullable SoundSource category,
            @Nullable String soundInstanceClassName,
            boolean relative,
            boolean noAttenuation,
            boolean streaming,
            boolean startEvent,
            boolean tickable,
            AcousticEfxOwnership acousticEfxOwnership,
            @Nullable LongRangeEmitterFamily managedEmitterFamily,
            boolean underlyingTickable,
            boolean underlyingLooping,
            SoundInstanceResolver.SemanticState semanticState,
            @Nullable String underlyingSoundInstanceClassName,
            @Nullable String delegatedWrapperClassName) {
        /**
         * Only these two components must be non-null. All others accept null.
         */
        public SoundContext {
            Objects.requireNonNull(acousticEfxOwnership, "acousticEfxOwnership");
            Objects.requireNonNull(semanticState, "semanticState");
        }

        /**
         * A context without resolution detail: the sound is its own underlying sound, owned by
         * sound physics and outside any managed emitter family.
         */
        public SoundContext(@Nullable ResourceLocation soundId,
                            @Nullable SoundSource category,
                            @Nullable String soundInstanceClassName,
                            boolean relative,
                            boolean noAttenuation,
                            boolean streaming,
                            boolean startEvent,
                            boolean tickable) {
            // Without resolution detail, the underlying flags mirror tickable and looping is
            // false. The state counts as RESOLVED, the underlying class is the class name itself,
            // and there is no wrapper.
            this(soundId, category, soundInstanceClassName, relative, noAttenuation, streaming, startEvent,
                    tickable, AcousticEfxOwnership.SOUND_PHYSICS, null, tickable, false,
                    SoundInstanceResolver.SemanticState.RESOLVED, soundInstanceClassName, null);
        }

        public static SoundContext of(@Nullable ResourceLocation soundId, @Nullable SoundSource category) {
            // All flags are false and there is no class name, so such a context is never a
            // thruster loop.
            return new SoundContext(soundId, category, null, false, false, false, false, false);
        }

        /**
         * The class name is the policy class, so a delegate wrapper keeps its own name while the
         * unwrapped class is kept as the underlying class.
         */
        public static SoundContext fromResolved(SoundInstanceResolver.ResolvedSound resolved,
                                                SoundInstance original,
                                                SoundSource category,
                                                boolean streaming,
                                                boolean startEvent) {
            Objects.requireNonNull(resolved, "resolved");
            // The managed emitter family always starts out null here. It is set afterwards with
            // withManagedEmitterFamily.
            return new SoundContext(resolved.soundId(), category, resolved.policyClassName(),
                    resolved.relative(), resolved.noAttenuation(), streaming, startEvent,
                    resolved.tickable(), AcousticEfxOwnership.SOUND_PHYSICS, null,
                    resolved.underlyingTickable(), resolved.underlyingLooping(), resolved.semanticState(),
                    resolved.className(), resolved.delegatingClassName());
        }

        /**
         * Returns a new context and leaves this one unchanged. A component added to the record
         * must also be passed on here and in withManagedEmitterFamily.
         */
        public SoundContext withAcousticEfxOwnership(AcousticEfxOwnership ownership) {
            return new SoundContext(soundId, category, soundInstanceClassName, relative, noAttenuation,
                    streaming, startEvent, tickable, ownership, managedEmitterFamily, underlyingTickable,
                    underlyingLooping, semanticState, underlyingSoundInstanceClassName, delegatedWrapperClassName);
        }

        /**
         * Every other component is copied as it is. A null family removes the sound from managed
         * handling.
         */
        public SoundContext withManagedEmitterFamily(@Nullable LongRangeEmitterFamily family) {
            return new SoundContext(soundId, category, soundInstanceClassName, relative, noAttenuation,
                    streaming, startEvent, tickable, acousticEfxOwnership, family, underlyingTickable,
                    underlyingLooping, semanticState, underlyingSoundInstanceClassName, delegatedWrapperClassName);
        }
    }
}
