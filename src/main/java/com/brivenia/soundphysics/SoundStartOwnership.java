/*
 * Hands the identity captured when a sound starts over to the channel that plays it. capture
 * builds a StartIdentity from a ResolvedSound. A Slot holds at most one pending identity until
 * consumeOrFallback takes it; when nothing was bound, it builds an identity from a caller-supplied
 * context instead. Static counters shared by every slot record each outcome, and each kind of
 * warning is logged once until resetDiagnostics clears both counters and flags.
 */
package com.brivenia.soundphysics;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Carries the identity captured at a sound start to the channel that plays it, falling back to a
 * global sound context when no identity was bound.
 */
public final class SoundStartOwnership {
    /**
     * Process-wide counters, bumped from any thread and reset only by resetDiagnostics.
     */
    private static final AtomicLong channelBoundStarts = new AtomicLong();
    private static final AtomicLong globalFallbackStarts = new AtomicLong();
    private static final AtomicLong unavailableBindings = new AtomicLong();
    /**
     * Latch flags so each warning is logged at most once per reset; compareAndSet lets exactly one
     * thread win.
     */
    private static final AtomicBoolean fallbackWarningLogged = new AtomicBoolean();
    private static final AtomicBoolean unavailableBindingWarningLogged = new AtomicBoolean();

    private SoundStartOwnership() {
    }

    /**
     * resolved and original must be non-null. The identity's original ID and class name come from
     * resolved's accessors, which read resolved.original(), while the original argument is what
     * gets stored as originalSoundInstance.
     */
    public static StartIdentity capture(SoundInstanceResolver.ResolvedSound resolved,
                                        SoundInstance original,
                                        SoundSource category,
                                        boolean streaming) {
        Objects.requireNonNull(resolved, "resolved");
        Objects.requireNonNull(original, "original");
        var context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                resolved, original, category, streaming, true);
        return new StartIdentity(context, original, resolved.originalSoundId(), resolved.originalClassName(),
                resolved.soundId(), resolved.className(), resolved.delegatingClassName(),
                resolved.unwrapped(), resolved.unwrapPath());
    }

    /**
     * Counts every call, but only the first call after a reset logs; a null identity is logged as
     * "unknown".
     */
    public static void recordUnavailableBinding(@Nullable StartIdentity identity) {
        unavailableBindings.incrementAndGet();
        if (unavailableBindingWarningLogged.compareAndSet(false, true)) {
            Loggers.warn("Unable to bind sound start {} to its channel; compatibility fallback will be used "
                            + "(further occurrences are counted in diagnostics)",
                    identity == null ? "unknown" : identity.context().soundId());
        }
    }

    /**
     * Each counter is read on its own, so concurrent updates can land between reads. Example
     * output: "soundStartOwnership(channelBound=3, globalFallback=1, unavailableBindings=0)".
     */
    public static String diagnosticsSummaryText() {
        return "soundStartOwnership(channelBound=" + channelBoundStarts.get()
                + ", globalFallback=" + globalFallbackStarts.get()
                + ", unavailableBindings=" + unavailableBindings.get() + ")";
    }

    static long channelBoundStartsForTests() {
        return channelBoundStarts.get();
    }

    static long globalFallbackStartsForTests() {
        return globalFallbackStarts.get();
    }

    static long unavailableBindingsForTests() {
        return unavailableBindings.get();
    }

    static void resetForTests() {
        resetDiagnostics();
    }

    /**
     * Clearing the flags lets both one-time warnings appear again after a reset.
     */
    public static void resetDiagnostics() {
        channelBoundStarts.set(0);
        globalFallbackStarts.set(0);
        unavailableBindings.set(0);
        fallbackWarningLogged.set(false);
        unavailableBindingWarningLogged.set(false);
    }

    /**
     * Bind and clear hooks that a channel type implements under these prefixed names, so a start
     * identity can be attached to it.
     */
    public interface Carrier {
        void spra$bindSoundStart(StartIdentity identity);

        void spra$clearSoundStart();
    }

    public enum ResolutionPath {
        CHANNEL_BOUND,
        GLOBAL_FALLBACK
    }

    public record Resolution(StartIdentity identity, ResolutionPath path) {
        public Resolution {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(path, "path");
        }
    }

    /**
     * Holds one pending start identity, which the next play consumes without matching sound IDs or classes.
     */
    public static final class Slot {
        /**
         * Holds null when nothing is pending; bind overwrites any identity not yet consumed.
         */
        private final AtomicReference<StartIdentity> pending = new AtomicReference<>();

        public void bind(StartIdentity identity) {
            pending.set(Objects.requireNonNull(identity, "identity"));
        }

        /**
         * getAndSet(null) hands a bound identity to exactly one caller, so a second play without a
         * new bind takes the fallback path. The supplier is only called on that path, and a null
         * supplier or a null context becomes SoundContext.of(null, null).
         */
        public Resolution consumeOrFallback(Supplier<SoundPhysicsSoundPolicy.SoundContext> fallback) {
            StartIdentity identity = pending.getAndSet(null);
            if (identity != null) {
                channelBoundStarts.incrementAndGet();
                return new Resolution(identity, ResolutionPath.CHANNEL_BOUND);
            }

            globalFallbackStarts.incrementAndGet();
            if (fallbackWarningLogged.compareAndSet(false, true)) {
                Loggers.warn("Channel.play has no bound sound identity; using the compatibility "
                        + "global sound context fallback");
            }
            var fallbackContext = fallback == null ? null : fallback.get();
            if (fallbackContext == null) {
                fallbackContext = SoundPhysicsSoundPolicy.SoundContext.of(null, null);
            }
            return new Resolution(StartIdentity.compatibilityFallback(fallbackContext),
                    ResolutionPath.GLOBAL_FALLBACK);
        }

        public void clear() {
            pending.set(null);
        }

        boolean hasPendingIdentityForTests() {
            return pending.get() != null;
        }
    }

    /**
     * Every field except context and unwrapPath may be null; those two are enforced by the compact
     * constructor.
     */
    public record StartIdentity(SoundPhysicsSoundPolicy.SoundContext context,
                                @Nullable SoundInstance originalSoundInstance,
                                @Nullable ResourceLocation originalSoundId,
                                @Nullable String originalClassName,
                                @Nullable ResourceLocation effectiveSoundId,
                                @Nullable String effectiveClassName,
                                @Nullable String delegatingClassName,
                                boolean unwrapped,
                                String unwrapPath) {
        public StartIdentity {
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(unwrapPath, "unwrapPath");
        }

        /**
         * With no original instance, both the original and effective ID and class come from the
         * context. The delegating class is set only when the context's class name passes
         * isMovingSoundInstanceDelegate, and unwrapped is always false.
         */
        private static StartIdentity compatibilityFallback(
                SoundPhysicsSoundPolicy.SoundContext context) {
            return new StartIdentity(context, null, context.soundId(),
                    context.soundInstanceClassName(), context.soundId(),
                    context.soundInstanceClassName(),
                    SoundInstanceResolver.isMovingSoundInstanceDelegate(context.soundInstanceClassName())
                            ? context.soundInstanceClassName() : null,
                    false, "compatibility-global-fallback");
        }
    }
}
