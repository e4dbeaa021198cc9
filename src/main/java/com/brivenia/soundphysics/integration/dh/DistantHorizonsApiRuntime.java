/*
 * Runs a ray through Distant Horizons terrain data from the listener toward a sound source,
 * reaching the API only by reflection through a class loader taken from
 * DistantHorizonsAudioBridge. raycast reads the static terrainRepo and worldProxy holders and
 * confirms that a world is loaded. It then fetches the shared soft cache, chooses the level
 * wrapper for the client dimension, normalises the ray direction and invokes the API raycast. The
 * result fields are turned into a DistantHorizonsRaycast hit, miss or failure carrying a reason
 * code. The soft cache is created on first use and reused under the class lock until clearCache
 * drops it. Any Throwable inside raycast becomes an "exception" failure instead of propagating.
 */
package com.brivenia.soundphysics.integration.dh;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

final class DistantHorizonsApiRuntime {
    private static final String API = "com.seibel.distanthorizons.api.";
    @Nullable private static Object cache;

    private DistantHorizonsApiRuntime() {
    }

    static DistantHorizonsRaycast raycast(
            ClientLevel level,
            Vec3 listenerPos,
            Vec3 sourcePos,
            int maxRayLength
    ) {
        // A null loader ends the call at once with a failure code, before any reflective lookup.
        ClassLoader loader = DistantHorizonsAudioBridge.apiClassLoader();
        if (loader == null) {
            return DistantHorizonsRaycast.failure("dh_not_loaded", "DH API classloader unavailable");
        }
        try {
            // Loaded with initialize set to false, so resolving the nested holder class does not
            // run its static initializer.
            Class<?> delayed = Class.forName(API + "DhApi$Delayed", false, loader);
            Object terrainRepo = staticField(delayed, "terrainRepo");
            Object worldProxy = staticField(delayed, "worldProxy");
            if (terrainRepo == null || worldProxy == null) {
                return DistantHorizonsRaycast.failure(
                        "dh_not_initialized",
                        "DhApi.Delayed terrainRepo/worldProxy unavailable"
                );
            }
            if (!invokeBoolean(worldProxy, "worldLoaded")) {
                return DistantHorizonsRaycast.failure(
                        "world_not_loaded",
                        "DH worldProxy reports no loaded world"
                );
            }
            Object softCache = cache(terrainRepo);
            if (softCache == null) {
                return DistantHorizonsRaycast.failure("cache_unavailable", "createSoftCache returned null");
            }
            String dimension = level.dimension().location().toString();
            Object dhLevel = resolveLevelWrapper(worldProxy, dimension);
            if (dhLevel == null) {
                return DistantHorizonsRaycast.failure(
                        "no_level_wrapper",
                        "No DH level wrapper matched " + dimension
                );
            }
            Vec3 delta = sourcePos.subtract(listenerPos);
            double length = delta.length();
            // Rejects NaN or infinite lengths, a listener and source that practically coincide,
            // and non-positive ray limits; dividing by such a length below would give an infinite
            // or NaN direction.
            if (!Double.isFinite(length) || length <= 1.0e-6 || maxRayLength <= 0) {
                return DistantHorizonsRaycast.failure("invalid_ray", "Invalid DH ray vector or length");
            }
            // Example: delta (3, 0, 4) has length 5 and gives the unit direction (0.6, 0, 0.8).
            Vec3 direction = delta.scale(1.0 / length);
            // Direction components go over as floats while the origin stays double; invoke picks
            // the first public method named raycast with 9 parameters, without checking types.
            Object result = invoke(
                    terrainRepo,
                    "raycast",
                    dhLevel,
                    listenerPos.x,
                    listenerPos.y,
                    listenerPos.z,
                    (float) direction.x,
                    (float) direction.y,
                    (float) direction.z,
                    maxRayLength,
                    softCache
            );
            // A null result gives the message "null result" through readString, and a false
            // success flag reports the API's own message.
            if (result == null || !readBoolean(result, "success")) {
                return DistantHorizonsRaycast.failure("ray_fail", readString(result, "message"));
            }
            // A successful call with no payload is a miss, kept distinct from a failure so that
            // callers can tell "nothing in the way" from "could not ask".
            Object payload = read(result, "payload");
            if (payload == null) {
                return DistantHorizonsRaycast.miss(
                        dimension,
                        "ray_miss",
                        readString(result, "message")
                );
            }
            Object hitPos = read(payload, "pos");
            Object dataPoint = read(payload, "dataPoint");
            if (hitPos == null || dataPoint == null) {
                return DistantHorizonsRaycast.failure(
                        "ray_fail",
                        "DH raycast hit without position or data point"
                );
            }
            // Distance is measured to the integer block coordinates of the hit. Example: a
            // listener at (0.5, 64, 0.5) and a hit at (3, 64, 4) give sqrt(2.5² + 3.5²) ≈ 4.30.
            double hitDistance = listenerPos.distanceTo(new Vec3(
                    readInt(hitPos, "x"),
                    readInt(hitPos, "y"),
                    readInt(hitPos, "z")
            ));
            return DistantHorizonsRaycast.hit(dimension, hitDistance, (byte) readInt(dataPoint, "detailLevel"));
        } catch (Throwable throwable) {
            return DistantHorizonsRaycast.failure(
                    "exception",
                    throwable.getClass().getSimpleName() + ": " + throwable.getMessage()
            );
        }
    }

