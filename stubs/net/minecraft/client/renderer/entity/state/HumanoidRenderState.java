// Stand-in for Minecraft's HumanoidRenderState: the arm, held items and item use of a humanoid for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class HumanoidRenderState extends EntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public @Nullable ItemStack rightHandItemStack;
    public @Nullable ItemStack leftHandItemStack;
    public boolean isUsingItem;
    public InteractionHand useItemHand = InteractionHand.MAIN_HAND;
    public float ticksUsingItem;
    public float attackTime;
    public boolean isPassenger;
}
