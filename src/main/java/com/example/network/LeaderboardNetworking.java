/*
 * Carries a leaderboard wall's settings to its configuring player and brings the edited settings
 * back. openConfig checks permission, takes the wall size from the controller cell when it can
 * find one, and sends the cell's current settings. The client's reply arrives as
 * SaveConfigPayload, which register routes through server.execute to handleSave. handleSave checks
 * that the position is loaded and in reach, holds a leaderboard cell, and that the sender may
 * configure it. Only then does it apply the settings to the wall. Both payloads cap the games
 * string at MAX_GAMES_LENGTH.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.block.entity.LeaderboardBlockEntity;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Leaderboard wall config: the owner's use of a cell sends {@link OpenConfigPayload} with the wall's config; the
 * config screen answers {@link SaveConfigPayload}, which the server checks (owner, range) and applies to the whole
 * wall ({@link LeaderboardBlockEntity#applyConfig}).
 */
public final class LeaderboardNetworking {
    private LeaderboardNetworking() {}

    /** Longest game list a config may carry ("id,id,..."). */
    private static final int MAX_GAMES_LENGTH = 1024;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Server -> client: open the config of the wall holding {@code pos}: the selected board ids ("" = every game),
     * rows shown (0 = auto), scope (0 server, 1 world, 2 daily), theme, cycle seconds, and the wall's size.
     */
    public record OpenConfigPayload(BlockPos pos, String games, int rows, int scope, int theme, int cycle,
                                    int wallW, int wallH) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenConfigPayload> TYPE =
                new CustomPacketPayload.Type<>(id("leaderboard_open_config"));
        /**
         * The layout is position, games string, four settings, then wall width and height. The
         * same 1024-character cap is passed to both writeUtf and readUtf.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenConfigPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeUtf(p.games, MAX_GAMES_LENGTH);
                    buf.writeVarInt(p.rows);
                    buf.writeVarInt(p.scope);
                    buf.writeVarInt(p.theme);
                    buf.writeVarInt(p.cycle);
                    buf.writeVarInt(p.wallW);
                    buf.writeVarInt(p.wallH);
                },
                buf -> new OpenConfigPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readUtf(MAX_GAMES_LENGTH),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: save the config for the wall holding {@code pos}. */
    public record SaveConfigPayload(BlockPos pos, String games, int rows, int scope, int theme, int cycle)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SaveConfigPayload> TYPE =
                new CustomPacketPayload.Type<>(id("leaderboard_save_config"));
        /**
         * This matches the open layout without the wall size. On save, the size is never taken
         * from the client; the server only receives the settings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SaveConfigPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeUtf(p.games, MAX_GAMES_LENGTH);
                    buf.writeVarInt(p.rows);
                    buf.writeVarInt(p.scope);
                    buf.writeVarInt(p.theme);
                    buf.writeVarInt(p.cycle);
                },
                buf -> new SaveConfigPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readUtf(MAX_GAMES_LENGTH),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenConfigPayload.TYPE, OpenConfigPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SaveConfigPayload.TYPE, SaveConfigPayload.CODEC);
        // The player is read from the context and handleSave is queued on the server executor.
        ServerPlayNetworking.registerGlobalReceiver(SaveConfigPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleSave(player, payload));
        });
    }

    /** Whether {@code player} may configure the cell: its owner, or an operator. */
    public static boolean canConfigure(ServerPlayer player, LeaderboardBlockEntity be) {
        // UUID.equals returns false for a null argument, so a cell with no owner can be configured
        // only by a player with permission level 2.
        return player.getUUID().equals(be.owner()) || player.hasPermissions(2);
    }

    /**
     * Squared distances are compared to avoid a square root, measured to the block's center. For
     * example, with a range of 8, a player exactly 8 blocks away passes, since 64 <= 64.
     */
    private static boolean inRange(ServerPlayer player, BlockPos pos) {
        double r = ArcadeEconomy.LEADERBOARD_CONFIG_RANGE;
        return player.distanceToSqr(Vec3.atCenterOf(pos)) <= r * r;
    }

    /** The owner's use of a cell: send the wall's config; anyone else is told the wall is not theirs. */
    public static void openConfig(ServerPlayer player, LeaderboardBlockEntity be) {
        // The true flag sends the message as an overlay (action bar) rather than a chat line.
        if (!canConfigure(player, be)) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.leaderboard.not_owner")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        BlockPos pos = be.getBlockPos();
        int w = be.wallW(), h = be.wallH();
        // The size comes from the controller when the level is present and the controller position
        // holds a leaderboard cell. Otherwise the used cell's own wallW and wallH are kept.
        if (be.getLevel() != null && be.getLevel().getBlockEntity(be.controllerPos()) instanceof LeaderboardBlockEntity c) {
            w = c.wallW();
            h = c.wallH();
        }
        // The settings are read from the used cell itself, while only the wall size may come from
        // the controller. immutable() ensures the record holds an immutable position.
        ServerPlayNetworking.send(player, new OpenConfigPayload(pos.immutable(), be.games(), be.rows(), be.scope(),
                be.theme(), be.cycle(), w, h));
    }

    private static void handleSave(ServerPlayer player, SaveConfigPayload p) {
        ServerLevel level = player.level();
        // The cheaper position checks come first. A save for an unloaded or out-of-reach position,
        // or one that is not a leaderboard cell, is dropped without any reply.
        if (!level.isLoaded(p.pos()) || !inRange(player, p.pos())) return;
        if (!(level.getBlockEntity(p.pos()) instanceof LeaderboardBlockEntity be)) return;
        if (!canConfigure(player, be)) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.leaderboard.not_owner")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The settings are passed on exactly as received, together with the saved cell's position.
        // The wall-wide update is left to applyConfig.
        LeaderboardBlockEntity.applyConfig(level, p.pos(), p.games(), p.rows(), p.scope(), p.theme(), p.cycle());
        player.sendSystemMessage(Component.translatable("minigamesarcade.leaderboard.saved")
                .withStyle(ChatFormatting.GREEN), true);
    }
}
