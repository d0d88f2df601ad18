package com.example.client;

import com.example.network.OwnerNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client half of the owner panel: opens, updates or closes the {@link OwnerScreen} from
 * {@link OwnerNetworking.PanelPayload} packets, handled on the client thread.
 */
public final class OwnerClient {
    /**
     * Static holder only; never instantiated.
     */
    private OwnerClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(OwnerNetworking.PanelPayload.TYPE, (payload, ctx) -> {
            ctx.client().execute(() -> {
                Screen screen = ctx.client().gui.screen();
                // Only an open screen for the same position reacts: open updates it in place,
                // otherwise it closes.
                if (screen instanceof OwnerScreen os && os.pos().equals(payload.pos())) {
                    if (payload.open()) {
                        os.update(payload);
                    } else {
                        os.onClose();
                    }
                } else if (payload.open()) {
                    ctx.client().gui.setScreen(new OwnerScreen(payload));
                }
            });
        });
    }
}
