/*
 * Keeps clients in step with the per-level set of muted ambient-music positions held in
 * AmbientMuteSavedData. register adds two clientbound payloads and several server hooks. Joining,
 * changing level and respawning each send the whole set through sendAll. A sneaking, empty-handed
 * main-hand click on a toggleable block flips the mute of its primary position and broadcasts that
 * one change to the level's players. Breaking a machine prunes nearby entries that no longer match
 * a primary block. Positions travel as BlockPos.asLong values.
 */
package com.example.network;

import com.example.arcade.AmbientMusic;
import com.example.arcade.AmbientMuteSavedData;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Ambient music mute networking. The server keeps the muted set per level, handles toggles,
 * sends the whole set to joining, respawning and level-changing players and every toggle
 * to the players in that level.
 */
public final class AmbientNetworking {

    private AmbientNetworking() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Encodes the muted positions as a list of longs, limited by the codec to 4096 entries.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONGS =
            ByteBufCodecs.LONG.apply(ByteBufCodecs.list(4096)).cast();

    /** Server -> client: the muted positions of the level. */
    public record MutedPayload(List<Long> muted) implements CustomPacketPayload {
        public static final Type<MutedPayload> TYPE = new Type<>(id("ambient_muted"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MutedPayload> CODEC =
                StreamCodec.composite(LONGS, MutedPayload::muted, MutedPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: one position's mute state changed. */
    public record TogglePayload(BlockPos pos, boolean muted) implements CustomPacketPayload {
        public static final Type<TogglePayload> TYPE = new Type<>(id("ambient_toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TogglePayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, TogglePayload::pos,
                        ByteBufCodecs.BOOL, TogglePayload::muted,
                        TogglePayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register() {
        // Both payloads go server to client only. Toggle requests arrive through the block-use
        // event, not through a packet.
        PayloadTypeRegistry.clientboundPlay().register(MutedPayload.TYPE, MutedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TogglePayload.TYPE, TogglePayload.CODEC);

        // Full sync on join, level change and respawn:
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> sendAll(h.player));
        // The player is handled after the move, so sendAll reads the level they arrived in.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((p, f, t) -> sendAll(p));
        // Sync uses the new player entity that replaces the old one on respawn.
        ServerPlayerEvents.AFTER_RESPAWN.register((o, n, alive) -> sendAll(n));

        UseBlockCallback.EVENT.register(AmbientNetworking::onUse);

        // Breaking a machine clears stale mute entries near it.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Only server levels prune, and only when the broken state counts as a machine.
            if (level instanceof ServerLevel sl && AmbientMusic.isMachine(state)) {
                prune(sl, pos);
            }
        });
    }

    /** Sends the full muted set of the player's level. */
    private static void sendAll(ServerPlayer player) {
        // A player who is not in a ServerLevel gets nothing.
        if (!(player.level() instanceof ServerLevel level)) return;
        ServerPlayNetworking.send(player, new MutedPayload(AmbientMuteSavedData.get(level).list()));
    }

    private static InteractionResult onUse(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        // Sneak-click with the main hand toggles the mute; the server decides.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Spectators and players who are not using secondary use (sneaking) pass through to normal
        // block use.
        if (player.isSpectator() || !player.isSecondaryUseActive()) return InteractionResult.PASS;
        // Empty hands only.
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }

        BlockPos clicked = hit.getBlockPos();
        BlockState state = level.getBlockState(clicked);
        // Blocks that cannot be toggled return PASS, so their own interaction still runs.
        if (!AmbientMusic.toggleable(state)) return InteractionResult.PASS;

        // On the client the click is claimed without changing any state; the server side makes the
        // actual toggle.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        if (!sp.mayBuild()) return InteractionResult.PASS; // players who may not build can't toggle

        // The mute is stored under the position AmbientMusic.primary derives from the clicked
        // block, not under the clicked block itself.
        BlockPos primary = AmbientMusic.primary(state, clicked);
        AmbientMuteSavedData data = AmbientMuteSavedData.get(sl);
        boolean nowMuted = !data.isMuted(primary.asLong());
        // Players are told only when set returns true. The clicker still gets the action-bar
        // message and sound either way.
        if (data.set(primary.asLong(), nowMuted)) {
            broadcast(sl, primary, nowMuted);
        }

        // overlay = the action bar.
        sp.sendOverlayMessage(Component.translatable(nowMuted
                ? "minigamesarcade.ambient.off" : "minigamesarcade.ambient.on")
                .withStyle(nowMuted ? ChatFormatting.GRAY : ChatFormatting.AQUA));
        // A null player makes the sound play for everyone nearby, the clicker included. Pitch 0.8
        // marks muting and 1.3 marks unmuting.
        sl.playSound(null, clicked, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS,
                0.35f, nowMuted ? 0.8f : 1.3f);
        return InteractionResult.SUCCESS;
    }

    private static void broadcast(ServerLevel level, BlockPos pos, boolean muted) {
        // An immutable copy keeps the packet from sharing a position that might change later.
        TogglePayload pkt = new TogglePayload(pos.immutable(), muted);
        for (ServerPlayer p : level.players()) {
            ServerPlayNetworking.send(p, pkt);
        }
    }

    /** Unmutes loaded entries within Manhattan distance 6 of a broken machine that are no longer a primary block. */
    private static void prune(ServerLevel level, BlockPos near) {
        AmbientMuteSavedData data = AmbientMuteSavedData.get(level);
        if (data.raw().isEmpty()) return;
        // Matches are collected first and changed after the loop, so data.raw() is not modified
        // while it is being iterated.
        List<Long> gone = new ArrayList<>();
        LongIterator it = data.raw().iterator();
        while (it.hasNext()) {
            long l = it.nextLong();
            BlockPos p = BlockPos.of(l);
            // Example: a machine broken at (0,64,0) and an entry at (3,64,2) give distance
            // 3+0+2=5, so that entry is checked, while one at (4,64,3) is at distance 7 and is
            // kept. Unloaded positions are always kept.
            if (p.distManhattan(near) <= 6 && level.isLoaded(p)
                    && !AmbientMusic.isPrimary(level.getBlockState(p), p)) {
                gone.add(l); // the structure behind this id is gone
            }
        }
        for (long l : gone) {
            // Each pruned entry is unmuted, and every player in the level is told regardless of
            // what set returns.
            data.set(l, false);
            broadcast(level, BlockPos.of(l), false);
        }
    }
}
