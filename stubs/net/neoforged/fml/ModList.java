// Stand-in for NeoForge's net.neoforged.fml.ModList: the mods the host loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public void add(ModContainer container) {
        // A container with an id already present replaces the earlier one; NeoForge's loader fills
        // its list and offers no such method.
        mods.put(container.getModId(), container);
    }
}
