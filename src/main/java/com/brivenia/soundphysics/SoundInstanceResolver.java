/*
 * Finds the sound a wrapper SoundInstance actually plays by following its fields through
 * reflection, and reports facts about both ends. The public resolve seeds an identity set, a path
 * list and a ResolutionProgress, then the private resolve walks one field per step until it
 * reaches a sound that isn't a wrapper, a cycle or the depth cap. findNestedSound chooses the
 * field to follow, trying the preferred names first and then every field. The ResolvedSound it
 * returns packs the original and effective sounds, their IDs and class names, tickable and looping
 * flags, the unwrap path and whether the result counts as resolved.
 */
package com.brivenia.soundphysics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

public final class SoundInstanceResolver {
    /**
     * Fully qualified class name that isMovingSoundInstanceDelegate matches exactly; a name ending
     * in ".MovingSoundInstanceDelegate", or a class with that simple name, matches as well.
     */
    public static final String SABLE_MOVING_SOUND_INSTANCE_DELEGATE =
            "dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate";

    /**
     * The original sound sits at depth 0, so at most four field hops are followed; whatever is
     * reached at depth 4 gets a "[maxDepth]" path entry and is returned without being unwrapped
     * further.
     */
    public static final int MAX_UNWRAP_DEPTH = 4;
    /**
     * Tried in this order before any other field is scanned. In the later all-fields scan, these
     * are also the only field names whose Supplier values get called.
     */
    private static final List<String> PREFERRED_FIELD_NAMES = List.of(
            "instance",
            "sound",
            "soundInstance",
            "delegate",
            "wrapped",
            "wrappedSound",
            "inner",
            "source");

    private SoundInstanceResolver() {
    }

    /**
     * A null sound returns at once with every reference null, every flag false, state UNRESOLVED
     * and the path "null".
     */
    public static ResolvedSound resolve(@Nullable SoundInstance sound) {
        if (sound == null) {
            return new ResolvedSound(null, null, null, null, null, false, false,
                    false, false, false, SemanticState.UNRESOLVED, false, "null");
        }

        // Uses identity rather than equals, so a SoundInstance that overrides equals can't make
        // two distinct wrappers look like a cycle, or hide a real one.
        Set<SoundInstance> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> path = new ArrayList<>();
        ResolutionProgress progress = new ResolutionProgress();
        SoundInstance effective = resolve(sound, seen, path, progress, 0);
        LoopingResolution looping = safeLooping(effective);
        // If a moving delegate was passed through but the sound it led to can't report isLooping,
        // the result is marked UNRESOLVED even though unwrapping finished.
        if (!looping.resolved() && progress.delegatingClassName != null) {
            progress.semanticState = SemanticState.UNRESOLVED;
        }
        // Reference comparison. For a cycle A -> B -> A, resolution returns A itself, so unwrapped
        // is false even though the path reads "A.x -> B.y -> A[cycle]".
        boolean unwrapped = effective != sound;

        // positionalTickable is true if either the wrapper or the sound it leads to is tickable,
        // while underlyingTickable looks only at the effective sound. With no hop the path is
        // "self"; one hop through a field "sound" of class FooWrapper gives "FooWrapper.sound".
        return new ResolvedSound(sound, effective, safeLocation(effective), safeClassName(effective),
                progress.delegatingClassName, safeRelative(effective), safeNoAttenuation(effective),
                sound instanceof TickableSoundInstance || effective instanceof TickableSoundInstance,
                effective instanceof TickableSoundInstance, looping.looping(), progress.semanticState,
                unwrapped, path.isEmpty() ? "self" : String.join(" -> ", path));
    }

    /**
     * One unwrap step. It records the first moving delegate it sees, then stops on a revisit, the
     * depth cap, a missing inner sound or a self-reference, and otherwise adds a path entry and
     * recurses one level deeper.
     */
    private static SoundInstance resolve(SoundInstance current,
                                         Set<SoundInstance> seen,
                                         List<String> path,
                                         ResolutionProgress progress,
                                         int depth) {
        boolean movingDelegate = isMovingSoundInstanceDelegate(current.getClass());
        // Only the outermost moving delegate is kept; later ones met deeper in the chain don't
        // replace it.
        if (progress.delegatingClassName == null && movingDelegate) {
            progress.delegatingClassName = current.getClass().getName();
        }

        // This check comes before the depth check, so a revisited sound is reported as "[cycle]"
        // even when it also sits at the cap.
        if (!seen.add(current)) {
            if (movingDelegate || progress.delegatingClassName != null) {
                progress.semanticState = SemanticState.UNRESOLVED;
            }
            path.add(shortName(current) + "[cycle]");
            return current;
        }
        if (depth >= MAX_UNWRAP_DEPTH) {
            if (movingDelegate || progress.delegatingClassName != null) {
                progress.semanticState = SemanticState.UNRESOLVED;
            }
            path.add(shortName(current) + "[maxDepth]");
            return current;
        }

        NestedSound nested = findNestedSound(current);
        if (nested == null) {
            // Reaching a sound that holds no inner sound is the normal end of unwrapping. It only
            // counts as a failure when that sound is itself a moving delegate that should have
            // held one.
            if (movingDelegate) {
                progress.semanticState = SemanticState.UNRESOLVED;
                path.add(shortName(current) + "[unresolved]");
            }
            return current;
        }
        // Catches a field that points back at its owner before recursing, so the path can name
        // that field. The seen set would also stop it one level later, but without the field name.
        if (nested.sound() == current) {
            if (movingDelegate || progress.delegatingClassName != null) {
                progress.semanticState = SemanticState.UNRESOLVED;
            }
            path.add(shortName(current) + "." + nested.path() + "[cycle]");
            return current;
        }

        path.add(shortName(current) + "." + nested.path());
        return resolve(nested.sound(), seen, path, progress, depth + 1);
    }

