// Stand-in for Minecraft's EntityRenderState: an entity's position, age, light and flags for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public int lightCoords = 0xF000F0;
    public boolean isInvisible;
    public int outlineColor;
}
