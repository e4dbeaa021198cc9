// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton holding the level,
// the player, the game renderer with its camera and the sound manager. Where the mod's mixins would, a level change and a resource
// reload call the mod's lifecycle entry points.
package net.minecraft.client;

import javax.annotation.Nullable;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    public final GameRenderer gameRenderer = new GameRenderer();
    private final SoundManager soundManager = new SoundManager();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * The camera always follows the player here.
     */
    @Nullable
    public LocalPlayer getCameraEntity() {
        return player;
    }

    /**
     * Joins a level, or replaces the current one.
     */
    public void setLevel(ClientLevel newLevel) {
        SpraLifecycleCoordinator.onWorldChanged("Minecraft.setLevel");
        level = newLevel;
        // Only in this stub does joining a level create the player. In Minecraft, the client's
        // login packet handling creates it after setting the level.
        if (player == null) {
            player = new LocalPlayer();
        }
    }

    /**
     * Leaves the server: NeoForge posts the logout, then the level and player are dropped.
     */
    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        soundManager.stopAll();
        level = null;
        player = null;
    }

    /**
     * Reloads resources: the mod's config, then the sound system.
     */
    public void reloadResourcePacks() {
        SoundPhysicsMod.reloadConfig();
        soundManager.reload();
    }
}
