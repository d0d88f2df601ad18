/*
 * Defines the laser tag network payloads. A serverbound ActionPayload carries lobby button
 * presses. Six clientbound payloads carry the lobby board, each player's own state, the arena
 * roster, beams, flashes and one-off events. Each payload record pairs a TYPE id in the
 * "minigamesarcade" namespace with a StreamCodec. register() enters each pair in the serverbound
 * or clientbound registry, and installs the receiver that hands actions to LaserTagManager on the
 * server thread. The A_, P_, E_ and F_ int codes are the shared vocabulary that both sides compare
 * against.
 */
package com.example.network;

import com.example.lasertag.LaserTagManager;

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
import net.minecraft.server.level.ServerPlayer;

/**
 * Payloads that move laser tag state between the server and each client.
 */
public final class LaserTagNetworking {

    /** Action codes a lobby block can send to the server. */
    public static final int A_JOIN_RED = 1, A_JOIN_BLUE = 2, A_JOIN_FFA = 3, A_LEAVE = 4;
    /**
     * These codes continue the sequence with no gaps. The receiver passes the raw action int
     * straight to LaserTagManager.action, so changing a number here changes what the server does
     * with an already-sent press.
     */
    public static final int A_MODE = 5, A_LIVES = 6, A_TIME = 7, A_RADIUS = 8, A_START = 9, A_STOP = 10;
    public static final int A_REFRESH = 11;

    /** Match phase codes. */
    public static final int P_NONE = 0, P_LOBBY = 1, P_COUNTDOWN = 2, P_RUNNING = 3, P_ENDED = 4;

    /** Event kinds for {@link EventPayload}. */
    public static final int E_HIT = 1, E_TAG = 2, E_RECHARGED = 3, E_OVERHEAT = 4, E_OUT = 5;
    /**
     * Kinds 6 to 10 follow on from 1 to 5. EventPayload sends the kind as a VarInt, so each of
     * these codes fits in one byte on the wire.
     */
    public static final int E_DENIED = 6, E_END = 7, E_COUNT = 8, E_GO = 9, E_LEFT = 10;

    /** Bit flags inside the {@link RosterPayload} per-player flags int. */
    public static final int F_DISABLED = 1, F_OUT = 2, F_SHIELD = 4, F_GLOW = 8;

    /**
     * Builds every laser tag payload id. OwnerNetworking uses the same namespace, so the path
     * strings must stay distinct across both classes or two payload types would share a channel
     * id.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /** A lobby button press: the block, the action code and its value. */
    public record ActionPayload(BlockPos pos, int action, int value) implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(id("laser_tag_action"));
        /**
         * Fields go out in the order listed: pos, action as a VarInt, then value as a fixed 4-byte
         * INT. With a fixed INT, a negative value such as -1 costs 4 bytes instead of the 5 a
         * VarInt needs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ActionPayload::pos,
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.INT, ActionPayload::value,
                ActionPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One roster row inside a {@link LobbyPayload}. */
    public record Entry(String name, int team, boolean ready, int lives, int tags, boolean out) {}

