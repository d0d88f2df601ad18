// Stand-in for Minecraft's Camera: placed at the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 position() {
        Entity entity = minecraft.getCameraEntity();
        return entity == null ? Vec3.ZERO : entity.getEyePosition();
    }
}
