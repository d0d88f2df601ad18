// Stand-in for Minecraft's ItemStackRenderState: which stack was resolved for drawing, in which display context; submit is a no-op.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    private @Nullable ItemStack stack;
    private ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public void clear() {
        stack = null;
        displayContext = ItemDisplayContext.NONE;
    }

    public boolean isEmpty() {
        return stack == null || stack.isEmpty();
    }

    void set(ItemStack stack, ItemDisplayContext displayContext) {
        this.stack = stack;
        this.displayContext = displayContext;
    }

    public @Nullable ItemStack stack() {
        return stack;
    }

    public ItemDisplayContext displayContext() {
        return displayContext;
    }

    /** The model's bounds in model units: no models are loaded, so a resolved item is a full unit cube (empty: nothing). */
    public AABB getModelBoundingBox() {
        return isEmpty() ? new AABB(0, 0, 0, 0, 0, 0) : new AABB(0, 0, 0, 1, 1, 1);
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                       int outlineColor) {
    }
}
