package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.propeller.PropellerAcousticIdentity;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservation;

import dev.ryanhcode.sable.api.LevelPlot;
import dev.ryanhcode.sable.api.SubLevel;
import dev.ryanhcode.sable.api.SubLevelContainer;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Craft motion as Sable's physics knows it: where a sub-level is and how fast it moves, read from
 * the sub-level itself rather than inferred from successive sound positions.
 */
final class SablePropellerMotionAuthority {
    private SablePropellerMotionAuthority() {
    }

    /**
     * The space of the craft the listener is in, or null when it is in none.
     */
    @Nullable
    static String listenerAcousticSpace(@Nullable SableAcousticSnapshot snapshot, Vec3 listener) {
        if (snapshot == null) {
            return null;
        }
        List<SableAcousticSpace> spaces = snapshot.candidatesForPoint(listener);
        // When plots overlap, this is the earliest-published space containing the listener.
        return spaces.isEmpty() ? null : spaces.getFirst().acousticId();
    }

    /**
     * Exact motion for a propeller on a craft of the snapshot, or null when it is on none. The
     * propeller is carried by its craft, so it moves at the craft's velocity.
     */
    @Nullable
    static Authority resolve(@Nullable SableAcousticSnapshot snapshot, PropellerEmitterObservation observation) {
        OwnerAuthority owner = resolveOwner(snapshot, observation.acousticSpaceId());
        if (owner == null) {
            return null;
        }
        // The source takes the craft's velocity and its reliability, and the craft's size.
        return new Authority(owner.ownerVelocity(), owner.ownerVelocityReliable(), owner.ownerPosition(),
                owner.ownerVelocity(), owner.ownerVelocityReliable(), owner.effectiveLength(), owner.effectiveRadius());
    }

    /**
     * The craft's pose position and velocity, or null when the snapshot holds no such space or its
     * sub-level is gone. A non-finite velocity is reported as zero and unreliable. The size is
     * the craft's plot: its longest side as the length and half its shortest as the radius.
     */
    @Nullable
    static OwnerAuthority resolveOwner(@Nullable SableAcousticSnapshot snapshot, String acousticSpaceId) {
        // Only a space in this publication is resolved, even if Sable still knows the sub-level.
        if (snapshot == null || !snapshot.byAcousticId().containsKey(acousticSpaceId)) {
            return null;
        }
        // An id that does not parse gives null, which subLevel turns into no authority.
        SubLevel subLevel = subLevel(snapshot, PropellerAcousticIdentity.parseSableUuid(acousticSpaceId));
        if (subLevel == null) {
            return null;
        }
        Vec3 velocity = subLevel.velocity();
        // Any NaN or infinite component makes the whole velocity unreliable.
        boolean reliable = Double.isFinite(velocity.x) && Double.isFinite(velocity.y) && Double.isFinite(velocity.z);
        LevelPlot plot = subLevel.plot();
        // The +1 is needed because max is inclusive. A plot spanning x 0..9, y 0..3 and z 0..19
        // has sides 10, 4 and 20, giving length 20 and radius 2.
        double sizeX = plot.max().getX() + 1 - plot.min().getX();
        double sizeY = plot.max().getY() + 1 - plot.min().getY();
        double sizeZ = plot.max().getZ() + 1 - plot.min().getZ();
        // The position comes from the sub-level's pose read now, not from the pose stored in the
        // snapshot.
        return new OwnerAuthority(subLevel.pose().position(), reliable ? velocity : Vec3.ZERO, reliable,
                Math.max(sizeX, Math.max(sizeY, sizeZ)), 0.5 * Math.min(sizeX, Math.min(sizeY, sizeZ)));
    }

    @Nullable
    private static SubLevel subLevel(SableAcousticSnapshot snapshot, @Nullable UUID id) {
        SubLevelContainer container = SubLevelContainer.get(snapshot.level());
        if (container == null || id == null) {
            return null;
        }
        // A linear search of the container's current sub-levels by id.
        return container.subLevels().stream().filter(subLevel -> subLevel.id().equals(id)).findFirst().orElse(null);
    }

    record Authority(
            Vec3 sourceVelocity,
            boolean sourceVelocityReliable,
            Vec3 ownerPosition,
            Vec3 ownerVelocity,
            boolean ownerVelocityReliable,
            double effectiveLength,
            double effectiveRadius
    ) {
    }

    record OwnerAuthority(
            Vec3 ownerPosition,
            Vec3 ownerVelocity,
            boolean ownerVelocityReliable,
            double effectiveLength,
            double effectiveRadius
    ) {
    }
}
