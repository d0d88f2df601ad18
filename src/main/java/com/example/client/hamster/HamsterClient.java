/*
 * Hooks the hamster renderers into Fabric's client registries: register maps the hamster entity
 * type to HamsterRenderer and the race-track and cage block entity types to their renderers. The
 * private constructor prevents instances.
 */
package com.example.client.hamster;

import com.example.hamster.ModHamsters;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Client-side hamster renderer registrations.
 */
public final class HamsterClient {
    private HamsterClient() {}

    public static void register() {
        EntityRendererRegistry.register(ModHamsters.HAMSTER, HamsterRenderer::new);
        BlockEntityRendererRegistry.register(ModHamsters.RACE_TRACK_ENTITY, HamsterRaceRenderer::new);
        BlockEntityRendererRegistry.register(ModHamsters.CAGE_ENTITY, HamsterCageRenderer::new);
    }
}
