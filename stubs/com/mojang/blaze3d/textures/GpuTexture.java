// Stand-in for Mojang's GpuTexture: a format and size; its texels are all zero (nothing draws).
package com.mojang.blaze3d.textures;

public class GpuTexture {
    private final TextureFormat format;
    private final int width;
    private final int height;

    public GpuTexture(TextureFormat format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public TextureFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }
}
