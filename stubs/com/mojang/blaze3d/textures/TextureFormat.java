// Stand-in for Mojang's TextureFormat: pixel formats with their bytes per pixel.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8(4),
    RED8(1);

    private final int blockSize;

    TextureFormat(int blockSize) {
        this.blockSize = blockSize;
    }

    public int blockSize() {
        return blockSize;
    }
}