    /**
     * The lobby block's board: the match settings and the roster. The decoder reads at most
     * 64 roster entries.
     */
    public record LobbyPayload(BlockPos pos, boolean open, boolean ffa, int lives, int seconds,
                               int radius, int phase, int remaining, int bases, List<Entry> entries) implements CustomPacketPayload {
        public static final Type<LobbyPayload> TYPE = new Type<>(id("laser_tag_lobby"));
        /**
         * The codec is written by hand because it has ten fields plus a variable-length list. The
         * decoder below must read every field in exactly the order the encoder writes it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LobbyPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeBoolean(p.open);
                    buf.writeBoolean(p.ffa);
                    buf.writeVarInt(p.lives);
                    buf.writeVarInt(p.seconds);
                    buf.writeVarInt(p.radius);
                    buf.writeVarInt(p.phase);
                    // Negative counts are clamped to 0 before writing, so remaining = -20 goes out
                    // as 0. Lives, seconds, radius and phase are not clamped, so a negative value
                    // there is written as a 5-byte VarInt.
                    buf.writeVarInt(Math.max(0, p.remaining));
                    buf.writeVarInt(Math.max(0, p.bases));
                    buf.writeVarInt(p.entries.size());
                    for (Entry e : p.entries) {
                        // writeUtf with a limit of 40 rejects a longer name instead of trimming
                        // it, so names must be cut to 40 characters before the payload is built.
                        buf.writeUtf(e.name, 40);
                        buf.writeVarInt(e.team);
                        buf.writeBoolean(e.ready);
                        buf.writeVarInt(Math.max(0, e.lives));
                        buf.writeVarInt(Math.max(0, e.tags));
                        buf.writeBoolean(e.out);
                    }
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    boolean open = buf.readBoolean();
                    boolean ffa = buf.readBoolean();
                    int lives = buf.readVarInt();
                    int seconds = buf.readVarInt();
                    int radius = buf.readVarInt();
                    int phase = buf.readVarInt();
                    int remaining = buf.readVarInt();
                    int bases = buf.readVarInt();
                    // The count read from the wire is capped at 64. A huge claimed count therefore
                    // cannot make the list allocate or loop without bound.
                    int n = Math.min(64, buf.readVarInt());
                    List<Entry> entries = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Java evaluates constructor arguments left to right, so the six reads
                        // happen in Entry field order: name, team, ready, lives, tags, out. This
                        // matches the encoder's loop.
                        entries.add(new Entry(buf.readUtf(40), buf.readVarInt(), buf.readBoolean(),
                                buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
                    }
                    return new LobbyPayload(pos, open, ffa, lives, seconds, radius, phase, remaining, bases, entries);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A player's own match status: phase, team, lives, timers, tags, alive counts and base.
     */
    public record StatePayload(BlockPos pos, int phase, boolean ffa, boolean practice, int team,
                               int lives, int maxLives, boolean out, int disabledTicks,
                               int shieldTicks, int remainingTicks, int countdownTicks, int tags,
                               int aliveA, int aliveB, BlockPos base, boolean hasBase) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("laser_tag_state"));
        /**
         * The decoder is one constructor call and depends on left-to-right argument evaluation to
         * read the seventeen fields in the same order the encoder writes them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.phase);
                    buf.writeBoolean(p.ffa);
                    buf.writeBoolean(p.practice);
                    buf.writeVarInt(p.team);
                    // Lives, tick timers, tags and alive counts are clamped to at least 0. Phase
                    // and team are written unclamped.
                    buf.writeVarInt(Math.max(0, p.lives));
                    buf.writeVarInt(Math.max(0, p.maxLives));
                    buf.writeBoolean(p.out);
                    buf.writeVarInt(Math.max(0, p.disabledTicks));
                    buf.writeVarInt(Math.max(0, p.shieldTicks));
                    buf.writeVarInt(Math.max(0, p.remainingTicks));
                    buf.writeVarInt(Math.max(0, p.countdownTicks));
                    buf.writeVarInt(Math.max(0, p.tags));
                    buf.writeVarInt(Math.max(0, p.aliveA));
                    buf.writeVarInt(Math.max(0, p.aliveB));
                    // The base is written even when hasBase is false, so the encoder needs a
                    // non-null base position in every case.
                    BlockPos.STREAM_CODEC.encode(buf, p.base);
                    buf.writeBoolean(p.hasBase);
                },
                buf -> new StatePayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(),
                        buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), BlockPos.STREAM_CODEC.decode(buf), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The arena roster: every participant's entity id, team and flags. The decoder reads at
     * most 64 entries.
     */
    public record RosterPayload(BlockPos pos, int[] entityIds, int[] teams, int[] flags) implements CustomPacketPayload {
        public static final Type<RosterPayload> TYPE = new Type<>(id("laser_tag_roster"));
        /**
         * The three arrays are parallel, and index i describes one participant. The encoder loops
         * over entityIds.length, so teams and flags must be at least that long.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RosterPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.entityIds.length);
                    for (int i = 0; i < p.entityIds.length; i++) {
                        buf.writeVarInt(p.entityIds[i]);
                        buf.writeVarInt(p.teams[i]);
                        // Flags is a bitmask of the F_* constants. For example, a player who is
                        // out and glowing sends 2 | 8 = 10.
                        buf.writeVarInt(p.flags[i]);
                    }
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    // The count is capped at 64 here as well, which limits the sizes of the three
                    // arrays.
                    int n = Math.min(64, buf.readVarInt());
                    int[] ids = new int[n];
                    int[] teams = new int[n];
                    int[] flags = new int[n];
                    for (int i = 0; i < n; i++) {
                        ids[i] = buf.readVarInt();
                        teams[i] = buf.readVarInt();
                        flags[i] = buf.readVarInt();
                    }
                    return new RosterPayload(pos, ids, teams, flags);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A visual beam from a shooter, with start and end points, color and whether it hit.
     */
    public record BeamPayload(int shooter, float fx, float fy, float fz, float tx, float ty,
                              float tz, int color, boolean hit) implements CustomPacketPayload {
        public static final Type<BeamPayload> TYPE = new Type<>(id("laser_tag_beam"));
        /**
         * Coordinates travel as 4-byte floats and color as a fixed INT. A color with the high bits
         * set, such as 0xFFFF0000, is negative as an int and would take 5 bytes as a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BeamPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.shooter);
                    buf.writeFloat(p.fx);
                    buf.writeFloat(p.fy);
                    buf.writeFloat(p.fz);
                    buf.writeFloat(p.tx);
                    buf.writeFloat(p.ty);
                    buf.writeFloat(p.tz);
                    buf.writeInt(p.color);
                    buf.writeBoolean(p.hit);
                },
                buf -> new BeamPayload(buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A colored flash on one entity for a number of ticks.
     */
    public record FlashPayload(int entityId, int color, int ticks) implements CustomPacketPayload {
        public static final Type<FlashPayload> TYPE = new Type<>(id("laser_tag_flash"));
        /**
         * Color uses a fixed INT for the same reason as the beam color. Ticks is a VarInt, so
         * small durations take one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlashPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, FlashPayload::entityId,
                ByteBufCodecs.INT, FlashPayload::color,
                ByteBufCodecs.VAR_INT, FlashPayload::ticks,
                FlashPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A one-off match event of one of the {@code E_*} kinds, with two values and a short text.
     */
    public record EventPayload(int kind, int value, int value2, String text) implements CustomPacketPayload {
        public static final Type<EventPayload> TYPE = new Type<>(id("laser_tag_event"));
        /**
         * Both values are fixed INTs, so negatives are allowed at 4 bytes each. The text is
         * limited to 64 characters by stringUtf8(64).
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EventPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EventPayload::kind,
                ByteBufCodecs.INT, EventPayload::value,
                ByteBufCodecs.INT, EventPayload::value2,
                ByteBufCodecs.stringUtf8(64), EventPayload::text,
                EventPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The class only holds constants, payload types and static methods, so it is never
     * instantiated.
     */
    private LaserTagNetworking() {}

    /** Sends an event to one player. */
    public static void event(ServerPlayer player, int kind, int value, int value2, String text) {
        // Wraps the four arguments in an EventPayload. The kind should be one of the E_* codes.
        ServerPlayNetworking.send(player, new EventPayload(kind, value, value2, text));
    }

    /**
     * Called once during startup, this registers the payload types with their codecs and the
     * action receiver.
     */
    public static void register() {
        // ActionPayload is the only serverbound type. Every other payload is clientbound.
        PayloadTypeRegistry.serverboundPlay().register(ActionPayload.TYPE, ActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LobbyPayload.TYPE, LobbyPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RosterPayload.TYPE, RosterPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BeamPayload.TYPE, BeamPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EventPayload.TYPE, EventPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlashPayload.TYPE, FlashPayload.CODEC);

        // The handler runs off the main thread. ctx.server().execute queues LaserTagManager.action
        // onto the server thread, so it runs in order with world ticks.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> LaserTagManager.action(player, payload.pos(),
                    payload.action(), payload.value()));
        });
    }
}
