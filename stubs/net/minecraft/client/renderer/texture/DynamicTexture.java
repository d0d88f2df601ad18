// Stand-in for Minecraft's DynamicTexture: a texture over a real NativeImage; upload() counts uploads (nothing goes to a GPU).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private @Nullable NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this.label = label;
        this.pixels = new NativeImage(width, height, clear);
    }

    public @Nullable NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        // Throws on a closed texture, where Minecraft only logs a warning and skips the upload.
        if (pixels == null) throw new IllegalStateException("texture " + label.get() + " is closed");
        uploads++;
    }

    public int uploads() {
        return uploads;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
