package com.example.client.disco;

import com.example.client.mixin.RenderTypeInvoker;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * The disco effects' own render type: additive, untextured position-colour quads, so the floor
 * flashes and the ball's beams glow on top of whatever is under them.
 */
public final class DiscoRenderTypes {
    private static RenderType glow;

    private DiscoRenderTypes() {
    }

    /** The glow render type, made once through {@link RenderTypeInvoker}. */
    public static RenderType glow() {
        if (glow == null) {
            glow = RenderTypeInvoker.minigamesarcade$create("minigamesarcade_disco_glow",
                    RenderSetup.builder(RenderPipelines.LIGHTNING).createRenderSetup());
        }
        return glow;
    }
}
