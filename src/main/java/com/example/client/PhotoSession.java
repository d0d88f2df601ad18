package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.network.PhotoNetworking;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * The photo booth's camera session on the client, once the server has started a shoot: counts down, takes each shot
 * through {@link PhotoCapture}, uploads it ({@link PhotoNetworking.ShotPayload}) and waits for the print before the
 * next shot of a strip. The booth screen is closed meanwhile, so the shot is of the world.
 */
public final class PhotoSession {
    private PhotoSession() {}

    /** Counting down to the next shot, capturing it, or waiting for the server's print. */
    private enum Phase { COUNTDOWN, CAPTURING, UPLOADING }

    /** Gap before retrying a shot the server rate-limited. */
    private static final long RETRY_MS = ArcadeEconomy.PHOTO_MIN_UPLOAD_GAP_MS + 200L;
    /** A session left hanging this long (no print back) is given up. */
    private static final long STALL_MS = 20_000L;

    private static final class Session {
        final BlockPos pos;
        final long token;
        final int shots;
        final int style;
        final String date;
        Phase phase = Phase.COUNTDOWN;
        int index;
        long shotAtMs;
        long phaseMs;
        int lastSecond = -1;

        Session(BlockPos pos, long token, int shots, int style, String date) {
            this.pos = pos;
            this.token = token;
            this.shots = shots;
            this.style = style;
            this.date = date;
        }
    }

    /** The running shoot of each client (one in the game; kept apart where one process runs several clients). */
    private static final Map<Minecraft, Session> SESSIONS = new WeakHashMap<>();

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PhotoSession::tick);
        // Queues the removal onto the client thread, where tick and start also use the map.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> mc.execute(() -> SESSIONS.remove(mc)));
    }

    /** True while a shoot is running. */
    public static boolean active() {
        return SESSIONS.containsKey(Minecraft.getInstance());
    }

    /** Starts the shoot the server began: the countdown runs, then the first shot is taken. */
    public static void start(Minecraft mc, BlockPos pos, PhotoNetworking.BeginPayload begin, int style) {
        // A begin asking for zero or fewer shots still takes one. The position is made immutable
        // because the session keeps it.
        Session s = new Session(pos.immutable(), begin.token(), Math.max(1, begin.shots()), style, begin.date());
        long now = ArcadeFrame.now();
        s.shotAtMs = now + ArcadeEconomy.PHOTO_COUNTDOWN_SECONDS * 1000L;
        s.phaseMs = now;
        SESSIONS.put(mc, s);
    }

    private static void tick(Minecraft mc) {
        Session s = SESSIONS.get(mc);
        if (s == null) return;
        // Without a player the shoot is dropped quietly and no cancel is sent.
        if (mc.player == null) {
            SESSIONS.remove(mc);
            return;
        }
        long now = ArcadeFrame.now();
        switch (s.phase) {
            case COUNTDOWN -> {
                // Rounds up, so 2300 ms left shows 3. At 0 or less, the countdown falls through to
                // the capture.
                int left = (int) Math.ceil((s.shotAtMs - now) / 1000.0);
                if (left > 0) {
                    // The message and tick sound play once per whole second, not every client
                    // tick.
                    if (left != s.lastSecond) {
                        s.lastSecond = left;
                        mc.player.displayClientMessage(Component.translatable("minigamesarcade.photo.countdown",
                                left, s.index + 1, s.shots).withStyle(ChatFormatting.LIGHT_PURPLE), true);
                        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.5f));
                    }
                    return;
                }
                // If an earlier capture is still running, this waits a tick. The shot time has
                // already passed, so the shot fires as soon as the capture is free.
                if (PhotoCapture.busy()) return;
                s.phase = Phase.CAPTURING;
                s.phaseMs = now;
                s.lastSecond = -1;
                PhotoCapture.capture(mc, px -> onCaptured(mc, s, px));
            }
            case CAPTURING, UPLOADING -> {
                // The stall timer counts from phaseMs, which every phase change resets, so each
                // phase gets its own 20 s.
                if (now - s.phaseMs > STALL_MS) end(mc, s, "minigamesarcade.photo.failed", ChatFormatting.RED, true);
            }
        }
    }

    private static void onCaptured(Minecraft mc, Session s, byte @Nullable [] px) {
        // Drops a capture that finishes after this session ended or was replaced.
        if (SESSIONS.get(mc) != s) return;
        if (px == null || px.length != ArcadeEconomy.PHOTO_BYTES) {
            end(mc, s, "minigamesarcade.photo.failed", ChatFormatting.RED, true);
            return;
        }
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 0.8f));
        s.phase = Phase.UPLOADING;
        s.phaseMs = ArcadeFrame.now();
        ClientPlayNetworking.send(new PhotoNetworking.ShotPayload(s.token, s.index, px));
    }

    /** The server's verdict on an uploaded shot. */
    public static void onPrinted(PhotoNetworking.PrintedPayload p) {
        Minecraft mc = Minecraft.getInstance();
        Session s = SESSIONS.get(mc);
        // Ignores prints for an earlier session or an earlier shot of this one.
        if (s == null || p.token() != s.token || p.index() != s.index) return;
        long now = ArcadeFrame.now();
        switch (p.status()) {
            case PhotoNetworking.PRINT_OK -> {
                s.index++;
                if (s.index >= s.shots) {
                    // A finished strip ends without a cancel.
                    end(mc, s, "minigamesarcade.photo.printed", ChatFormatting.GREEN, false);
                    return;
                }
                s.phase = Phase.COUNTDOWN;
                s.shotAtMs = now + ArcadeEconomy.PHOTO_STRIP_GAP_MS;
                s.phaseMs = now;
            }
            case PhotoNetworking.PRINT_RATE_LIMITED -> {
                s.phase = Phase.COUNTDOWN;
                s.shotAtMs = now + RETRY_MS;
                s.phaseMs = now;
            }
            default -> end(mc, s, "minigamesarcade.photo.rejected", ChatFormatting.RED, true);
        }
    }

    /** Ends the session with a message; {@code cancel} tells the server (which refunds when nothing was shot). */
    private static void end(Minecraft mc, Session s, String key, ChatFormatting color, boolean cancel) {
        // Ends each session at most once, so a late stall after a print cannot send a second
        // cancel.
        if (SESSIONS.get(mc) != s) return;
        SESSIONS.remove(mc);
        if (cancel) ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(s.token));
        if (mc.player != null) mc.player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }
}
