// Stand-in for Minecraft's GameRenderer: holds the camera and the (blank) main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera camera;
    private RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.camera = new Camera(minecraft);
    }

    public Camera mainCamera() {
        return camera;
    }

    /** The window-sized colour target; remade when the window size changed. */
    public RenderTarget mainRenderTarget() {
        int w = minecraft.getWindow().getWidth();
        int h = minecraft.getWindow().getHeight();
        if (mainRenderTarget == null || mainRenderTarget.width != w || mainRenderTarget.height != h) {
            mainRenderTarget = new RenderTarget(w, h);
        }
        return mainRenderTarget;
    }
}
