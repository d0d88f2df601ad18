/*
 * Animates toys whose item implements HeldUse while they are being used. The first-person pose
 * moves the item's PoseStack, and the third-person pose rewrites the using arm's rotations after
 * the model's earlier posing. Both read the item's Style, ease in over the first five ticks of
 * use, and build their motion from the ticks spent using the item. Nothing is stored between
 * frames.
 */
package com.example.client.prize;

import com.example.prize.HeldUse;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Use animations for held toys ({@link HeldUse}), in first and third person.
 * Purely visual: the poses are applied while rendering.
 */
public final class HeldPoses {
    private HeldPoses() {
    }

    private static HeldUse.@Nullable Style style(ItemStack stack) {
        // Returns null for items that are not HeldUse, and callers treat that as no pose.
        return stack.getItem() instanceof HeldUse h ? h.heldStyle() : null;
    }

    /**
     * First-person item pose while a {@link HeldUse} toy is being used.
     */
    public static void firstPerson(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                                   PoseStack pose) {
        // Reference equality limits the pose to the exact stack being used, not a matching item in
        // the other hand.
        if (!context.firstPerson() || !entity.isUsingItem() || entity.getUseItem() != stack) {
            return;
        }
        HeldUse.Style style = style(stack);
        if (style == null) {
            return;
        }
        // The partial tick keeps the motion smooth between game ticks.
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float t = entity.getTicksUsingItem() + partial;
        // Mirrors x offsets and z rotations for the left hand.
        float side = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND ? 1f : -1f;
        // Ease the pose in over the first five ticks of use.
        float in = ease(Mth.clamp(t / 5f, 0f, 1f));

        switch (style) {
            case LICK -> {
                // Phase runs 0..1 within each CYCLE_LICK ticks.
                float phase = (t % HeldUse.CYCLE_LICK) / HeldUse.CYCLE_LICK;
                float stroke = (float) Math.sin(phase * Math.PI * 2.0);
                // This is -cos of the phase, so it is positive only for phases 0.25 to 0.75 and
                // peaks at 0.5.
                float press = (float) Math.max(0.0, Math.sin(phase * Math.PI * 2.0 - Math.PI / 2.0));
                // Moved toward the face, stroking up and down and pressing in once per cycle.
                pose.translate(-0.50f * side * in, (-0.13f + 0.05f * stroke) * in, (0.14f + 0.07f * press) * in);
                pose.mulPose(Axis.XP.rotationDegrees(-14f * press * in));
                pose.mulPose(Axis.ZP.rotationDegrees(side * 6f * stroke * in));
            }
            case TOOT -> {
                // Two unrelated sine rates make a small jitter that does not visibly repeat.
                float buzz = 0.006f * in;
                pose.translate(-0.48f * side * in + buzz * (float) Math.sin(t * 9.1f),
                        0.26f * in + buzz * (float) Math.sin(t * 12.7f),
                        0.20f * in);
            }
            case SHAKE -> {
                // The shake swing ramps up over six ticks, apart from the ease-in.
                float amp = Mth.clamp(t / 6f, 0f, 1f);
                pose.translate(-0.22f * side * in + 0.07f * amp * (float) Math.sin(t * 2.3f),
                        0.12f * in + 0.05f * amp * (float) Math.sin(t * 4.6f + 1f),
                        0.08f * in);
                pose.mulPose(Axis.ZP.rotationDegrees(20f * amp * (float) Math.sin(t * 2.3f)));
                pose.mulPose(Axis.XP.rotationDegrees(10f * amp * (float) Math.sin(t * 4.6f)));
            }
        }
    }

    /** Hermite ease, 0→1, zero slope at both ends. */
    private static float ease(float x) {
        // ease(0.5) = 0.25 × 2 = 0.5.
        return x * x * (3f - 2f * x);
    }

    /** Third-person arm pose for the arm using a {@link HeldUse} toy. */
    public static void thirdPerson(HumanoidRenderState state, HumanoidModel<?> model) {
        if (!state.isUsingItem) {
            return;
        }
        // The off hand uses the arm opposite the main arm. With a right main arm, the off hand is
        // the left arm.
        HumanoidArm arm = state.useItemHand == InteractionHand.MAIN_HAND
                ? state.mainArm : state.mainArm.getOpposite();
        var held = arm == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack;
        var style = held == null ? null : style(held);
        if (style == null) {
            return;
        }
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        // Whole ticks only, since no partial tick is added here.
        float t = state.ticksUsingItem;
        float in = ease(Mth.clamp(t / 5f, 0f, 1f));
        // Rotations are in radians; the head pitch is clamped before the arm follows it.
        float headPitch = Mth.clamp(model.head.xRot, -1.2f, 1.2f);
        switch (style) {
            case LICK -> {
                float phase = (t % HeldUse.CYCLE_LICK) / HeldUse.CYCLE_LICK;
                float stroke = (float) Math.sin(phase * Math.PI * 2.0);
                // Blends from the rotation set earlier toward the target, so at in = 0 the arm is
                // unchanged.
                part.xRot = Mth.lerp(in, part.xRot, headPitch * 0.6f - 1.05f + 0.12f * stroke);
                part.yRot = Mth.lerp(in, part.yRot, model.head.yRot - side * 0.42f);
                part.zRot = Mth.lerp(in, part.zRot, 0f);
                // The head dips during the press half of each lick cycle.
                model.head.xRot += 0.10f * (float) Math.max(0.0,
                        Math.sin(phase * Math.PI * 2.0 - Math.PI / 2.0)) * in;
            }
            case TOOT -> {
                // Raised to the mouth with a small buzz.
                float buzz = 0.020f * (float) Math.sin(t * 11f);
                part.xRot = Mth.lerp(in, part.xRot, headPitch - 1.48f + buzz);
                part.yRot = Mth.lerp(in, part.yRot, model.head.yRot - side * 0.52f);
                part.zRot = Mth.lerp(in, part.zRot, 0f);
            }
            case SHAKE -> {
                float amp = Mth.clamp(t / 6f, 0f, 1f);
                // These are assigned directly rather than blended. The arm takes the shake pose
                // from the first tick, and only the swing amplitude ramps in.
                part.xRot = -0.95f + 0.40f * amp * (float) Math.sin(t * 2.3f);
                part.yRot = -side * 0.25f;
                part.zRot = side * 0.12f * amp * (float) Math.sin(t * 4.6f);
            }
        }
    }
}
