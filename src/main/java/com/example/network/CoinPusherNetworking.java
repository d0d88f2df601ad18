/*
 * Encodes coin pusher state for clients. pack squeezes each coin into one long and packFall
 * squeezes each fall into one int, and the static readers undo the same shifts and masks. packAll
 * builds the coin list, and broadcast sends a finished StatePayload to players near the machine.
 * The hud list is a loose int list indexed by the HUD_* slots, and hud(slot) reads any slot past
 * its end as zero.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CoinPusherSim;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server -> client coin pusher state. Coins and falls travel bit-packed into single numbers.
 */
public final class CoinPusherNetworking {
    private CoinPusherNetworking() {
    }

    /**
     * List codecs bound how many coins (512) and falls or hud values (256) one packet may carry;
     * cast adapts the codec's declared type.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONGS =
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(512)).cast();
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(256)).cast();

    /** Slots of the hud list shipped with every state packet. */
    public static final int HUD_WON = 0;
    public static final int HUD_METER = 1;
    public static final int HUD_SHOWER = 2;
    public static final int HUD_PENDING = 3;
    public static final int HUD_NEXT = 4;
    public static final int HUD_FLASH = 5;
    public static final int FLASH_NONE = 0;
    public static final int FLASH_AVALANCHE = 1;

    public record StatePayload(BlockPos pos, long tick, boolean active,
                               List<Long> coins, List<Integer> falls, List<Integer> hud)
            implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("minigamesarcade", "coin_pusher_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StatePayload::pos,
                ByteBufCodecs.VAR_LONG, StatePayload::tick,
                ByteBufCodecs.BOOL, StatePayload::active,
                LONGS, StatePayload::coins,
                INTS, StatePayload::falls,
                INTS, StatePayload::hud,
                StatePayload::new);

        /** A slot missing from the list reads as zero. */
        public int hud(int slot) {
            return slot < hud.size() ? hud.get(slot) : 0;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
    }

    /** Packs a coin: id (16 bits), type, level, timer, x and y (12 bits each, 1/16 block), layer. */
    public static long pack(CoinPusherSim sim, CoinPusherSim.Coin c) {
        // Positions are stored in sixteenths of a block and clamped to 0 to 4095: x = 3.2 becomes
        // round(51.2) = 51 and decodes to 3.1875, while negatives or values past 255.9375
        // saturate.
        long x = Math.max(0, Math.min(4095, Math.round(c.x * 16)));
        long y = Math.max(0, Math.min(4095, Math.round(c.y * 16)));
        // Bit layout: id 0 to 15, type 16 to 17, level 18 to 19, timer 20 to 22, x 23 to 34, y 35
        // to 46, layer 47 to 48. Ids above 65535 wrap, and timers above 7 are reported as 7.
        return (c.id & 0xffffL)
                | (long) (c.type & 3) << 16
                | (long) (c.level & 3) << 18
                | (long) (Math.min(7, sim.timer(c)) & 7) << 20
                | x << 23
                | y << 35
                | (long) (c.layer & 3) << 47;
    }

    /**
     * Each reader mirrors one field of pack; changing a width or offset in pack requires the same
     * change here.
     */
    public static int layer(long v) {
        return (int) ((v >>> 47) & 3);
    }

    public static int id(long v) {
        return (int) (v & 0xffff);
    }

    public static int type(long v) {
        return (int) ((v >>> 16) & 3);
    }

    public static int level(long v) {
        return (int) ((v >>> 18) & 3);
    }

    public static int timer(long v) {
        return (int) ((v >>> 20) & 7);
    }

    public static double x(long v) {
        return ((v >>> 23) & 0xfff) / 16.0;
    }

    public static double y(long v) {
        return ((v >>> 35) & 0xfff) / 16.0;
    }

    /** Packs a fall's x position, coin type and win flag. */
    public static int packFall(CoinPusherSim.Fall f) {
        // Fall layout: x in bits 0 to 11 with the same sixteenth scaling and clamping as coins,
        // type in bits 12 to 13, win flag in bit 14.
        int x = (int) Math.max(0, Math.min(4095, Math.round(f.x() * 16)));
        return x | (f.type() & 3) << 12 | (f.win() ? 1 : 0) << 14;
    }

    public static double fallX(int v) {
        return (v & 0xfff) / 16.0;
    }

    public static int fallType(int v) {
        return (v >>> 12) & 3;
    }

    public static boolean fallWin(int v) {
        return ((v >>> 14) & 1) != 0;
    }

    /** Packs every coin of the simulation. */
    public static List<Long> packAll(CoinPusherSim sim) {
        List<Long> out = new ArrayList<>(sim.coins.size());
        for (CoinPusherSim.Coin c : sim.coins) out.add(pack(sim, c));
        return out;
    }

    public static void broadcast(ServerLevel level, BlockPos pos, StatePayload payload) {
        double r = ArcadeEconomy.PUSHER_WATCH_RANGE;
        for (ServerPlayer p : level.players()) {
            // Distance is measured from the top centre of the block and compared squared against
            // range squared, avoiding a square root.
            if (p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) < r * r
                    && ServerPlayNetworking.canSend(p, StatePayload.TYPE)) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }
}
