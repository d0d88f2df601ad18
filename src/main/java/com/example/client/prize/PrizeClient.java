/*
 * Single client setup call for the prizes. It registers the propeller spin property codec, the
 * eight ball HUD with its packet receiver, and renderers for five prize entities. The rubber duck
 * and chattering teeth use ToyRenderer with a callback that writes bob, tilt and squash values
 * into the render state each frame, scaled off its age in ticks.
 */
package com.example.client.prize;

import com.example.prize.ModPrizes;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.tags.FluidTags;

/** Client side of the prizes: entity renderers, the eight ball HUD and item-model properties. */
public final class PrizeClient {
    private PrizeClient() {
    }

    public static void register() {
        PropellerSpinProperty.register();
        EightBallHud.register();
        EntityRendererRegistry.register(ModPrizes.STICKY_HAND_ENTITY, StickyHandRenderer::new);
        EntityRendererRegistry.register(ModPrizes.SLINKY_ENTITY, SlinkyRenderer::new);
        // Drawn as its item sprite at 0.7 scale, not full-bright.
        EntityRendererRegistry.register(ModPrizes.BOUNCY_BALL_ENTITY,
                context -> new ThrownItemRenderer(context, 0.7f, false));
        EntityRendererRegistry.register(ModPrizes.RUBBER_DUCK_ENTITY,
                context -> new ToyRenderer<>(context, ModPrizes.RUBBER_DUCK, 0.55f,
                        (duck, state, pt) -> {
                            // Out of water, the callback leaves the state untouched.
                            if (duck.getFluidHeight(FluidTags.WATER) > 0) {
                                // Uses a lift of 0.02 and tilts of 5 and 3 degrees at different
                                // rates, so the bob does not repeat quickly.
                                state.lift = (float) Math.sin(state.ageInTicks * 0.12f) * 0.02f;
                                state.tiltZ = (float) Math.sin(state.ageInTicks * 0.09f) * 5f;
                                state.tiltX = (float) Math.sin(state.ageInTicks * 0.07f + 1f) * 3f;
                            }
                        }));
        EntityRendererRegistry.register(ModPrizes.CHATTERING_TEETH_ENTITY,
                context -> new ToyRenderer<>(context, ModPrizes.CHATTERING_TEETH, 0.5f,
                        (teeth, state, pt) -> {
                            // Tipped is checked first, so tipped teeth never chatter.
                            if (teeth.tipped()) {
                                // Tipped over: lie on its side.
                                state.tiltZ = 90f;
                                state.lift = 0.12f;
                            } else if (teeth.chattering()) {
                                // Squash oscillates between 0.88 and 1.12.
                                state.squash = 1f + 0.12f * (float) Math.sin(state.ageInTicks * 2.2f);
                                state.tiltZ = (float) Math.sin(state.ageInTicks * 3.1f) * 4f;
                            }
                        }));
    }
}
