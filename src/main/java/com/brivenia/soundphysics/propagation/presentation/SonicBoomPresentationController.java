/*
 * Accepts sonic-boom arrivals, filters them by recent event keys, by active owner and by a
 * two-owner capacity, and turns each accepted arrival into three layered sounds queued against
 * game ticks. Both offer and advance first expire owners whose 40-tick lifetime has ended, which
 * drops their unplayed layers and stops their sounds; advance then hands each due layer to the
 * backend. The active-owner map, the recent-key map and the pending-layer list are shared by every
 * method, and all ticks are compared as given, so offer and advance must be driven by the same
 * tick clock. Counters record each outcome for diagnostics().
 */
package com.brivenia.soundphysics.propagation.presentation;

import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.SonicBoomArrival;
import com.brivenia.soundphysics.propagation.SonicBoomEnergyBudget;
import com.brivenia.soundphysics.propagation.SonicBoomEventKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Applies the sonic-boom global capacity, per-owner, and 64-key deduplication policy and
 * schedules the rear shock layer after its delay.
 */
public final class SonicBoomPresentationController {
    /**
     * An owner accepted at tick 100 gets expireTick 140 and is expired by the first expire call
     * with a tick of 140 or more.
     */
    private static final int ACTIVE_OWNER_LIFETIME_TICKS = 40;

    private final SonicBoomPresentationBackend backend;
    /**
     * Keeps at most two entries, because offer rejects once the size reaches 2.
     */
    private final Map<PhysicalAcousticOwnerKey, ActiveEvent> activeOwners = new LinkedHashMap<>();
    /**
     * Insertion order lets remember evict the oldest key first; the Boolean value only marks
     * presence.
     */
    private final LinkedHashMap<SonicBoomEventKey, Boolean> recentKeys = new LinkedHashMap<>();
    /**
     * Six is two owners times three layers, the bound offer checks after queueing.
     */
    private final ArrayList<ScheduledLayer> pendingLayers = new ArrayList<>(6);
    private long acceptedEvents;
    private long duplicateRejects;
    private long ownerActiveRejects;
    private long capacityRejects;
    private long backendFailures;

    public SonicBoomPresentationController(SonicBoomPresentationBackend backend) {
        this.backend = Objects.requireNonNull(backend, "backend");
    }

    /**
     * Checks run in a fixed order: invalid input, duplicate key, owner already active, then
     * capacity. A key that is both a duplicate and from an active owner counts only as a
     * duplicate. Rejections carry a null budget.
     */
    public OfferResult offer(SonicBoomArrival arrival, long currentTick) {
        if (arrival == null || currentTick < 0L) {
            return result(OfferStatus.INVALID, null);
        }
        // Expiring first frees capacity and lets an owner whose lifetime ended at this tick be
        // accepted again.
        expire(currentTick);
        SonicBoomEventKey key = arrival.key();
        // Keys outlive their owner's lifetime, so a repeated key stays rejected until 64 newer
        // accepted keys push it out.
        if (recentKeys.containsKey(key)) {
            duplicateRejects++;
            return result(OfferStatus.DUPLICATE_REJECTED, key);
        }
        if (activeOwners.containsKey(key.owner())) {
            ownerActiveRejects++;
            return result(OfferStatus.OWNER_ALREADY_ACTIVE, key);
        }
        if (activeOwners.size() >= 2) {
            capacityRejects++;
            return result(OfferStatus.OWNER_CAPACITY_REJECTED, key);
        }

        // A budget is only allocated once every rejection check has passed.
        SonicBoomEnergyBudget budget = SonicBoomEnergyBudget.allocate(arrival);
        float variation = budget.pitchVariation();
        // Pitches share one variation v: front 1.0+v, body 0.88+0.35v, rear 0.94+0.6v; with v =
        // 0.1 they are 1.1, 0.915 and 1.0.
        ManagedSonicBoomSound front = new ManagedSonicBoomSound(arrival,
                ManagedSonicBoomSound.Layer.FRONT_CRACK, budget.frontCrackGain(), 1.0f + variation);
        ManagedSonicBoomSound body = new ManagedSonicBoomSound(arrival,
                ManagedSonicBoomSound.Layer.PRESSURE_BODY, budget.pressureBodyGain(), 0.88f + variation * 0.35f);
        ManagedSonicBoomSound rear = new ManagedSonicBoomSound(arrival,
                ManagedSonicBoomSound.Layer.REAR_SHOCK, budget.rearShockGain(), 0.94f + variation * 0.6f);
        // Seconds become ticks at 20 per second, rounded up and at least 1: 0.12 s gives 2.4, so 3
        // ticks; 0 s still gives 1, so the rear layer is never due on the acceptance tick.
        int rearTicks = Math.max(1, (int) Math.ceil(arrival.rearShockDelaySeconds() * 20.0));
        List<ManagedSonicBoomSound> sounds = List.of(front, body, rear);
        // Front and body are due at once and play on the next advance with this tick or later.
        pendingLayers.add(new ScheduledLayer(key, front, currentTick));
        pendingLayers.add(new ScheduledLayer(key, body, currentTick));
        pendingLayers.add(new ScheduledLayer(key, rear, currentTick + rearTicks));
        if (pendingLayers.size() > 6) {
            throw new IllegalStateException("Sonic-boom layer bound violated");
        }
        // The lifetime counts from acceptance, so a rear delay of 40 ticks or more is removed by
        // expire before it can play.
        activeOwners.put(key.owner(), new ActiveEvent(key, sounds, currentTick + ACTIVE_OWNER_LIFETIME_TICKS));
        remember(key);
        acceptedEvents++;
        return new OfferResult(OfferStatus.ACCEPTED, key, budget, activeOwners.size(), pendingLayers.size());
    }

