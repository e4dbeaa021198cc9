/*
 * Holds a fixed list of one level's Sable spaces for one publication, an index of them by acoustic
 * id, and the membership version and signature the manager computed. Scenes, providers and motion
 * lookups read the spaces through it.
 */
package com.brivenia.soundphysics.integration.sable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The Sable spaces of one level as published for one tick.
 */
final class SableAcousticSnapshot {
    private final ClientLevel level;
    private final List<SableAcousticSpace> spaces;
    /**
     * Insertion ordered by snapshot order; a later space with the same id replaces the earlier one
     * here, while the list keeps both.
     */
    private final Map<String, SableAcousticSpace> byAcousticId = new LinkedHashMap<>();
    private final long membershipVersion;
    private final long membershipSignature;

    SableAcousticSnapshot(ClientLevel level, List<SableAcousticSpace> spaces, long membershipVersion,
                          long membershipSignature) {
        this.level = level;
        // Copied, so the publisher's list can change afterwards without altering the snapshot.
        this.spaces = List.copyOf(spaces);
        this.membershipVersion = membershipVersion;
        this.membershipSignature = membershipSignature;
        for (SableAcousticSpace space : this.spaces) {
            byAcousticId.put(space.acousticId(), space);
        }
    }

    ClientLevel level() {
        return level;
    }

    boolean isFor(@Nullable ClientLevel clientLevel) {
        // Identity, not equality: a replaced level with the same dimension does not match, and
        // null never does.
        return clientLevel != null && clientLevel == level;
    }

    boolean hasSableSpaces() {
        return !spaces.isEmpty();
    }

    List<SableAcousticSpace> spaces() {
        return spaces;
    }

    Map<String, SableAcousticSpace> byAcousticId() {
        return byAcousticId;
    }

    /**
     * The spaces whose plot, carried to the world, contains the point.
     */
    List<SableAcousticSpace> candidatesForPoint(Vec3 point) {
        // A fresh list in snapshot order; a point inside several plot boxes gets all of them, and
        // an empty list when none holds it.
        List<SableAcousticSpace> candidates = new ArrayList<>();
        for (SableAcousticSpace space : spaces) {
            if (space.containsWorldPosition(point)) {
                candidates.add(space);
            }
        }
        return candidates;
    }

    long membershipVersion() {
        return membershipVersion;
    }

    long membershipSignature() {
        return membershipSignature;
    }
}
