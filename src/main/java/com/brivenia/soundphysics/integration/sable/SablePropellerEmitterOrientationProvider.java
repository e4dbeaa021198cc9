/*
 * Gives a propeller emitter its world-space axis. It searches the current Sable snapshot for the
 * containing space whose local-to-world transform best reproduces the emitter's world position,
 * then rotates the local axis into that space's frame under its acoustic id. When there is no
 * usable snapshot or no suitable space, it returns the local axis unchanged under the "root" id.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.propeller.PropellerEmitterOrientation;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class SablePropellerEmitterOrientationProvider implements PropellerEmitterOrientation.Provider {
	@Override
	public PropellerEmitterOrientation.Frame resolveFrame(Vec3 worldPosition, Vec3 localPosition, Vec3 localAxis) {
		ClientLevel level = Minecraft.getInstance().level;
		return frameFor(level, SableAcousticSnapshotManager.currentForLevel(level), worldPosition, localPosition, localAxis);
	}

	static PropellerEmitterOrientation.Frame frameFor(
			@Nullable ClientLevel level,
			@Nullable SableAcousticSnapshot snapshot,
			Vec3 worldPosition,
			Vec3 localPosition,
			Vec3 localAxis) {
		if (snapshot == null || !snapshot.isFor(level) || !snapshot.hasSableSpaces()) {
			return rootFrame(localAxis);
		}

		// Among candidates that contain the world position, keeps the one where
		// toWorld(localPosition) lands closest by squared distance. The comparison is strict, so
		// on a tie the first candidate found wins.
		PropellerEmitterOrientation.Frame bestFrame = null;
		double bestPositionError = Double.POSITIVE_INFINITY;
		for (SableAcousticSpace space : snapshot.candidatesForPoint(worldPosition)) {
			try {
				if (!space.containsWorldPosition(worldPosition)) {
					continue;
				}
				Vec3 projectedWorldPosition = space.toWorld(localPosition);
				double positionError = projectedWorldPosition.distanceToSqr(worldPosition);
				if (positionError < bestPositionError) {
					bestPositionError = positionError;
					bestFrame = new PropellerEmitterOrientation.Frame(transformAxis(space, localAxis), space.acousticId());
				}
			} catch (Throwable throwable) {
				Loggers.logDebug("Skipping Sable propeller space {} after emitter-axis transform failure: {}",
						space.acousticId(), throwable.getMessage());
			}
		}

		// Reached when no candidate contained the position or every candidate threw.
		if (bestFrame == null) {
			return rootFrame(localAxis);
		}
		return bestFrame;
	}

	private static PropellerEmitterOrientation.Frame rootFrame(Vec3 localAxis) {
		return new PropellerEmitterOrientation.Frame(localAxis, "root");
	}

	/**
	 * Builds the world axis as a weighted sum of where the space maps local east (+X), up (+Y) and
	 * south (+Z); for example, local axis (0,1,0) becomes the space's world up. A result with
	 * squared length at most 1e-8 falls back to the untransformed local axis instead of being
	 * normalized.
	 */
	private static Vec3 transformAxis(SableAcousticSpace space, Vec3 localAxis) {
		Vec3 worldX = space.normalToWorld(Direction.EAST);
		Vec3 worldY = space.normalToWorld(Direction.UP);
		Vec3 worldZ = space.normalToWorld(Direction.SOUTH);
		Vec3 worldAxis = worldX.scale(localAxis.x)
				.add(worldY.scale(localAxis.y))
				.add(worldZ.scale(localAxis.z));
		return worldAxis.lengthSqr() <= 1.0E-8D ? localAxis : worldAxis.normalize();
	}
}
