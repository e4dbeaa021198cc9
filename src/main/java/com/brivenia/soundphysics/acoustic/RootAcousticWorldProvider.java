/*
 * Builds scenes and cadence authorities from whichever level the client holds at call time;
 * neither method reads scene_context. Both stamp their result with
 * ClientChunkMutationTracker.version for that level.
 */
package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.utils.LevelAccessUtils;
import com.brivenia.soundphysics.world.ClientChunkMutationTracker;
import com.brivenia.soundphysics.world.ClientLevelProxy;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Scenes over the level alone, with no sub-level frames.
 */
final class RootAcousticWorldProvider implements AcousticWorldProvider {
    private final AcousticSceneInfo info;

    RootAcousticWorldProvider(AcousticSceneInfo info) {
        this.info = info;
    }

    @Override
    public AcousticCadenceAuthority cadenceAuthority(Minecraft client, AcousticSceneContext scene_context) {
        ClientLevel level = client.level;
        // With no client level, this returns an unavailable authority carrying the reason
        // no_client_level, not null.
        return level == null
                ? AcousticCadenceAuthority.unavailable("no_client_level")
                : AcousticCadenceAuthority.available(level, ClientChunkMutationTracker.version(level), 0L);
    }

    @Override
    @Nullable
    public AcousticScene createScene(Minecraft client, AcousticSceneContext scene_context) {
        ClientLevel level = client.level;
        ClientLevelProxy proxy = LevelAccessUtils.getClientLevelProxy(client, level);
        // No proxy means no scene: null is returned, which callers must expect, as the @Nullable
        // marks.
        if (proxy == null) {
            return null;
        }
        return new RootAcousticScene(new RootAcousticSpace(proxy), info, ClientChunkMutationTracker.version(level),
                List.of(RootAcousticSpace.ID, proxy.acousticGeometryCacheIdentity()), level);
    }
}
