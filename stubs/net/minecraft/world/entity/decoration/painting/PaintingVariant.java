// Stand-in for Minecraft's PaintingVariant: the size and art id of a painting (data-driven in the game).
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.resources.Identifier;

public record PaintingVariant(int width, int height, Identifier assetId) {
}
