package com.example.client.spectate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * A screen whose drawn area may be published as a live feed to other clients
 * (the spectating tablet). The stream client checks this every tick while the
 * screen is open and, while a position is given, captures the framebuffer
 * region and ships it to the server.
 *
 * <p>The position doubles as the stream key: one live feed per source, shared
 * by every client spectating it.
 */
public interface Streamable {

    /** The block this screen is a view of, or null if it should not stream. */
    @Nullable BlockPos streamPos();

    /**
     * What this stream is called to spectators. Defaults to the description
     * id of the block at the stream position.
     */
    default String streamGame() {
        BlockPos pos = streamPos();
        Minecraft mc = Minecraft.getInstance();

        // Without a position or a loaded level, the name is empty.
        if (pos == null || mc.level == null) {
            return "";
        }

        Block block = mc.level.getBlockState(pos).getBlock();

        // This is a translation key, not display text.
        return block.getDescriptionId();
    }

    /**
     * The capture rectangle in GUI coordinates {@code {x, y, w, h}}.
     * By default the whole window.
     */
    default int[] streamRect() {
        Minecraft mc = Minecraft.getInstance();

        // This is the whole window in GUI units. StreamClient clamps it to the framebuffer.
        return new int[]{0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()};
    }
}
