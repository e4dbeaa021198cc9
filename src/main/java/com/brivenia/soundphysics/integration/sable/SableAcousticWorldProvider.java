/*
 * Supplies the acoustic scene and a cadence authority for the current client level, drawing Sable
 * spaces from the snapshot manager. cadenceAuthority folds the root chunk-mutation version and the
 * snapshot membership into a topology value. It folds the world placement of spaces near the
 * source and the listener into a pose value. createScene returns null or a root-only scene when
 * the level, the proxy, the config or the snapshot rules Sable out, recording a root fallback in
 * diagnostics each time. Otherwise it builds a SableAcousticScene with the source candidates.
 * Hashing uses the 64-bit FNV offset basis and prime in an xor-then-multiply step.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.acoustic.AcousticCadenceAuthority;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.AcousticWorldProvider;
import com.brivenia.soundphysics.acoustic.RootAcousticScene;
import com.brivenia.soundphysics.acoustic.RootAcousticSpace;
import com.brivenia.soundphysics.utils.LevelAccessUtils;
import com.brivenia.soundphysics.world.ClientChunkMutationTracker;
import com.brivenia.soundphysics.world.ClientLevelProxy;

import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

final class SableAcousticWorldProvider implements AcousticWorldProvider {
	@Override
	public AcousticCadenceAuthority cadenceAuthority(Minecraft client, AcousticSceneContext context) {
		ClientLevel clientLevel = client.level;
		if (clientLevel == null) {
			return AcousticCadenceAuthority.unavailable("no_client_level");
		}

		// The root version is read before the config check so that even the disabled path reports
		// chunk changes. Pose stays 0 whenever no Sable spaces take part.
		long rootTopology = ClientChunkMutationTracker.version(clientLevel);
		if (SoundPhysicsMod.CONFIG == null || !SoundPhysicsMod.CONFIG.sableAcousticsEnabled.get()) {
			return AcousticCadenceAuthority.available(clientLevel, rootTopology, 0L);
		}

		SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(clientLevel);
		if (snapshot == null || !snapshot.hasSableSpaces()) {
			return AcousticCadenceAuthority.available(clientLevel, rootTopology, 0L);
		}

		// The TreeSet keeps ids sorted and free of duplicates, so the pose hash does not depend on
		// candidate order, and a space near both source and listener is hashed once. "root" is
		// always present.
		TreeSet<String> relevantIds = new TreeSet<>();
		relevantIds.add("root");
		for (SableAcousticSpace space : snapshot.candidatesForPoint(context.sourcePosition())) {
			relevantIds.add(space.acousticId());
		}
		for (SableAcousticSpace space : snapshot.candidatesForPoint(context.listenerPosition())) {
			relevantIds.add(space.acousticId());
		}
		// Chains the root chunk version, then the membership version, then the membership
		// signature, so a change in any of them changes the topology value, barring hash
		// collisions.
		long topology = mix(mix(rootTopology, snapshot.membershipVersion()), snapshot.membershipSignature());
		long pose = relativePoseSignature(snapshot, relevantIds);
		return AcousticCadenceAuthority.available(clientLevel, topology, pose);
	}

	@Override
	@Nullable
	public AcousticScene createScene(Minecraft client, AcousticSceneContext context) {
		ClientLevel clientLevel = client.level;
		if (clientLevel == null) {
			SableAcousticSnapshotManager.diagnostics().recordProviderRootFallback();
			return null;
		}

		long rootTopologyVersion = ClientChunkMutationTracker.version(clientLevel);
		ClientLevelProxy levelProxy = LevelAccessUtils.getClientLevelProxy(client, clientLevel);
		if (levelProxy == null) {
			SableAcousticSnapshotManager.diagnostics().recordProviderRootFallback();
			return null;
		}

		// Rejects the case where client.level no longer refers to the level read at the start, so
		// the proxy and the level below always belong together.
		if (client.level != clientLevel) {
			SableAcousticSnapshotManager.diagnostics().recordProviderRootFallback();
			return null;
		}

		RootAcousticSpace rootSpace = new RootAcousticSpace(levelProxy);

		// Both root-only scenes key their geometry on "root" plus the proxy's geometry cache
		// identity, together with the root topology version.
		if (SoundPhysicsMod.CONFIG == null || !SoundPhysicsMod.CONFIG.sableAcousticsEnabled.get()) {
			SableAcousticSnapshotManager.diagnostics().recordProviderRootFallback();
			return new RootAcousticScene(rootSpace, AcousticSceneInfo.fallbackRoot("sable_acoustics_disabled"),
					rootTopologyVersion,
					List.of("root", levelProxy.acousticGeometryCacheIdentity()),
					clientLevel);
		}

		SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(clientLevel);
		// snapshot.level() is read only for a non-null snapshot, and fallbackReason names which
		// check failed.
		if (!usableSnapshot(clientLevel, snapshot == null ? null : snapshot.level(), snapshot != null && snapshot.hasSableSpaces())) {
			SableAcousticSnapshotManager.diagnostics().recordProviderRootFallback();
			return new RootAcousticScene(rootSpace, AcousticSceneInfo.fallbackRoot(fallbackReason(clientLevel, snapshot)),
					rootTopologyVersion,
					List.of("root", levelProxy.acousticGeometryCacheIdentity()),
					clientLevel);
		}

		List<SableAcousticSpace> sourceCandidates = SableAcousticSnapshotManager.sourceCandidates(snapshot, context);
		return new SableAcousticScene(rootSpace, snapshot, SableAcousticSnapshotManager.diagnostics(),
				context.sourcePosition(), context.listenerPosition(), sourceCandidates, clientLevel,
				rootTopologyVersion, SableAcousticSnapshotManager.isCurrentPublication(snapshot));
	}

	/**
	 * Requires the snapshot to belong to the very same level instance and to contain Sable spaces;
	 * a null client level never counts as a match.
	 */
	static boolean usableSnapshot(@Nullable Object clientLevelIdentity, @Nullable Object snapshotLevelIdentity,
			boolean hasSableSpaces) {
		return sameLevel(clientLevelIdentity, snapshotLevelIdentity) && hasSableSpaces;
	}

	private static boolean sameLevel(@Nullable Object clientLevelIdentity, @Nullable Object snapshotLevelIdentity) {
		return clientLevelIdentity != null && clientLevelIdentity == snapshotLevelIdentity;
	}

	/**
	 * Checks run in the same order as usableSnapshot, so a snapshot that is both stale and empty
	 * reports stale_sable_snapshot. "unknown" is returned only when every check passes.
	 */
	static String fallbackReason(
			@Nullable ClientLevel clientLevel,
			@Nullable SableAcousticSnapshot snapshot) {
		if (clientLevel == null) {
			return "no_client_level";
		}
		if (snapshot == null) {
			return "no_sable_snapshot";
		}
		if (!sameLevel(clientLevel, snapshot.level())) {
			return "stale_sable_snapshot";
		}
		if (!snapshot.hasSableSpaces()) {
			return "no_sable_spaces";
		}
		return "unknown";
	}

	/**
	 * For each id in sorted order, hashes the id's hashCode and the world images of the local
	 * origin and the three unit axis points, so any translation, rotation or scale of a space
	 * changes the result. A set holding only "root" returns 0, matching the no-Sable paths in
	 * cadenceAuthority. An id absent from byAcousticId returns Long.MIN_VALUE at once.
	 */
	static long relativePoseSignature(SableAcousticSnapshot snapshot, TreeSet<String> ids) {
		if (ids.size() <= 1) {
			return 0L;
		}
		long hash = 0xCBF29CE484222325L;
		for (String id : ids) {
			hash = mix(hash, id.hashCode());
			if ("root".equals(id)) {
				// Root is the identity frame, so its fixed points are hashed directly without a
				// transform.
				hash = mixVec(hash, Vec3.ZERO);
				hash = mixVec(hash, new Vec3(1.0, 0.0, 0.0));
				hash = mixVec(hash, new Vec3(0.0, 1.0, 0.0));
				hash = mixVec(hash, new Vec3(0.0, 0.0, 1.0));
				continue;
			}
			SableAcousticSpace space = snapshot.byAcousticId().get(id);
			if (space == null) {
				return Long.MIN_VALUE;
			}
			hash = mixVec(hash, space.toWorld(Vec3.ZERO));
			hash = mixVec(hash, space.toWorld(new Vec3(1.0, 0.0, 0.0)));
			hash = mixVec(hash, space.toWorld(new Vec3(0.0, 1.0, 0.0)));
			hash = mixVec(hash, space.toWorld(new Vec3(0.0, 0.0, 1.0)));
		}
		return hash;
	}

	private static long mixVec(long hash, Vec3 value) {
		// Raw bits keep distinct doubles apart; for example, 0.0 and -0.0 give different bit
		// patterns and so different hashes.
		hash = mix(hash, Double.doubleToRawLongBits(value.x));
		hash = mix(hash, Double.doubleToRawLongBits(value.y));
		return mix(hash, Double.doubleToRawLongBits(value.z));
	}

	/**
	 * Xors the whole long in, then multiplies by the FNV prime; the multiplication wraps silently
	 * on overflow.
	 */
	private static long mix(long hash, long value) {
		hash ^= value;
		return hash * 0x100000001B3L;
	}
}
