/*
 * Keeps the sound instances currently tied to managed emitters, keyed by object identity, so that
 * per-tick code can get a consistent list of live registrations. register accepts an instance only
 * while AudioSourceLifecycle still treats its source id and generation as current. snapshotForTick
 * may first run the reconciler, which can register or unregister through this same object, then
 * prunes stale generations and returns a copy. retainActive and unregister remove entries the
 * caller knows are gone, and clear resets both the map and the reconciliation clock.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.AudioSourceLifecycle;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Tracks sound instances by identity together with the source id and generation they were
 * registered with. Reconciliation is throttled to once per interval; entries whose generation
 * is no longer current are dropped on every snapshot.
 */
final class ManagedEmitterInstanceRegistry {
    static final long RECONCILIATION_INTERVAL_TICKS = 100L;

    /**
     * Identity keys make two distinct sound instances separate entries even if they compare equal.
     */
    private final IdentityHashMap<SoundInstance, Registration> registrations = new IdentityHashMap<>();
    /**
     * Long.MIN_VALUE means "never reconciled" and forces reconciliation on the first snapshot.
     */
    private long lastReconciliationTick = Long.MIN_VALUE;

    boolean register(SoundInstance sound, int sourceId, long generation) {
        if (sound == null
                || sourceId <= 0
                || generation <= 0L
                || !AudioSourceLifecycle.isCurrentGeneration(sourceId, generation)) {
            return false;
        }
        // A newer existing generation wins. Example: an existing entry at generation 5 rejects
        // generation 4; at generation 5 it succeeds only for the same source id; at generation 6
        // it replaces the entry.
        Registration existing = registrations.get(sound);
        if (existing != null) {
            if (existing.generation() > generation) {
                return false;
            }
            if (existing.generation() == generation) {
                return existing.sourceId() == sourceId;
            }
        }
        registrations.put(sound, new Registration(sound, sourceId, generation));
        return true;
    }

    void unregister(int sourceId, long generation) {
        if (sourceId <= 0 || generation <= 0L) {
            return;
        }
        // Removes every instance registered under this exact source and generation, which may be
        // more than one sound.
        registrations.values().removeIf(registration ->
                registration.sourceId() == sourceId && registration.generation() == generation);
    }

    List<Registration> snapshotForTick(long gameTick, Reconciler reconciler) {
        if (reconciliationDue(gameTick)) {
            // The tick is recorded before reconciling, so a reconciler that throws is not retried
            // until the next interval.
            lastReconciliationTick = gameTick;
            try {
                reconciler.reconcile(this);
            } catch (RuntimeException ignored) {
                // Reconciliation failures are ignored; stale entries are still pruned below.
            }
        }
        registrations.values().removeIf(registration ->
                !AudioSourceLifecycle.isCurrentGeneration(registration.sourceId(), registration.generation()));
        // Returns an immutable copy, so callers can iterate over it while the registry changes.
        return List.copyOf(registrations.values());
    }

    void retainActive(IdentityHashMap<SoundInstance, Boolean> activeSounds) {
        registrations.keySet().removeIf(sound -> !activeSounds.containsKey(sound));
    }

    void clear() {
        registrations.clear();
        lastReconciliationTick = Long.MIN_VALUE;
    }

    int size() {
        return registrations.size();
    }

    boolean isEmpty() {
        return registrations.isEmpty();
    }

    private boolean reconciliationDue(long gameTick) {
        // A tick earlier than the last one forces reconciliation. Example: with the last run at
        // 200, tick 299 is not due and tick 300 is.
        return lastReconciliationTick == Long.MIN_VALUE
                || gameTick < lastReconciliationTick
                || gameTick - lastReconciliationTick >= RECONCILIATION_INTERVAL_TICKS;
    }

    @FunctionalInterface
    interface Reconciler {
        void reconcile(ManagedEmitterInstanceRegistry registry);
    }

    record Registration(SoundInstance sound, int sourceId, long generation) {
    }
}
