// Stand-in for Fabric's ArmorRenderer: keeps the armour renderer factory of each item; submitTransformCopyingModel copies the body pose onto the armour model, then submits it (a no-op draw).
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

/**
 * Keeps one armour renderer factory per item in a public map on the interface, unlike Fabric,
 * whose registry sits behind register, and copies the body model's pose onto the armour model
 * before submitting it.
 */
@FunctionalInterface
public interface ArmorRenderer {
    /** Registered armour renderer factories by item. */
    Map<Item, Factory> FACTORIES = new LinkedHashMap<>();

    static void register(Factory factory, ItemLike... items) {
        for (ItemLike item : items) {
            if (FACTORIES.putIfAbsent(item.asItem(), factory) != null) {
                throw new IllegalArgumentException("Custom armor renderer already exists for " + item.asItem());
            }
        }
    }

    static <S, T> void submitTransformCopyingModel(Model<? super S> source, S sourceState, Model<? super T> target,
                                                   T targetState, boolean useItemGlint, SubmitNodeCollector collector,
                                                   PoseStack poseStack, RenderType renderType, int light, int overlay,
                                                   int tint, @Nullable TextureAtlasSprite sprite, int outlineColor,
                                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        if (source instanceof HumanoidModel<?> from && target instanceof HumanoidModel<?> to) {
            from.copyPropertiesTo(to);
        } else {
            copyParts(source.root(), target.root());
        }
        collector.submitModel(target, targetState, poseStack, renderType, light, overlay, tint, sprite, outlineColor,
                crumblingOverlay);
    }

    private static void copyParts(ModelPart from, ModelPart to) {
        to.copyFrom(from);
        for (Map.Entry<String, ModelPart> child : from.children().entrySet()) {
            ModelPart other = to.children().get(child.getKey());
            if (other != null) copyParts(child.getValue(), other);
        }
    }

    void render(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, HumanoidRenderState state,
                EquipmentSlot slot, int light, HumanoidModel<HumanoidRenderState> contextModel);

    @FunctionalInterface
    interface Factory {
        ArmorRenderer createArmorRenderer(EntityRendererProvider.Context context);
    }
}
