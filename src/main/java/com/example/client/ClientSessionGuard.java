package com.example.client;

import com.example.network.SessionNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/**
 * Quits the player's arcade session (bowling, hoop, skee-ball, whack, air hockey, dance, race) when
 * they press Esc in the world — no screen open, or the pause menu it just opened — if the
 * {@link ArcadeClientConfig#escQuitsSessions} option is on. The server ends the session, if any.
 */
public final class ClientSessionGuard {
    private static boolean escWasDown;
    /** The screen open at the previous tick: an Esc that closed a screen was not pressed in the world. */
    private static Screen screenBefore;

    private ClientSessionGuard() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientSessionGuard::tick);
    }

    private static void tick(Minecraft client) {
        if (client.player == null) {
            escWasDown = false;
            return;
        }
        boolean down = InputConstants.isKeyDown(client.getWindow(), GLFW.GLFW_KEY_ESCAPE);
        boolean pressed = down && !escWasDown;
        escWasDown = down;
        Screen screen = client.gui.screen(), before = screenBefore;
        screenBefore = screen;
        if (!pressed || !ArcadeClientConfig.escQuitsSessions) return;
        if (before == null && (screen == null || screen.isPauseScreen())) {
            ClientPlayNetworking.send(new SessionNetworking.QuitPayload(SessionNetworking.REASON_ESC));
        }
    }
}
