/*
 * Maps a propeller's local axis to a world axis and acoustic space id through a pluggable
 * Provider. The provider is held in a volatile static, so one installed on one thread is seen by
 * resolveFrame calls on others.
 */
package com.brivenia.soundphysics.propeller;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Resolves the world direction and acoustic space used for Aeronautics directional emission.
 * Falls back to the local axis in the root acoustic space when inputs or the provider are unusable.
 */
public final class PropellerEmitterOrientation {
    public static final String ROOT_ACOUSTIC_SPACE_ID = "root";

    /**
     * Ignores both positions and returns the local axis in the root space.
     */
    private static final Provider ROOT_PROVIDER =
            (worldPosition, localPosition, localAxis) -> rootFrame(localAxis);

    private static volatile Provider activeProvider = ROOT_PROVIDER;

    private PropellerEmitterOrientation() {
    }

    public static void setProvider(@Nullable Provider provider) {
        // Passing null restores the default provider.
        activeProvider = provider == null ? ROOT_PROVIDER : provider;
    }

    public static Frame resolveFrame(
            @Nullable Vec3 worldPosition,
            @Nullable Vec3 localPosition,
            Vec3 localAxis
    ) {
        // Any missing or non-finite position, or a degenerate axis, skips the provider. In that
        // case the local axis is returned as it stands.
        if (!isFinite(worldPosition) || !isFinite(localPosition) || !isUsable(localAxis)) {
            return rootFrame(localAxis);
        }
        try {
            Frame frame = activeProvider.resolveFrame(worldPosition, localPosition, localAxis);
            // A null frame or an unusable world axis from the provider is discarded. A blank or
            // null space id is replaced with root.
            if (frame == null || !isUsable(frame.worldAxis())) {
                return rootFrame(localAxis);
            }
            return new Frame(
                    frame.worldAxis(),
                    normalizeSpaceId(frame.acousticSpaceId())
            );
        } catch (Throwable ignored) {
            // Catches errors as well as exceptions thrown by the provider.
            return rootFrame(localAxis);
        }
    }

    private static Frame rootFrame(Vec3 localAxis) {
        return new Frame(localAxis, ROOT_ACOUSTIC_SPACE_ID);
    }

    private static String normalizeSpaceId(@Nullable String acousticSpaceId) {
        return acousticSpaceId == null || acousticSpaceId.isBlank()
                ? ROOT_ACOUSTIC_SPACE_ID
                : acousticSpaceId;
    }

    private static boolean isFinite(@Nullable Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.x)
                && Double.isFinite(vector.y)
                && Double.isFinite(vector.z);
    }

    private static boolean isUsable(@Nullable Vec3 vector) {
        // Uses the same squared-length floor as the emitter resolver's axis check.
        return isFinite(vector) && vector.lengthSqr() > 1.0E-8D;
    }

    public record Frame(Vec3 worldAxis, String acousticSpaceId) {
    }

    @FunctionalInterface
    public interface Provider {
        Frame resolveFrame(Vec3 worldPosition, Vec3 localPosition, Vec3 localAxis);
    }
}
