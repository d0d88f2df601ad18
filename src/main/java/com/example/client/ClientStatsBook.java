package com.example.client;

import com.example.network.StatsBookNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client side of the statistics book: the book's contents open the book, or refresh it when it is open. */
public final class ClientStatsBook {
    private ClientStatsBook() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(StatsBookNetworking.BookPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (context.client().gui.screen() instanceof StatsBookScreen open) {
                        context.client().gui.setScreen(open.withData(payload));
                    } else {
                        context.client().gui.setScreen(new StatsBookScreen(payload));
                    }
                }));
    }
}
