package com.example.network;

import com.example.arcade.ArcadeSessions;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's "quit my session" request: ends the sender's bowling, hoop, skee-ball, whack, air
 * hockey, dance or race session through {@link ArcadeSessions#quit}.
 */
public final class SessionNetworking {
    /** Quit reasons: the player asked (Esc), and a quiet quit with no message. */
    public static final int REASON_ESC = 1, REASON_SILENT = 2;

    private SessionNetworking() {}

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(QuitPayload.TYPE, QuitPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(QuitPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> ArcadeSessions.quit(player, payload.reason()));
        });
    }

    /** Quit whatever arcade session the sender is in; {@code reason} 2 quits silently. */
    public record QuitPayload(int reason) implements CustomPacketPayload {
        public static final Type<QuitPayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("minigamesarcade", "session_quit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, QuitPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, QuitPayload::reason,
                QuitPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
