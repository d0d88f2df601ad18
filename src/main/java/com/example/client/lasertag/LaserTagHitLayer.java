/*
 * Adds an overlay layer to player renderers that redraws the parent player model in the hit-flash
 * colour. register() hooks Fabric's layer registration event. submit() then runs for each rendered
 * player and looks up the tint by entity id on every call, so the flash appears and fades as
 * ClientLaserTag reports.
 */
package com.example.client.lasertag;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Tints a struck player with the hit-flash colour from {@link ClientLaserTag}.
 * It reuses the player's own body texture through {@code RenderTypes.eyes},
 * drawn full-bright on top of the normal model.
 */
public final class LaserTagHitLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public LaserTagHitLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    public static void register() {
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Only avatar (player) renderers get the layer; the cast matches the render state and
            // model type those renderers use.
            if (renderer instanceof AvatarRenderer<?> avatar) {
                helper.register(new LaserTagHitLayer(
                        (RenderLayerParent<AvatarRenderState, PlayerModel>) avatar));
            }
        });
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        // Invisible players get no flash, so hits cannot reveal them.
        if (state.isInvisible) return;
        int tint = ClientLaserTag.hitFlashTint(state.id);
        // A tint of 0 means no active flash, and the extra pass is skipped.
        if (tint == 0) return;
        // 15728880 is the packed full-bright light value and replaces the light passed in; the
        // state's outline colour is passed through unchanged.
        collector.submitModel(
                getParentModel(),
                state,
                poseStack,
                RenderTypes.eyes(state.skin.body().texturePath()),
                15728880,
                OverlayTexture.NO_OVERLAY,
                tint,
                null,
                state.outlineColor,
                null
        );
    }
}
