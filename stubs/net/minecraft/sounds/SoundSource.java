// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (sound categories).
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE;

    public String getName() {
        // Gives plural names such as "blocks", where Minecraft returns "block", "record" and
        // "player".
        return name().toLowerCase(Locale.ROOT);
    }
}
