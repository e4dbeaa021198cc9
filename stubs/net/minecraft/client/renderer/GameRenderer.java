// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: it holds the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public final class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
