/*
 * Registers the client-side hooks for the arcade and casino. The guide item's open action is set
 * to show the guide screen, and renderers are attached to the roulette and blackjack block
 * entities. Each packet handler moves its work onto the client thread with execute before touching
 * screens. Open packets replace the current screen with a table screen for the payload's position,
 * and stream packets update that screen.
 */
package com.example.client;

import com.example.ModBlockEntities;
import com.example.item.ArcadeGuideItem;
import com.example.network.BlackjackNetworking;
import com.example.network.RouletteNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.client.Minecraft;

/**
 * Client-side wiring: the guide screen hook, block entity renderers and the casino packet receivers.
 */
public final class CasinoClient {

    /**
     * Static-only holder; never instantiated.
     */
    private CasinoClient() {}

    public static void register() {
        // Stores the screen-opening action in the item's static hook, so the guide only opens
        // after register has run.
        ArcadeGuideItem.openScreen = () -> Minecraft.getInstance().gui.setScreen(new GuideScreen());

        BlockEntityRendererRegistry.register(ModBlockEntities.ROULETTE, RouletteRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.BLACKJACK, BlackjackRenderer::new);

        // Stream packets only reach a screen that is open for the same table position.
        ClientPlayNetworking.registerGlobalReceiver(RouletteNetworking.OpenPayload.TYPE, (payload, context) ->
                context.client().execute(() ->
                        context.client().gui.setScreen(new RouletteScreen(payload.pos()))));
        // A mine update for another screen or table is dropped silently.
        ClientPlayNetworking.registerGlobalReceiver(RouletteNetworking.MinePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    var screen = context.client().gui.screen();
                    if (screen instanceof RouletteScreen rs && rs.streamPos().equals(payload.pos())) {
                        rs.onMine(payload);
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(BlackjackNetworking.OpenPayload.TYPE, (payload, context) ->
                context.client().execute(() ->
                        context.client().gui.setScreen(new BlackjackScreen(payload.pos()))));
        // A state update for another screen or table is dropped silently.
        ClientPlayNetworking.registerGlobalReceiver(BlackjackNetworking.StatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    var screen = context.client().gui.screen();
                    if (screen instanceof BlackjackScreen bs && bs.streamPos().equals(payload.pos())) {
                        bs.onState(payload);
                    }
                }));
    }
}
