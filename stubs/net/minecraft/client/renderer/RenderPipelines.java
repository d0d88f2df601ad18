// Stand-in for Minecraft's RenderPipelines: the pipelines the mod names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    /** Additive, untextured position-colour quads. */
    public static final RenderPipeline LIGHTNING = new RenderPipeline("lightning");
}