    /**
     * Gives the first inner SoundInstance found in the sound's fields, or null. Only classes that
     * look like wrappers by name are searched at all.
     */
    @Nullable
    private static NestedSound findNestedSound(SoundInstance sound) {
        Class<?> type = sound.getClass();
        if (!isWrapperCandidate(type)) {
            return null;
        }

        // findField gives the nearest declaration of each name in the class hierarchy, so a
        // subclass field hides a superclass field with the same name here.
        for (String fieldName : PREFERRED_FIELD_NAMES) {
            Field field = findField(type, fieldName);
            NestedSound nested = nestedFromField(sound, field, fieldName, true);
            if (nested != null) {
                return nested;
            }
        }

        // Fallback scan in allFields order: subclass fields first, then superclass fields, each
        // class's own fields in whatever order the JVM lists them. Static fields are included.
        for (Field field : allFields(type)) {
            NestedSound nested = nestedFromField(sound, field, field.getName(), false);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Reads one field of owner and returns its value when that value is a SoundInstance. When
     * preferred is true, or the field name is in the preferred list, it also accepts a Supplier
     * and calls it once, appending ".get()" to the path.
     */
    @Nullable
    private static NestedSound nestedFromField(SoundInstance owner,
                                               @Nullable Field field,
                                               String path,
                                               boolean preferred) {
        // A missing field or a primitive field can't hold a sound, so these are skipped before any
        // reflective access.
        if (field == null || field.getType().isPrimitive()) {
            return null;
        }
        try {
            // setAccessible can throw for classes in closed modules, and supplier.get() can throw
            // too; the catch below turns either into "no nested sound".
            field.setAccessible(true);
            Object value = field.get(owner);
            if (value instanceof SoundInstance soundInstance) {
                return new NestedSound(soundInstance, path);
            }
            if ((preferred || isTrustedSupplierField(field.getName())) && value instanceof Supplier<?> supplier) {
                Object supplied = supplier.get();
                if (supplied instanceof SoundInstance suppliedSound) {
                    return new NestedSound(suppliedSound, path + ".get()");
                }
            }
        } catch (Throwable ignored) {
            // Fields that cannot be read are treated as holding no nested sound.
        }
        return null;
    }

    /**
     * Walks up from type to just below Object and returns the first class's field with this name,
     * or null when none declares it.
     */
    @Nullable
    private static Field findField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Collects the declared fields of type and of each superclass except Object, subclass first;
     * shadowed fields with the same name all appear.
     */
    private static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            fields.addAll(List.of(current.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * Limits Supplier calls in the all-fields scan to fields whose name is in the preferred list.
     */
    private static boolean isTrustedSupplierField(String fieldName) {
        return PREFERRED_FIELD_NAMES.contains(fieldName);
    }

    /**
     * A null name returns false. Besides the exact constant, any name ending in
     * ".MovingSoundInstanceDelegate" matches, such as a class of that name in another package.
     */
    public static boolean isMovingSoundInstanceDelegate(@Nullable String className) {
        return SABLE_MOVING_SOUND_INSTANCE_DELEGATE.equals(className)
                || className != null && className.endsWith(".MovingSoundInstanceDelegate");
    }

    /**
     * The simple-name check also catches nested classes: for "a.Outer$MovingSoundInstanceDelegate"
     * the full name ends in "$…" rather than ".…", but getSimpleName still matches.
     */
    private static boolean isMovingSoundInstanceDelegate(Class<?> type) {
        return isMovingSoundInstanceDelegate(type.getName()) || "MovingSoundInstanceDelegate".equals(type.getSimpleName());
    }

    private static boolean isWrapperCandidate(Class<?> type) {
        if (isMovingSoundInstanceDelegate(type)) {
            return true;
        }
        // The whole fully qualified name is checked, package included, so a class inside a package
        // named "...delegate..." also counts. Locale.ROOT keeps lowercasing independent of the
        // default locale.
        String name = type.getName().toLowerCase(Locale.ROOT);
        return name.contains("delegate") || name.contains("wrapper") || name.contains("wrapped");
    }

    /**
     * Any Throwable from getLocation yields null instead of breaking resolution.
     */
    @Nullable
    private static ResourceLocation safeLocation(@Nullable SoundInstance sound) {
        if (sound == null) {
            return null;
        }
        try {
            return sound.getLocation();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static String safeClassName(@Nullable SoundInstance sound) {
        return sound == null ? null : sound.getClass().getName();
    }

    private static boolean safeRelative(@Nullable SoundInstance sound) {
        if (sound == null) {
            return false;
        }
        try {
            return sound.isRelative();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean safeNoAttenuation(@Nullable SoundInstance sound) {
        if (sound == null) {
            return false;
        }
        try {
            return sound.getAttenuation() == SoundInstance.Attenuation.NONE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The second flag separates "not looping" from "could not ask": a null sound or a throwing
     * isLooping gives (false, false).
     */
    private static LoopingResolution safeLooping(@Nullable SoundInstance sound) {
        if (sound == null) {
            return new LoopingResolution(false, false);
        }
        try {
            return new LoopingResolution(sound.isLooping(), true);
        } catch (Throwable ignored) {
            return new LoopingResolution(false, false);
        }
    }

    /**
     * "com.example.FooWrapper" becomes "FooWrapper"; a nested class keeps its "Outer$Inner" form
     * because only the last '.' is cut.
     */
    private static String shortName(SoundInstance sound) {
        String className = sound.getClass().getName();
        int index = className.lastIndexOf('.');
        return index < 0 ? className : className.substring(index + 1);
    }

    /**
     * path is the field name, with ".get()" appended when the sound came from a Supplier.
     */
    private record NestedSound(SoundInstance sound, String path) {
    }

    public enum SemanticState {
        RESOLVED,
        UNRESOLVED
    }

    private record LoopingResolution(boolean looping, boolean resolved) {
    }

    /**
     * Mutable state shared by every recursive step of a single resolve call; each step may only
     * lower the state from RESOLVED to UNRESOLVED.
     */
    private static final class ResolutionProgress {
        @Nullable
        private String delegatingClassName;
        private SemanticState semanticState = SemanticState.RESOLVED;
    }

    public record ResolvedSound(
            @Nullable SoundInstance original,
            @Nullable SoundInstance effective,
            @Nullable ResourceLocation soundId,
            @Nullable String className,
            @Nullable String delegatingClassName,
            boolean relative,
            boolean noAttenuation,
            boolean positionalTickable,
            boolean underlyingTickable,
            boolean underlyingLooping,
            SemanticState semanticState,
            boolean unwrapped,
            String unwrapPath) {
        /**
         * Short form: one tickable flag fills the positional, underlying and looping slots alike,
         * and the state is always RESOLVED.
         */
        public ResolvedSound(@Nullable SoundInstance original,
                             @Nullable SoundInstance effective,
                             @Nullable ResourceLocation soundId,
                             @Nullable String className,
                             @Nullable String delegatingClassName,
                             boolean relative,
                             boolean noAttenuation,
                             boolean tickable,
                             boolean unwrapped,
                             String unwrapPath) {
            this(original, effective, soundId, className, delegatingClassName, relative, noAttenuation,
                    tickable, tickable, tickable, SemanticState.RESOLVED, unwrapped, unwrapPath);
        }

        /**
         * Chosen over the canonical constructor by its boolean eleventh argument: true maps to
         * RESOLVED and false to UNRESOLVED.
         */
        public ResolvedSound(@Nullable SoundInstance original,
                             @Nullable SoundInstance effective,
                             @Nullable ResourceLocation soundId,
                             @Nullable String className,
                             @Nullable String delegatingClassName,
                             boolean relative,
                             boolean noAttenuation,
                             boolean positionalTickable,
                             boolean underlyingTickable,
                             boolean underlyingLooping,
                             boolean semanticResolved,
                             boolean unwrapped,
                             String unwrapPath) {
            this(original, effective, soundId, className, delegatingClassName, relative, noAttenuation,
                    positionalTickable, underlyingTickable, underlyingLooping,
                    semanticResolved ? SemanticState.RESOLVED : SemanticState.UNRESOLVED,
                    unwrapped, unwrapPath);
        }

        /**
         * Recomputed from the original sound on each call rather than stored; gives null when
         * original is null or getLocation throws.
         */
        @Nullable
        public ResourceLocation originalSoundId() {
            return SoundInstanceResolver.safeLocation(original);
        }

        @Nullable
        public String originalClassName() {
            return SoundInstanceResolver.safeClassName(original);
        }

        /**
         * Both this and tickable report positionalTickable, which is true when either the original
         * or the effective sound is tickable.
         */
        public boolean wrapperTickable() {
            return positionalTickable;
        }

        public boolean tickable() {
            return positionalTickable;
        }

        public boolean underlyingIsLooping() {
            return underlyingLooping;
        }

        public boolean resolved() {
            return semanticState == SemanticState.RESOLVED;
        }

        public boolean unresolved() {
            return semanticState == SemanticState.UNRESOLVED;
        }

        public boolean semanticResolved() {
            return resolved();
        }

        public boolean semanticUnresolved() {
            return unresolved();
        }

        /**
         * The outermost moving delegate's class name wins when there is one; otherwise the
         * effective sound's class name is used, and that is null only for a null input.
         */
        @Nullable
        public String policyClassName() {
            return delegatingClassName == null ? className : delegatingClassName;
        }
    }
}
