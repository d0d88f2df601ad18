// Stand-in for Minecraft's AnimationUtils: arm poses shared by models (here, holding a crossbow-like item in both hands).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class AnimationUtils {
    /**
     * Both arms raised along the head's pitch toward the aim: the holding arm points straight ahead,
     * the supporting arm crosses in under it.
     */
    public static void animateCrossbowHold(ModelPart rightArm, ModelPart leftArm, ModelPart head, boolean rightHanded) {
        ModelPart holding = rightHanded ? rightArm : leftArm;
        ModelPart support = rightHanded ? leftArm : rightArm;
        float side = rightHanded ? 1f : -1f;
        holding.yRot = head.yRot - side * 0.3f;
        support.yRot = head.yRot + side * 0.6f;
        holding.xRot = head.xRot - (float) Math.PI / 2f + 0.1f;
        support.xRot = head.xRot - 1.5f;
    }
}
