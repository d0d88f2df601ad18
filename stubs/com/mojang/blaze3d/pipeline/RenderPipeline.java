// Stand-in for Mojang's RenderPipeline: a named drawing pipeline; nothing draws with it here.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
