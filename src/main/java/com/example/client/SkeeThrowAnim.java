package com.example.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The skee-ball throwing arm of the local player (called from the player model's setupAnim):
 * while a throw is held the main arm hangs drawn back, and after the release it swings through
 * underhand for {@link ClientSkee#SWING_TICKS} ticks.
 */
public final class SkeeThrowAnim {

    /** The arm drawn back, and where the underhand swing ends (radians, about x). */
    private static final float BACK = 0.9F;
    private static final float THROUGH = -1.3F;

    private SkeeThrowAnim() {}

    public static void apply(AvatarRenderState state, HumanoidModel<?> model) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || state.id != mc.player.getId() || ClientSkee.lane() == null) {
            return;
        }
        float x;
        if (ClientSkee.charging()) {
            x = BACK;
        } else if (ClientSkee.sinceThrow() < ClientSkee.SWING_TICKS) {
            float t = ClientSkee.sinceThrow() / (float) ClientSkee.SWING_TICKS;
            x = BACK + (THROUGH - BACK) * t;
        } else {
            return;
        }
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        if (right) {
            model.rightArm.xRot = x;
            model.rightArm.yRot = 0.0F;
            model.rightArm.zRot = 0.05F;
        } else {
            model.leftArm.xRot = x;
            model.leftArm.yRot = 0.0F;
            model.leftArm.zRot = -0.05F;
        }
    }
}