    /**
     * A negative tick changes no state and only reports the current sizes with invalidTick set.
     */
    public AdvanceResult advance(long currentTick) {
        if (currentTick < 0L) {
            return new AdvanceResult(0, pendingLayers.size(), activeOwners.size(), true);
        }
        expire(currentTick);
        int played = 0;
        Iterator<ScheduledLayer> iterator = pendingLayers.iterator();
        while (iterator.hasNext()) {
            ScheduledLayer scheduled = iterator.next();
            // Layers not yet due stay queued in their order.
            if (scheduled.dueTick() > currentTick) {
                continue;
            }
            // A layer is removed whether or not the backend throws, so a failed layer is counted
            // once and never retried.
            try {
                backend.play(scheduled.sound());
                played++;
            } catch (RuntimeException exception) {
                backendFailures++;
            }
            iterator.remove();
        }
        return new AdvanceResult(played, pendingLayers.size(), activeOwners.size(), false);
    }

    /**
     * Stops sounds through the backend, catching and counting failures; counters survive both
     * clear and invalidate.
     */
    public void clear() {
        for (ActiveEvent event : List.copyOf(activeOwners.values())) {
            stop(event);
        }
        activeOwners.clear();
        pendingLayers.clear();
        recentKeys.clear();
    }

    public void invalidate() {
        for (ActiveEvent event : List.copyOf(activeOwners.values())) {
            for (ManagedSonicBoomSound sound : event.sounds()) {
                // Unlike stop, this only finishes each sound, never calls the backend, and lets
                // exceptions from finish propagate.
                sound.finish();
            }
        }
        activeOwners.clear();
        pendingLayers.clear();
        recentKeys.clear();
    }

    public int activeOwnerCount() {
        return activeOwners.size();
    }

    public int pendingLayerCount() {
        return pendingLayers.size();
    }

    public Diagnostics diagnostics() {
        return new Diagnostics(activeOwners.size(), pendingLayers.size(), acceptedEvents, duplicateRejects,
                ownerActiveRejects, capacityRejects, backendFailures);
    }

    private void expire(long currentTick) {
        Iterator<Map.Entry<PhysicalAcousticOwnerKey, ActiveEvent>> iterator = activeOwners.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveEvent event = iterator.next().getValue();
            if (event.expireTick() > currentTick) {
                continue;
            }
            // Unplayed layers of the expiring event are dropped first so they can never reach the
            // backend afterwards.
            pendingLayers.removeIf(layer -> layer.key().equals(event.key()));
            stop(event);
            iterator.remove();
        }
    }

    private void stop(ActiveEvent event) {
        for (ManagedSonicBoomSound sound : event.sounds()) {
            // If finish throws, backend.stop is skipped for that sound, the failure is counted,
            // and the loop moves on to the next sound.
            try {
                sound.finish();
                backend.stop(sound);
            } catch (RuntimeException exception) {
                backendFailures++;
            }
        }
    }

    /**
     * Evicts in insertion order until at most 64 keys remain.
     */
    private void remember(SonicBoomEventKey key) {
        recentKeys.put(key, Boolean.TRUE);
        while (recentKeys.size() > 64) {
            Iterator<SonicBoomEventKey> iterator = recentKeys.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Builds a rejection result with the current sizes and no budget.
     */
    private OfferResult result(OfferStatus status, SonicBoomEventKey key) {
        return new OfferResult(status, key, null, activeOwners.size(), pendingLayers.size());
    }

    public enum OfferStatus {
        ACCEPTED,
        INVALID,
        DUPLICATE_REJECTED,
        OWNER_ALREADY_ACTIVE,
        OWNER_CAPACITY_REJECTED
    }

    public record OfferResult(OfferStatus status, SonicBoomEventKey key, SonicBoomEnergyBudget budget,
                              int activeOwners, int pendingLayers) {
        public boolean accepted() { return status == OfferStatus.ACCEPTED; }
    }

    public record AdvanceResult(int playedLayers, int pendingLayers, int activeOwners, boolean invalidTick) {}

    public record Diagnostics(int activeOwners, int pendingLayers, long acceptedEvents, long duplicateRejects,
                              long ownerActiveRejects, long capacityRejects, long backendFailures) {}

    private record ScheduledLayer(SonicBoomEventKey key, ManagedSonicBoomSound sound, long dueTick) {}

    private record ActiveEvent(SonicBoomEventKey key, List<ManagedSonicBoomSound> sounds, long expireTick) {}
}