    /**
     * The field is nulled before closing, so the next cache call creates a fresh cache even if
     * closing throws. Closing uses AutoCloseable when it is available and otherwise a reflective
     * clear method.
     */
    static synchronized void clearCache() {
        Object current = cache;
        cache = null;
        if (current == null) {
            return;
        }
        try {
            if (current instanceof AutoCloseable closeable) {
                closeable.close();
            } else {
                invoke(current, "clear");
            }
        } catch (Throwable ignored) {
            // Cleanup failures are ignored; the cache reference is already dropped.
        }
    }

    static synchronized boolean cacheCreated() {
        return cache != null;
    }

    @Nullable
    private static synchronized Object cache(Object terrainRepo) {
        if (cache == null) {
            try {
                cache = invoke(terrainRepo, "createSoftCache");
            } catch (Throwable ignored) {
                return null;
            }
        }
        return cache;
    }

    /**
     * Prefers the single-player wrapper when it matches the dimension, then an exact match among
     * the loaded wrappers, then the first loose match, and finally falls back to the single-player
     * wrapper even if it did not match.
     */
    @Nullable
    private static Object resolveLevelWrapper(Object worldProxy, String dimension) {
        // Declared outside the try so that the final fallback can still return the single-player
        // wrapper when it exists but did not match the dimension.
        Object singlePlayerLevel = null;
        try {
            singlePlayerLevel = invoke(worldProxy, "getSinglePlayerLevel");
            if (matches(singlePlayerLevel, dimension)) {
                return singlePlayerLevel;
            }
        } catch (Throwable ignored) {
        }

        Object looseMatch = null;
        try {
            @SuppressWarnings("unchecked")
            Iterable<Object> wrappers = (Iterable<Object>) invoke(worldProxy, "getAllLoadedLevelWrappers");
            if (wrappers != null) {
                // The first exact match ends the search; only the earliest loose match is
                // remembered, so a later exact match still takes precedence over it.
                for (Object wrapper : wrappers) {
                    if (exactMatch(wrapper, dimension)) {
                        return wrapper;
                    }
                    if (looseMatch == null && matches(wrapper, dimension)) {
                        looseMatch = wrapper;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Both values can be null, for example when neither lookup method exists; raycast then
        // reports no_level_wrapper.
        return looseMatch != null ? looseMatch : singlePlayerLevel;
    }

    private static boolean exactMatch(@Nullable Object wrapper, String dimension) {
        return wrapper != null
                && (dimension.equals(invokeString(wrapper, "getDimensionName"))
                    || dimension.equals(invokeString(wrapper, "getDhIdentifier")));
    }

    private static boolean matches(@Nullable Object wrapper, String dimension) {
        if (wrapper == null) {
            return false;
        }
        // Example: "minecraft:the_nether" gives the path "the_nether"; a dimension with no colon
        // is used as its own path.
        String path = dimension.contains(":") ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
        return matches(invokeString(wrapper, "getDimensionName"), dimension, path)
                || matches(invokeString(wrapper, "getDhIdentifier"), dimension, path);
    }

    private static boolean matches(@Nullable String candidate, String dimension, String path) {
        if (candidate == null || candidate.isBlank()) {
            return false;
        }
        // Matching ignores case and also accepts substrings, so a candidate "DIM_the_nether"
        // matches the dimension "minecraft:the_nether" through its path.
        return candidate.equalsIgnoreCase(dimension)
                || candidate.equalsIgnoreCase(path)
                || candidate.toLowerCase(Locale.ROOT).contains(dimension.toLowerCase(Locale.ROOT))
                || candidate.toLowerCase(Locale.ROOT).contains(path.toLowerCase(Locale.ROOT));
    }

    private static Object staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        // getField finds only public fields, including inherited ones; the null receiver works
        // because the field is static.
        return owner.getField(name).get(null);
    }

    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getField(name);
        return field.get(owner);
    }

    private static boolean readBoolean(Object owner, String name) throws ReflectiveOperationException {
        // A null or non-Boolean field value throws here, and raycast's catch turns that into an
        // "exception" failure.
        return (Boolean) read(owner, name);
    }

    private static String readString(@Nullable Object owner, String name) {
        if (owner == null) {
            return "null result";
        }
        try {
            Object value = read(owner, name);
            // A present but null field becomes an empty message rather than the text "null".
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            // The field is missing or not accessible.
            return "unreadable result";
        }
    }

    private static int readInt(Object owner, String name) throws ReflectiveOperationException {
        // Accepts any Number subtype the API stores, truncating it to an int.
        return ((Number) read(owner, name)).intValue();
    }

    private static String invokeString(Object owner, String name) {
        try {
            Object value = invoke(owner, name);
            // Every failure, including a missing method, yields null, so the dimension matchers
            // treat it as no match.
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean invokeBoolean(Object owner, String name) throws ReflectiveOperationException {
        return (Boolean) invoke(owner, name);
    }

    private static Object invoke(Object owner, String name, Object... args) throws ReflectiveOperationException {
        // getMethods lists public methods, including inherited ones, in no specified order;
        // Method.invoke unboxes the boxed double, float and int arguments to the chosen method's
        // parameter types.
        for (Method method : owner.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
