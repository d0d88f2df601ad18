// Stand-in for Minecraft's ModelFeatureRenderer: only its CrumblingOverlay type (block-breaking cracks) is used.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The block-breaking crack overlay handed to block entity renderers (never drawn here). */
    public record CrumblingOverlay(int progress) {
    }
}
