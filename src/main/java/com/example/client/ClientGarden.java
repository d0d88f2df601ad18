/*
 * Forwards the server's Garden Defense payloads on the client thread. An open payload refreshes a
 * garden screen already showing the same machine, or else opens a new screen unless a busy garden
 * screen is up. Started, result and progress payloads reach only a garden screen open for the same
 * machine and are dropped otherwise.
 */
package com.example.client;

import com.example.network.GardenNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Client side of Garden Defense: routes the server's garden payloads to the open {@link GardenDefenseScreen}. */
public final class ClientGarden {
    private ClientGarden() {}

    /** The open garden screen for the machine at the payload's position, or null. */
    private static GardenDefenseScreen screenAt(Minecraft mc, net.minecraft.core.BlockPos pos) {
        Screen screen = mc.gui.screen();
        return screen instanceof GardenDefenseScreen g && g.pos().equals(pos) ? g : null;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Minecraft mc = context.client();
                    GardenDefenseScreen open = screenAt(mc, payload.pos());
                    if (open != null) {
                        open.onOpen(payload);
                    } else if (!(mc.gui.screen() instanceof GardenDefenseScreen g && g.busy())) {
                        mc.gui.setScreen(new GardenDefenseScreen(payload));
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.StartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    GardenDefenseScreen open = screenAt(context.client(), payload.pos());
                    if (open != null) open.onStarted(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    GardenDefenseScreen open = screenAt(context.client(), payload.pos());
                    if (open != null) open.onResult(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ProgressPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    GardenDefenseScreen open = screenAt(context.client(), payload.pos());
                    if (open != null) open.onProgress(payload);
                }));
    }
}
