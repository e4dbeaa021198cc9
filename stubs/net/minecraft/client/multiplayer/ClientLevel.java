// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the level the client shows.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    public ClientLevel(ResourceLocation dimension) {
        super(dimension);
    }
}
