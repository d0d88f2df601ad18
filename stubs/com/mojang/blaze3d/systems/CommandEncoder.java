// Stand-in for Mojang's CommandEncoder: a texture-to-buffer copy writes the texture's blank (zero) texels, then runs the callback.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;

public class CommandEncoder {
    /**
     * Writes zeros and calls back at once; the real encoder copies the texels and calls back when
     * the copy is done.
     */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable callback,
                                    int mipLevel, int x, int y, int width, int height) {
        long bytes = (long) width * height * texture.getFormat().blockSize();
        if (x < 0 || y < 0 || x + width > texture.getWidth(mipLevel) || y + height > texture.getHeight(mipLevel)) {
            throw new IllegalArgumentException("copy region outside the texture");
        }
        if (offset + bytes > buffer.size()) throw new IllegalArgumentException("buffer too small for the copy");
        buffer.write(offset, ByteBuffer.allocate(Math.toIntExact(bytes)));
        callback.run();
    }
}
