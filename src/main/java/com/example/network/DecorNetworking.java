package com.example.network;

import com.example.block.entity.NeonSignBlockEntity;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Neon sign editing: the server opens the editor with the sign's text and colour; the editor
 * sends the new text back, which is taken only from a player within reach of the sign.
 */
public final class DecorNetworking {
    /** Longest line a sign takes, in characters. */
    public static final int MAX_LINE = 20;
    /** How far from the sign's centre an edit is still taken, in blocks. */
    public static final double REACH = 8.0;

    private DecorNetworking() {}

    /** Server to client: open the editor for the sign at {@code pos}. */
    public record OpenSignPayload(BlockPos pos, String line1, String line2, int color) implements CustomPacketPayload {
        public static final Type<OpenSignPayload> TYPE = new Type<>(id("open_neon_sign"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenSignPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenSignPayload::pos,
                ByteBufCodecs.stringUtf8(MAX_LINE * 4), OpenSignPayload::line1,
                ByteBufCodecs.stringUtf8(MAX_LINE * 4), OpenSignPayload::line2,
                ByteBufCodecs.INT, OpenSignPayload::color,
                OpenSignPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client to server: the edited text and colour of the sign at {@code pos}. */
    public record EditSignPayload(BlockPos pos, String line1, String line2, int color) implements CustomPacketPayload {
        public static final Type<EditSignPayload> TYPE = new Type<>(id("edit_neon_sign"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EditSignPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, EditSignPayload::pos,
                ByteBufCodecs.stringUtf8(MAX_LINE * 4), EditSignPayload::line1,
                ByteBufCodecs.stringUtf8(MAX_LINE * 4), EditSignPayload::line2,
                ByteBufCodecs.INT, EditSignPayload::color,
                EditSignPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenSignPayload.TYPE, OpenSignPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EditSignPayload.TYPE, EditSignPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(EditSignPayload.TYPE,
                (payload, context) -> context.server().execute(() -> edit(context.player(), payload)));
    }

    /** Opens the sign editor on the player's client. */
    public static void openSign(ServerPlayer player, NeonSignBlockEntity sign) {
        ServerPlayNetworking.send(player,
                new OpenSignPayload(sign.getBlockPos(), sign.line1(), sign.line2(), sign.color()));
    }

    /** Whether the player stands close enough to the sign at {@code pos} to edit it. */
    public static boolean inReach(ServerPlayer player, BlockPos pos) {
        return !player.isSpectator()
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH * REACH;
    }

    private static void edit(ServerPlayer player, EditSignPayload payload) {
        BlockPos pos = payload.pos();
        if (!inReach(player, pos)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.neon_sign.too_far")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!(player.level().getBlockEntity(pos) instanceof NeonSignBlockEntity sign)) {
            return;
        }
        sign.setText(clean(payload.line1()), clean(payload.line2()), payload.color());
        player.level().playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f, 1.6f);
    }

    /** Keeps a line to printable characters (no formatting codes) and at most {@link #MAX_LINE} of them. */
    public static String clean(String line) {
        StringBuilder out = new StringBuilder();
        line.codePoints()
                .filter(c -> c >= ' ' && c != 127 && c != '\u00a7')
                .limit(MAX_LINE)
                .forEach(out::appendCodePoint);
        return out.toString().strip();
    }
}
