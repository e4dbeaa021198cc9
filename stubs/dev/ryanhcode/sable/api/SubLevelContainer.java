// Stand-in for Sable's sub-level container: the sub-levels of one level.
package dev.ryanhcode.sable.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public final class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final List<SubLevel> subLevels = new CopyOnWriteArrayList<>();

    @Nullable
    public static synchronized SubLevelContainer get(Level level) {
        return CONTAINERS.get(level);
    }

    public static synchronized SubLevelContainer getOrCreate(Level level) {
        return CONTAINERS.computeIfAbsent(level, key -> new SubLevelContainer());
    }

    public Collection<SubLevel> subLevels() {
        return List.copyOf(subLevels);
    }

    public void add(SubLevel subLevel) {
        subLevels.add(subLevel);
    }
}
