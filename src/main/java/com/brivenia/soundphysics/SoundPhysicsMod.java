package com.brivenia.soundphysics;

import java.nio.file.Path;

import javax.annotation.Nullable;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import configbuilder.ConfigBuilder;

/**
 * Loader-neutral state of the mod: the active config, which stays null until the loader adapter
 * has loaded it.
 */
public final class SoundPhysicsMod {
    public static final String MODID = "sound_physics_remastered";

    @Nullable
    public static volatile SoundPhysicsConfig CONFIG;
    /**
     * The reflection settings of the loaded config; null until a config is loaded.
     */
    @Nullable
    public static volatile EnvironmentalReflectionField.Settings REFLECTIVITY_CONFIG;
    @Nullable
    private static volatile Path configFolder;

    private SoundPhysicsMod() {
    }

    /**
     * Loads the properties file under the given config folder. A missing file or key gives that
     * entry's default.
     */
    public static SoundPhysicsConfig loadConfig(Path configFolder) {
        // The folder is stored before loading so reloadConfig can read the same file again later.
        SoundPhysicsMod.configFolder = configFolder;
        // CONFIG is swapped in whole, so readers of the volatile field see either the old config
        // or the new one.
        CONFIG = ConfigBuilder.load(ConfigDiagnostics.soundPhysicsConfigPath(configFolder), SoundPhysicsConfig::new);
        // Rebuilt from the default settings on every load, so its values never come from the
        // properties file.
        REFLECTIVITY_CONFIG = new EnvironmentalReflectionField.Settings(EnvironmentalReflectionField.Settings.DEFAULT.reflectivity(),
                EnvironmentalReflectionField.Settings.DEFAULT.cutoffPerBounce(),
                EnvironmentalReflectionField.Settings.DEFAULT.sendScale());
        return CONFIG;
    }

    /**
     * Reads the properties file again and tells every lifecycle owner, so owners that cache
     * config values reapply them.
     */
    public static void reloadConfig() {
        // Copied once into a local so that the null check and the load use the same folder. Before
        // any loadConfig call this is a no-op.
        Path folder = configFolder;
        if (folder != null) {
            loadConfig(folder);
            // Owners are told only after CONFIG has been replaced, so what they reapply is the new
            // values.
            SpraLifecycleCoordinator.onConfigurationReload();
        }
    }
}
