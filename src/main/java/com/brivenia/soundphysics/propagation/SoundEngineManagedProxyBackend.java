package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays managed proxy instances through Minecraft and observes engine-assigned channel generations. */
public final class SoundEngineManagedProxyBackend implements ManagedProxyBackend {
    /**
     * Membership here gates poll and forget; a sound absent from this set always polls as pending.
     */
    private final Set<ManagedPropagatedLoopSound> managedProxies = ConcurrentHashMap.newKeySet();
    /**
     * Only sounds registered through play or watch hold a key, so observeSource never adds
     * bindings for sounds nobody asked about.
     */
    private final Map<SoundInstance, ChannelBinding> observedSources = new ConcurrentHashMap<>();
    private final SoundControl soundControl;

    public SoundEngineManagedProxyBackend() {
        this(new SoundControl() {
            @Override
            public void play(ManagedPropagatedLoopSound sound) {
                Minecraft.getInstance().getSoundManager().play(sound);
            }

            @Override
            public void stop(ManagedPropagatedLoopSound sound) {
                Minecraft.getInstance().getSoundManager().stop(sound);
            }
        });
    }

    SoundEngineManagedProxyBackend(SoundControl soundControl) {
        this.soundControl = soundControl;
    }

    @Override
    public void play(ManagedPropagatedLoopSound sound) {
        // A repeat play of the same instance is ignored, so the engine is never asked to start it
        // twice.
        if (sound == null || !this.managedProxies.add(sound)) return;
        // The pending entry must exist before the engine call, since observeSource only fills keys
        // already present.
        this.observedSources.put(sound, ChannelBinding.PENDING);
        this.soundControl.play(sound);
    }

    @Override
    public Binding poll(ManagedPropagatedLoopSound sound) {
        // A sound that was never played, or was already stopped, reports pending rather than a
        // stale channel.
        if (sound == null || !this.managedProxies.contains(sound)) return Binding.pending();
        final ManagedProxyTakeover.SourceIdentity source = this.pollSource(sound);
        if (source == null) return Binding.pending();
        // Generation is checked again here because the channel may have been recycled after
        // pollSource returned.
        final boolean generationCurrent =
                AudioSourceLifecycle.isCurrentGeneration(source.sourceId(), source.generation());
        final boolean finitePosition =
                Double.isFinite(sound.getX()) && Double.isFinite(sound.getY()) && Double.isFinite(sound.getZ());
        // Pitch must be strictly positive while gains may be zero, matching the checks in
        // ManagedPropagatedLoopSound.update.
        final boolean finitePitch = Float.isFinite(sound.authoredPitch()) && sound.authoredPitch() > 0.0F;
        final boolean finiteGain = Float.isFinite(sound.authoredVolume()) && sound.authoredVolume() >= 0.0F
                && Float.isFinite(sound.proxyGain()) && sound.proxyGain() >= 0.0F;
        final Sound selected = sound.getSound();
        // Detects the engine resolving the event to a different resource than the one the proxy
        // expects to occupy.
        final boolean resourceMatches =
                selected != null && sound.expectedInstalledResource().equals(selected.getLocation());
        return new Binding(source, new ManagedProxyTakeover.Readiness(
                true,
                generationCurrent,
                resourceMatches,
                sound.isLooping(),
                finitePosition,
                finitePitch,
                finiteGain));
    }

    /**
     * Returns null while pending or stale; a stale binding is reset to pending so a later
     * observation can rebind.
     */
    public @Nullable ManagedProxyTakeover.SourceIdentity pollSource(SoundInstance sound) {
        if (sound == null) return null;
        final ChannelBinding binding = this.observedSources.get(sound);
        if (binding == null || binding.source == null) return null;
        if (!AudioSourceLifecycle.isCurrentGeneration(binding.source.sourceId(), binding.source.generation())) {
            // A conditional replace, so an observation that arrived meanwhile is not overwritten
            // by pending.
            this.observedSources.replace(sound, binding, ChannelBinding.PENDING);
            return null;
        }
        return binding.source;
    }

    /**
     * Holds a pending entry for a native sound this backend did not start, so observeSource binds
     * its channel and pollSource answers for it until forget.
     */
    public void watch(SoundInstance sound) {
        if (sound != null) this.observedSources.putIfAbsent(sound, ChannelBinding.PENDING);
    }

    /** Observes channel identity/generation only; ownership and fade decisions remain in the controller. */
    public void observeSource(SoundInstance sound, int sourceId, long generation) {
        // Zero or negative ids and generations are never treated as real channels, and out-of-date
        // generations are dropped.
        if (sound == null
                || sourceId <= 0
                || generation <= 0L
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            return;
        }
        final ManagedProxyTakeover.SourceIdentity source =
                new ManagedProxyTakeover.SourceIdentity(sourceId, generation);
        // An older generation never replaces a newer one, so a late callback cannot roll the
        // binding back.
        this.observedSources.computeIfPresent(sound, (ignored, previous) ->
                previous.source != null && previous.source.generation() > generation
                        ? previous
                        : new ChannelBinding(source));
    }

    public void onSourceDestroyed(int sourceId, long generation) {
        if (sourceId <= 0 || generation <= 0L) return;
        // Touches the entry only when both id and generation match, so a reused id with a newer
        // generation survives. A managed proxy's entry goes back to pending, so the channel the
        // engine assigns it next can bind; any other entry is removed.
        for (final SoundInstance sound : this.observedSources.keySet()) {
            this.observedSources.computeIfPresent(sound, (key, binding) ->
                    binding.source == null
                            || binding.source.sourceId() != sourceId
                            || binding.source.generation() != generation
                            ? binding
                            : this.managedProxies.contains(key) ? ChannelBinding.PENDING : null);
        }
    }

    @Override
    public void stop(ManagedPropagatedLoopSound sound) {
        if (sound == null) return;
        // Deregistered before the engine stop so concurrent polls already see the sound as
        // pending.
        this.managedProxies.remove(sound);
        this.observedSources.remove(sound);
        // Finished before the engine stop so canPlaySound is false even if the engine call is slow
        // or fails.
        sound.finish();
        this.soundControl.stop(sound);
    }

    /** Stops every managed proxy through the sound engine and drops all observed channels. */
    public void clear() {
        // Iterates over a copy because stop removes from the set being walked.
        for (final ManagedPropagatedLoopSound sound : Set.copyOf(this.managedProxies)) {
            this.stop(sound);
        }
        // Cleared again in case entries were added while the loop ran.
        this.managedProxies.clear();
        this.observedSources.clear();
    }

    /** Marks all proxy instances stopped without asking the sound engine to stop them. */
    public void invalidate() {
        // Finishing locally keeps these instances from playing if the engine later reconsiders
        // them.
        for (final ManagedPropagatedLoopSound sound : Set.copyOf(this.managedProxies)) {
            sound.finish();
        }
        this.managedProxies.clear();
        this.observedSources.clear();
    }

    public void forget(SoundInstance sound) {
        // Bindings of managed proxies are kept; only sounds outside the set have their entry
        // dropped.
        if (sound != null && !this.managedProxies.contains(sound)) this.observedSources.remove(sound);
    }

    private record ChannelBinding(@Nullable ManagedProxyTakeover.SourceIdentity source) {
        /**
         * A null source marks a binding requested but not yet observed on a channel.
         */
        private static final ChannelBinding PENDING = new ChannelBinding(null);
    }

    interface SoundControl {
        void play(ManagedPropagatedLoopSound sound);

        void stop(ManagedPropagatedLoopSound sound);
    }
}
