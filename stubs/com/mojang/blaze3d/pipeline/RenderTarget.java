// Stand-in for Mojang's RenderTarget: a colour target of a size; nothing is drawn, so its texture stays blank.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class RenderTarget {
    public int width;
    public int height;
    private final GpuTexture colorTexture;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTexture = new GpuTexture(TextureFormat.RGBA8, width, height);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }
}
