package com.example.client.lasertag;

import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.network.LaserTagNetworking;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the laser vest's chest piece in three passes: the plain shell texture,
 * an accent texture tinted with the wearer's team colour and a brightness chosen
 * from the wearer's {@link ClientLaserTag} flags, and a full-bright hit flash over
 * the shell while a flash tint is active. Slim player skins use the slim armour model.
 */
public final class LaserVestRenderer implements ArmorRenderer {

    private static final Identifier SHELL =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/entity/equipment/humanoid/laser_vest.png");
    // Accent layer, tinted per wearer at render time.
    private static final Identifier ACCENTS =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/entity/laser_vest_glow.png");

    private final HumanoidModel<HumanoidRenderState> chest;
    private final HumanoidModel<HumanoidRenderState> chestSlim;

    private LaserVestRenderer(EntityRendererProvider.Context context) {
        this.chest = ArmorModelSet
                .bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), HumanoidModel::new)
                .chest();
        this.chestSlim = ArmorModelSet
                .bake(ModelLayers.PLAYER_SLIM_ARMOR, context.getModelSet(), HumanoidModel::new)
                .chest();
    }

    /** Binds this renderer to the vest item. */
    public static void register() {
        ArmorRenderer.register(LaserVestRenderer::new, ModLaserTag.LASER_VEST);
    }

    @Override
    public void render(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack,
                       HumanoidRenderState state, EquipmentSlot slot, int light,
                       HumanoidModel<HumanoidRenderState> model) {
        if (slot != EquipmentSlot.CHEST || state.isInvisible) return;
        // Integer.MIN_VALUE marks a wearer that is not an avatar. Such a wearer reads team 0 and
        // flags 0 and gets no hit flash.
        int id = state instanceof AvatarRenderState a ? a.id : Integer.MIN_VALUE;
        int team = id == Integer.MIN_VALUE ? 0 : ClientLaserTag.teamOf(id);
        int flags = id == Integer.MIN_VALUE ? 0 : ClientLaserTag.flagsOf(id);
        float t = state.ageInTicks;

        // Alpha is stripped here so scale() and mix() work on RGB only. Full alpha is added back
        // at submit.
        int color = ArcadeEconomy.laserTeamColor(team) & 0xFFFFFF;
        float bright;
        // The flags are checked in precedence order: out, then disabled, then shield. Only the
        // first set bit decides the look.
        if ((flags & LaserTagNetworking.F_OUT) != 0) {                  // flag 2: dim grey
            bright = 0.18F;
            color = 0x707070;
        } else if ((flags & LaserTagNetworking.F_DISABLED) != 0) {           // flag 1: blink the team colour
            // t / 5 switches every 5 ticks. Ticks 0-4 are bright, ticks 5-9 are dim, and so on.
            bright = ((int) (t / 5.0F) % 2 == 0) ? 0.85F : 0.3F;
        } else if ((flags & LaserTagNetworking.F_SHIELD) != 0) {           // flag 4: bright, blended toward white
            bright = 0.85F;
            // For example, 0xFF0000 mixed 0.35 toward white gives green and blue of (int) (255 *
            // 0.35) = 89, so 0xFF5959.
            color = mix(color, 0xFFFFFF, 0.35F);
        } else if (team == 0) {                  // no team: half-lit
            bright = 0.55F;
        } else {
            bright = 0.85F;
        }

        // Slim skins use the slim armour model, so the vest follows the narrower arms.
        boolean slim = state instanceof AvatarRenderState av && av.skin.model() == PlayerModelType.SLIM;
        HumanoidModel<HumanoidRenderState> armor = slim ? chestSlim : chest;
        // The passes below are submitted in order: the shell, then the accents over it, then the
        // flash over both.
        int outline = state.outlineColor;

        // Shell: untinted.
        ArmorRenderer.submitTransformCopyingModel(
                model, state, armor, state, false, collector, poseStack,
                RenderTypes.armorCutoutNoCull(SHELL), light, OverlayTexture.NO_OVERLAY, -1, null, outline, null);

        // Accents: tinted with the team colour at the chosen brightness.
        ArmorRenderer.submitTransformCopyingModel(
                model, state, armor, state, false, collector, poseStack,
                RenderTypes.armorCutoutNoCull(ACCENTS), light, OverlayTexture.NO_OVERLAY,
                0xFF000000 | scale(color, bright), null, outline, null);

        // Hit flash: the shell again, full-bright and tinted with the flash colour.
        int flash = id == Integer.MIN_VALUE ? 0 : ClientLaserTag.hitFlashTint(id);
        // As in LaserTagHitLayer, a tint of 0 means no flash. 15728880 is the full-bright packed
        // light.
        if (flash != 0) {
            ArmorRenderer.submitTransformCopyingModel(
                    model, state, armor, state, false, collector, poseStack,
                    RenderTypes.eyes(SHELL), 15728880, OverlayTexture.NO_OVERLAY,
                    flash, null, outline, null);
        }
    }

    /** A 0xRRGGBB colour dimmed by {@code f}, clamped to 0..1. */
    private static int scale(int rgb, float f) {
        // Channels are truncated. For example, 0x3366FF at 0.5 gives 0x19337F, because 127.5
        // becomes 127.
        f = Math.max(0.0F, Math.min(1.0F, f));
        return (int) (((rgb >> 16) & 0xFF) * f) << 16
                | (int) (((rgb >> 8) & 0xFF) * f) << 8
                | (int) ((rgb & 0xFF) * f);
    }

    /**
     * This blends each channel linearly: t = 0 gives a and t = 1 gives b. Results are truncated,
     * and alpha is dropped.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
