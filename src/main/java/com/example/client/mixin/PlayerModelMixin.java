/*
 * Runs after the player model's own animation setup, so vanilla arm and head rotations are already
 * set when it changes them. When either hand holds the laser gun and the player is not using an
 * item, swinging or riding, it swaps in the crossbow-hold pose for both arms and the head. It then
 * applies the skee throw and held-toy poses in that order, so each later step can overwrite arm
 * rotations set by an earlier one.
 */
package com.example.client.mixin;

import com.example.ModLaserTag;
import com.example.client.SkeeThrowAnim;
import com.example.client.prize.HeldPoses;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void minigamesarcade$skeeThrow(AvatarRenderState state, CallbackInfo ci) {
        // The mixin class is not a model type at compile time, so `this` is cast through Object to
        // reach the arms and head of the patched player model.
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        boolean right = state.rightHandItemStack != null && state.rightHandItemStack.is(ModLaserTag.LASER_GUN);
        boolean left = state.leftHandItemStack != null && state.leftHandItemStack.is(ModLaserTag.LASER_GUN);
        // attackTime above zero means a swing is in progress, and that swing animation is left
        // alone.
        if ((right || left) && !state.isUsingItem && state.attackTime <= 0.0F && !state.isPassenger) {
            // The right arm leads when only the right hand holds a gun, or when both do and the
            // main arm is right. With a gun in the left hand only, this is false.
            boolean rightHanded = right && (!left || state.mainArm == HumanoidArm.RIGHT);
            AnimationUtils.animateCrossbowHold(model.rightArm, model.leftArm, model.head, rightHanded);
        }
        // These run after the crossbow pose, so any arm rotation they set replaces it.
        SkeeThrowAnim.apply(state, model);
        // Held toys in use get their third-person arm pose.
        HeldPoses.thirdPerson(state, model);
    }
}
