// Stand-in for Minecraft's RenderTypes: the render types the mod draws with, each named after its kind and texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public class RenderTypes {
    private static RenderType textured(String kind, Identifier texture) {
        return RenderType.make(kind, RenderSetup.builder(new RenderPipeline(kind))
                .withTexture("Sampler0", texture).createRenderSetup());
    }

    private static RenderType plain(String kind) {
        return RenderType.make(kind, RenderSetup.builder(new RenderPipeline(kind)).createRenderSetup());
    }

    public static RenderType text(Identifier texture) {
        return textured("text", texture);
    }

    public static RenderType entitySolid(Identifier texture) {
        return textured("entity_solid", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return textured("eyes", texture);
    }

    /**
     * This stub ignores u and v, so every energy_swirl type is alike; in Minecraft they offset the
     * scrolling texture.
     */
    public static RenderType energySwirl(Identifier texture, float u, float v) {
        return textured("energy_swirl", texture);
    }

    public static RenderType lightning() {
        return plain("lightning");
    }

    public static RenderType glow() {
        return plain("glow");
    }
}
