/*
 * Turns a playing SoundInstance into a PropellerEmitterObservation (centre, thrust axis, radius,
 * size class, rpm, pitch, volume and acoustic space), or into an unavailable Resolution carrying a
 * status, reason and count of failed reads. resolve unwraps the sound through
 * SoundInstanceResolver, refuses proxies and non-propeller ids, and reads pitch, volume and
 * positions through guarded calls. It then hands off to resolvePhysical, which reads the object in
 * the sound's "be" field by reflection to find the axis and radius. All reflection goes through
 * one class-keyed cache of declared fields and no-argument methods, which is shared across
 * threads.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy.SoundContext;
import com.brivenia.soundphysics.propagation.presentation.PropagatedProxySound;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PropellerEmitterObservationResolver {
    /**
     * Radius for a non-large sound id when nothing better is found, and the lower end of the
     * size-factor interpolation in resolveRadius.
     */
    private static final double SMALL_FALLBACK_RADIUS = 3.0;
    /**
     * Radius for the large propeller sound id when nothing better is found, and the upper end of
     * the size-factor interpolation.
     */
    private static final double LARGE_FALLBACK_RADIUS = 6.0;
    /**
     * A radius at or above this marks the emitter large even when its sound id is the small loop.
     */
    private static final double LARGE_RADIUS_THRESHOLD = 5.5;
    /**
     * Squared length at or below which a vector counts as having no usable direction.
     */
    private static final double MIN_VECTOR_LENGTH_SQR = 1.0E-8;
    /**
     * Substituted when the pitch read fails, which also sets usedFallback.
     */
    private static final float NEUTRAL_PITCH = 1.0F;
    private static final float NEUTRAL_VOLUME = 1.0F;
    /**
     * Filled lazily with one ClassAccess per runtime class and never evicted except by
     * clearCacheForTests.
     */
    private static final ConcurrentMap<Class<?>, ClassAccess> ACCESS_CACHE = new ConcurrentHashMap<>();

    private PropellerEmitterObservationResolver() {
    }

    /**
     * After this, the next lookup rescans each class from scratch.
     */
    static void clearCacheForTests() {
        ACCESS_CACHE.clear();
    }

    public static Resolution resolve(
            @Nullable SoundInstance sound,
            @Nullable SoundContext context
    ) {
        // A missing input counts as one unsafe read.
        if (sound == null || context == null) {
            return Resolution.unavailable(Status.UNSAFE_INPUT, "missing_sound_or_context", 1);
        }

        // Proxies are refused here on the raw sound and again below on the unwrapped sound, so a
        // proxy is caught whether it arrives directly or behind a wrapper.
        if (sound instanceof PropagatedProxySound) {
            return Resolution.unavailable(Status.MANAGED_PROXY, "managed_proxy");
        }

        try {
            SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
            // When the resolver yields no effective instance, the raw sound is read directly.
            SoundInstance effective = resolved.effective() == null ? sound : resolved.effective();
            if (effective instanceof PropagatedProxySound) {
                return Resolution.unavailable(Status.MANAGED_PROXY, "managed_proxy");
            }

            // The resolver's id wins, and getLocation is only called when it has none, so only
            // that call can add a failed read to the NOT_PROPELLER result.
            SafeValue<ResourceLocation> location = resolved.soundId() == null
                    ? safeLocation(effective)
                    : SafeValue.present(resolved.soundId());
            ResourceLocation soundId = location.value();
            if (!PropellerLoopIdentity.isAeronauticsLoop(soundId)) {
                return Resolution.unavailable(
                        Status.NOT_PROPELLER,
                        "not_aeronautics_propeller",
                        location.failed() ? 1 : 0
                );
            }

            OptionalFloat pitch = safePitch(effective);
            OptionalFloat volume = safeVolume(effective);
            // For a delegated sound, the wrapper's coordinates give the world centre and the
            // effective instance's give the local position. Otherwise both come from the single
            // effectivePosition read.
            boolean sableDelegated = resolved.delegatingClassName() != null;
            SafeValue<Vec3> effectivePosition = safePosition(effective);
            SafeValue<Vec3> wrapperPosition = sableDelegated
                    ? safePosition(sound)
                    : effectivePosition;
            Vec3 effectiveLocalPosition = effectivePosition.value();
            Vec3 sourceCenter = wrapperPosition.value();
            boolean centerMissing = sourceCenter == null;
            // The local position stands in for a missing world centre. centerMissing stays true,
            // so usedFallback still reports it.
            if (sourceCenter == null && sableDelegated) {
                sourceCenter = effectiveLocalPosition;
            }

            // True whenever a neutral default or a substitute position is used.
            boolean usedFallback = !pitch.present()
                    || !volume.present()
                    || centerMissing
                    || (sableDelegated && effectiveLocalPosition == null);
            // Example: a delegated sound with a NaN pitch whose wrapper getX throws gives 1 + 0 +
            // 0 + 1 = 2. A non-delegated sound never counts the shared position twice.
            int unsafeReadCount = (pitch.present() ? 0 : 1)
                    + (volume.present() ? 0 : 1)
                    + (effectivePosition.failed() ? 1 : 0)
                    + (sableDelegated && wrapperPosition.failed() ? 1 : 0);
            // Rebuilt from the resolved sound, keeping the caller's category, streaming flag,
            // start event, EFX ownership and emitter family.
            SoundContext safeContext = SoundContext.fromResolved(
                    resolved,
                    sound,
                    context.category(),
                    context.streaming(),
                    context.startEvent()
            ).withAcousticEfxOwnership(context.acousticEfxOwnership())
                    .withManagedEmitterFamily(context.managedEmitterFamily());
            return resolvePhysical(
                    effective,
                    safeContext,
                    soundId,
                    sourceCenter,
                    effectiveLocalPosition,
                    pitch.orElse(NEUTRAL_PITCH),
                    volume.orElse(NEUTRAL_VOLUME),
                    sableDelegated,
                    usedFallback,
                    unsafeReadCount
            );
        } catch (Throwable throwable) {
            // Any exception or error from the steps above, including the resolver and profile
            // lookups, ends here. The reason is the throwable's simple class name and message.
            return Resolution.unavailable(
                    Status.FAILURE,
                    throwable.getClass().getSimpleName() + ":" + throwable.getMessage()
            );
        }
    }

    private static Resolution resolvePhysical(
            SoundInstance soundInstance,
            SoundContext context,
            ResourceLocation soundId,
            @Nullable Vec3 sourceCenter,
            @Nullable Vec3 localPosition,
            float pitch,
            float volume,
            boolean sableDelegated,
            boolean usedFallback,
            int unsafeReadCount
    ) {
        // Null when the sound has no "be" field or the read fails. Every later reflective read on
        // a null owner also returns null.
        Object be = readField(soundInstance, "be");
        Vec3 axis = resolveAxis(be, soundInstance);
        boolean basisFallback = false;
        // With no usable axis, straight up is used and basisFallback is set. This flag is separate
        // from usedFallback.
        if (!usableAxis(axis)) {
            axis = new Vec3(0.0, 1.0, 0.0);
            basisFallback = true;
        }

        String acousticSpaceId = PropellerEmitterOrientation.ROOT_ACOUSTIC_SPACE_ID;
        // Only delegated sounds pass through the orientation provider to map the local axis into
        // world space and obtain a space id. All others keep the local axis and the root space.
        if (sableDelegated) {
            PropellerEmitterOrientation.Frame frame = PropellerEmitterOrientation.resolveFrame(
                    sourceCenter,
                    localPosition,
                    axis
            );
            axis = frame.worldAxis();
            acousticSpaceId = frame.acousticSpaceId();
        }
        PropellerAudioProfile profile = PropellerAudioProfileResolver.resolve(
                soundInstance, soundId, pitch, volume);
        double radius = resolveRadius(be, soundId, profile);
        // Stops an infinite or non-positive radius from reaching the observation.
        if (!Double.isFinite(radius) || radius <= 0.0D) {
            return Resolution.unavailable(Status.UNSAFE_INPUT, "invalid_radius");
        }

        // Example: the small loop with a behaviour radius of 6.0 is still large, because 6.0 >=
        // 5.5.
        boolean large = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId)
                || radius >= LARGE_RADIUS_THRESHOLD;
        // A missing or non-finite centre becomes the origin. The missing case is already reported
        // through usedFallback.
        Vec3 center = finite(sourceCenter) ? sourceCenter : Vec3.ZERO;
        PropellerEmitterObservation observation = new PropellerEmitterObservation(
                context,
                soundId,
                center,
                axis,
                radius,
                large,
                basisFallback,
                profile.rpm(),
                pitch,
                volume,
                acousticSpaceId,
                PropellerLoopIdentity.physicalOwnerToken(be),
                sableDelegated
        );
        return new Resolution(Status.RESOLVED, observation, usedFallback, "resolved", unsafeReadCount);
    }

    @Nullable
    private static Vec3 resolveAxis(@Nullable Object be, SoundInstance sound) {
        String[] fields = {"thrustDirection", "tiltVector", "facingDirection"};
        for (Object owner : new Object[]{be, sound}) {
            if (owner == null) {
                continue;
            }
            for (String field : fields) {
                Vec3 axis = vectorFrom(readField(owner, field));
                if (usableAxis(axis)) {
                    return axis.normalize();
                }
            }
        }

        Vec3 axis = vectorFrom(invokeObject(be, "getBlockDirection"));
        return usableAxis(axis) ? axis.normalize() : null;
    }

    /**
     * Three tiers, in order: a positive behaviour radius, then an interpolation when the profile's
     * size came from reflection, then a fixed radius chosen by sound id.
     */
    private static double resolveRadius(
            @Nullable Object be,
            ResourceLocation soundId,
            PropellerAudioProfile profile
    ) {
        Double behaviorRadius = resolveBehaviorRadius(be);
        if (behaviorRadius != null && behaviorRadius > 0.0D) {
            return behaviorRadius;
        }
        if (profile.sizeSource().startsWith("reflection:")) {
            // Example: a sizeFactor of 0.5 gives 3 + 3 * 0.5 = 4.5, and a factor of 2 clamps to 1,
            // giving 6.
            return SMALL_FALLBACK_RADIUS
                    + (LARGE_FALLBACK_RADIUS - SMALL_FALLBACK_RADIUS)
                    * Mth.clamp(profile.sizeFactor(), 0.0, 1.0);
        }
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId)
                ? LARGE_FALLBACK_RADIUS
                : SMALL_FALLBACK_RADIUS;
    }

    @Nullable
    private static Double resolveBehaviorRadius(@Nullable Object be) {
        Object behavior = readField(be, "behavior");
        if (behavior == null) {
            behavior = readField(be, "behaviour");
        }
        Number radius = readNumber(behavior, "radius");
        if (radius != null && radius.doubleValue() > 0.0D) {
            return radius.doubleValue();
        }

        Object layers = readField(behavior, "propellerLayers");
        if (layers instanceof Collection<?> collection) {
            // Starting at zero means negative layer radii never win, and a list of only
            // non-positive values yields null.
            double maximum = 0.0;
            for (Object layer : collection) {
                Number layerRadius = readNumber(layer, "radius");
                if (layerRadius != null) {
                    maximum = Math.max(maximum, layerRadius.doubleValue());
                }
                Number outerRadius = readNumber(layer, "outerRadius");
                if (outerRadius != null) {
                    maximum = Math.max(maximum, outerRadius.doubleValue());
                }
            }
            if (maximum > 0.0) {
                return maximum;
            }
        }
        return null;
    }

    @Nullable
    private static SafeValue<Vec3> safePosition(SoundInstance sound) {
        try {
            Vec3 value = new Vec3(sound.getX(), sound.getY(), sound.getZ());
            return finite(value) ? SafeValue.present(value) : SafeValue.readFailure();
        } catch (RuntimeException ignored) {
            return SafeValue.readFailure();
        }
    }

    private static SafeValue<ResourceLocation> safeLocation(SoundInstance sound) {
        try {
            ResourceLocation value = sound.getLocation();
            // A null id counts as a failed read.
            return value == null ? SafeValue.readFailure() : SafeValue.present(value);
        } catch (RuntimeException ignored) {
            return SafeValue.readFailure();
        }
    }

    private static OptionalFloat safePitch(SoundInstance sound) {
        try {
            float value = sound.getPitch();
            // NaN or infinite pitch is treated as absent, the same as a throw.
            return Float.isFinite(value) ? OptionalFloat.of(value) : OptionalFloat.empty();
        } catch (RuntimeException ignored) {
            return OptionalFloat.empty();
        }
    }

    private static OptionalFloat safeVolume(SoundInstance sound) {
        try {
            float value = sound.getVolume();
            // NaN or infinite volume is treated as absent, the same as a throw.
            return Float.isFinite(value) ? OptionalFloat.of(value) : OptionalFloat.empty();
        } catch (RuntimeException ignored) {
            return OptionalFloat.empty();
        }
    }

    @Nullable
    private static Vec3 vectorFrom(@Nullable Object value) {
        if (value instanceof Vec3 vec3) {
            return vec3;
        }
        if (value instanceof Vec3i vec3i) {
            return new Vec3(vec3i.getX(), vec3i.getY(), vec3i.getZ());
        }
        if (value instanceof Direction direction) {
            return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        }
        if (value == null) {
            return null;
        }
        Double x = component(value, "x", "getX");
        Double y = component(value, "y", "getY");
        Double z = component(value, "z", "getZ");
        return x != null && y != null && z != null ? new Vec3(x, y, z) : null;
    }

    @Nullable
    private static Double component(Object owner, String field, String getter) {
        Number fieldValue = readNumber(owner, field);
        if (fieldValue != null) {
            return fieldValue.doubleValue();
        }
        Number methodValue = invokeNumber(owner, field);
        if (methodValue != null) {
            return methodValue.doubleValue();
        }
        Number getterValue = invokeNumber(owner, getter);
        return getterValue == null ? null : getterValue.doubleValue();
    }

    @Nullable
    private static Number readNumber(@Nullable Object owner, String name) {
        Object value = readField(owner, name);
        return value instanceof Number number ? number : null;
    }

    @Nullable
    private static Number invokeNumber(@Nullable Object owner, String name) {
        Object value = invokeObject(owner, name);
        return value instanceof Number number ? number : null;
    }

    @Nullable
    private static Object readField(@Nullable Object owner, String name) {
        if (owner == null) {
            return null;
        }
        Field field = access(owner.getClass()).field(name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Object invokeObject(@Nullable Object owner, String name) {
        if (owner == null) {
            return null;
        }
        Method method = access(owner.getClass()).method(name);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static ClassAccess access(Class<?> type) {
        // Scans each class once, and later calls from any thread reuse that scan.
        return ACCESS_CACHE.computeIfAbsent(type, ClassAccess::scan);
    }

    private static boolean usableAxis(@Nullable Vec3 value) {
        return finite(value) && value.lengthSqr() > MIN_VECTOR_LENGTH_SQR;
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    public enum Status {
        RESOLVED,
        NOT_PROPELLER,
        MANAGED_PROXY,
        UNSAFE_INPUT,
        FAILURE
    }

    public record Resolution(
            Status status,
            @Nullable PropellerEmitterObservation observation,
            boolean usedFallback,
            String reason,
            int unsafeReadCount
    ) {
        public Resolution {
            if (unsafeReadCount < 0) {
                throw new IllegalArgumentException("unsafeReadCount must be non-negative");
            }
        }

        /**
         * Requires both the status and a non-null observation.
         */
        public boolean resolved() {
            return status == Status.RESOLVED && observation != null;
        }

        /**
         * An unavailable result never carries an observation and never reports usedFallback.
         */
        private static Resolution unavailable(Status status, String reason) {
            return unavailable(status, reason, 0);
        }

        private static Resolution unavailable(Status status, String reason, int unsafeReadCount) {
            return new Resolution(status, null, false, reason, unsafeReadCount);
        }
    }

    /**
     * A float that may be absent, kept as a primitive. Empty holds 0, which orElse never returns.
     */
    private record OptionalFloat(boolean present, float value) {
        private static OptionalFloat of(float value) {
            return new OptionalFloat(true, value);
        }

        private static OptionalFloat empty() {
            return new OptionalFloat(false, 0.0F);
        }

        private float orElse(float fallback) {
            return present ? value : fallback;
        }
    }

    /**
     * value is null exactly when failed is true for instances made through the two factories.
     */
    private record SafeValue<T>(@Nullable T value, boolean failed) {
        private static <T> SafeValue<T> present(T value) {
            return new SafeValue<>(value, false);
        }

        private static <T> SafeValue<T> readFailure() {
            return new SafeValue<>(null, true);
        }
    }

    /**
     * Maps each name to the first member found walking from the class upward, so a subclass member
     * shadows a superclass member of the same name.
     */
    private record ClassAccess(Map<String, Field> fields, Map<String, Method> methods) {
        @Nullable
        private Field field(String name) {
            return fields.get(name);
        }

        @Nullable
        private Method method(String name) {
            return methods.get(name);
        }

        private static ClassAccess scan(Class<?> type) {
            Map<String, Field> fields = new ConcurrentHashMap<>();
            Map<String, Method> methods = new ConcurrentHashMap<>();
            Class<?> cursor = type;
            // Stops before Object, so members such as hashCode or getClass are never registered.
            while (cursor != null && cursor != Object.class) {
                for (Field field : cursor.getDeclaredFields()) {
                    try {
                        // A member whose setAccessible call throws is left out, so lookups for it
                        // return null.
                        field.setAccessible(true);
                        fields.putIfAbsent(field.getName(), field);
                    } catch (Throwable ignored) {
                    }
                }
                for (Method method : cursor.getDeclaredMethods()) {
                    // Only no-argument methods are kept, because invokeObject calls them with no
                    // arguments.
                    if (method.getParameterCount() == 0) {
                        try {
                            method.setAccessible(true);
                            methods.putIfAbsent(method.getName(), method);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                cursor = cursor.getSuperclass();
            }
            return new ClassAccess(fields, methods);
        }
    }
}
