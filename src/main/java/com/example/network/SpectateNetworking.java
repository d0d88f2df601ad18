/*
 * Relays live arcade-machine screens from a playing client to other players, and adds cheers,
 * pari-mutuel ticket bets and a tablet list on top of those relays. A client announces a stream
 * with StreamPayload and then sends frames. onFrame forwards HQ frames to subscribers and LQ
 * frames to non-subscribers near the machine, both as FeedPayloads. Every fifth server tick, tick
 * drops dead streams, prunes watchers and tells the streamer through ControlPayload which channels
 * anyone needs; onFrame accepts only those channels. STREAMS and WATCHING are kept in step by
 * watch, unwatch and notifyEnd. Bets live in each Stream, and settle pays them out, holding
 * tickets in OWED for absent bettors until they rejoin.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.item.SpectatorTabletItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Transmissao ao vivo das maquinas do arcade.
 *
 * O servidor NAO renderiza nada - so repassa os quadros que o cliente do jogador envia:
 * HQ para quem assiste e LQ para quem esta perto da maquina. Inclui ainda a torcida,
 * as apostas sobre a run e a lista do tablet.
 */
public final class SpectateNetworking {

    /**
     * Holds only static state and static methods, so it is never instantiated.
     */
    private SpectateNetworking() {}

    // ----- Payloads -----

    /** Jogador comeca/para de transmitir (cliente -> servidor). */
    public record StreamPayload(boolean active, BlockPos pos, String game) implements CustomPacketPayload {
        public static final Type<StreamPayload> TYPE =
                new Type<>(id("spectate_stream"));
        /**
         * Fields go on the wire as active flag, block position, then the game id capped at 96
         * UTF-8 characters; both sides must use this same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StreamPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.BOOL, StreamPayload::active,
                        BlockPos.STREAM_CODEC, StreamPayload::pos,
                        ByteBufCodecs.stringUtf8(96), StreamPayload::game,
                        StreamPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * LQ and HQ are also the two indexes of Stream.count, so they must stay 0 and 1.
     */
    public static final int LQ = 0;
    public static final int HQ = 1;
    /**
     * The server never reads flags; onFrame copies them unchanged into the FeedPayload, so
     * FLAG_RESET only has meaning between clients.
     */
    public static final int FLAG_RESET = 1;

    /** Quadro da tela (kind = LQ pacote pequeno p/ perto / HQ full res so p/ assinantes). */
    public record FramePayload(int kind, int w, int h, int flags, byte[] data) implements CustomPacketPayload {
        public static final Type<FramePayload> TYPE =
                new Type<>(id("spectate_frame"));
        /**
         * The byte array is capped at MAX_FRAME_BYTES during decoding, and onFrame checks the
         * length again before relaying.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FramePayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, FramePayload::kind,
                        ByteBufCodecs.VAR_INT, FramePayload::w,
                        ByteBufCodecs.VAR_INT, FramePayload::h,
                        ByteBufCodecs.VAR_INT, FramePayload::flags,
                        ByteBufCodecs.byteArray(MAX_FRAME_BYTES), FramePayload::data,
                        FramePayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** O assinante parou de assistir. */
    public record UnwatchPayload(boolean dummy) implements CustomPacketPayload {
        public static final Type<UnwatchPayload> TYPE =
                new Type<>(id("spectate_unwatch"));
        /**
         * The boolean is a placeholder: the receiver in register calls unwatch without reading any
         * field of the payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UnwatchPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, UnwatchPayload::dummy, UnwatchPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Para o jogador: quantos assistem + se ha qualquer assistente/vizinho (controla o quadro). */
    public record ControlPayload(int watchers, boolean hq, boolean lq, int refresh) implements CustomPacketPayload {
        /**
         * hq is true when the stream has at least one subscriber, and lq when some non-subscriber
         * other than the streamer is near the machine. refresh echoes Stream.refresh, which grows
         * each time someone starts watching.
         */
        public static final Type<ControlPayload> TYPE =
                new Type<>(id("spectate_control"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ControlPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, ControlPayload::watchers,
                        ByteBufCodecs.BOOL, ControlPayload::hq,
                        ByteBufCodecs.BOOL, ControlPayload::lq,
                        ByteBufCodecs.VAR_INT, ControlPayload::refresh,
                        ControlPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Comecar a assistir (servidor -> espectador). */
    public record WatchPayload(BlockPos pos, String player, String game) implements CustomPacketPayload {
        public static final Type<WatchPayload> TYPE =
                new Type<>(id("spectate_watch"));
        /**
         * player carries the streamer's plain-text name, and game carries the game id that the
         * streamer last announced.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WatchPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, WatchPayload::pos,
                        ByteBufCodecs.stringUtf8(64), WatchPayload::player,
                        ByteBufCodecs.stringUtf8(96), WatchPayload::game,
                        WatchPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Quadro repassado ao assinante ou a quem esta perto. */
    public record FeedPayload(BlockPos pos, int kind, int w, int h, int flags, byte[] data,
                              int watchers, String game) implements CustomPacketPayload {
        public static final Type<FeedPayload> TYPE =
                new Type<>(id("spectate_feed"));
        /**
         * watchers is the subscriber count when the frame was relayed. The same payload object,
         * with its same data array, goes to every recipient of that frame.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FeedPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, FeedPayload::pos,
                        ByteBufCodecs.VAR_INT, FeedPayload::kind,
                        ByteBufCodecs.VAR_INT, FeedPayload::w,
                        ByteBufCodecs.VAR_INT, FeedPayload::h,
                        ByteBufCodecs.VAR_INT, FeedPayload::flags,
                        ByteBufCodecs.byteArray(MAX_FRAME_BYTES), FeedPayload::data,
                        ByteBufCodecs.VAR_INT, FeedPayload::watchers,
                        ByteBufCodecs.stringUtf8(96), FeedPayload::game,
                        FeedPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** O alvo parou de transmitir. */
    public record EndPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<EndPayload> TYPE =
                new Type<>(id("spectate_end"));
        /**
         * pos tells the subscriber's client which machine's feed has ended.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, EndPayload::pos, EndPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ----- Torcida -----

    /** Espectador disparou um cheer (kind 0-5). Rate-limit no servidor. */
    public record CheerPayload(int kind) implements CustomPacketPayload {
        public static final Type<CheerPayload> TYPE =
                new Type<>(id("spectate_cheer"));
        /**
         * kind is range-checked against ArcadeEconomy.CHEER_KINDS in onCheer; anything outside is
         * dropped silently.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CheerPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, CheerPayload::kind, CheerPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Broadcast do cheer para o jogador e os assinantes. */
    public record CheeredPayload(BlockPos pos, String from, int kind) implements CustomPacketPayload {
        public static final Type<CheeredPayload> TYPE =
                new Type<>(id("spectate_cheered"));
        /**
         * from is the cheering subscriber's plain-text name, and the same payload goes to the
         * streamer and to every subscriber.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CheeredPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, CheeredPayload::pos,
                        ByteBufCodecs.stringUtf8(64), CheeredPayload::from,
                        ByteBufCodecs.VAR_INT, CheeredPayload::kind,
                        CheeredPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Aposta do espectador: side (SIDE_BEATS ou SIDE_SHORT) e stake em tickets (um de ArcadeEconomy.BET_STAKES). */
    public record BetPayload(int side, int stake) implements CustomPacketPayload {
        public static final Type<BetPayload> TYPE =
                new Type<>(id("spectate_bet"));
        /**
         * side and stake arrive unchecked from the client; onBet rejects any side other than the
         * two SIDE constants and any stake not in BET_STAKES.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BetPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, BetPayload::side,
                        ByteBufCodecs.VAR_INT, BetPayload::stake,
                        BetPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ----- Apostas pari-mutuel de ingressos sobre a run transmitida -----
    //
    // Os assinantes apostam se o jogador bate ou nao o proprio best. O lado vencedor divide o
    // pote do lado perdedor na proporcao das apostas; run anulada ou so um lado apostado
    // devolve tudo.

    /** Aposta que o jogador bate o best. */
    public static final int SIDE_BEATS = 0;
    /** Aposta que o jogador nao bate o best. */
    public static final int SIDE_SHORT = 1;

    /** Fase das apostas (N_PHASE). */
    public static final int BETS_IDLE = 0;
    /**
     * sendBets picks the phase: IDLE when no run is active, LOCKED once the window is closed or
     * its time is used up, and OPEN otherwise.
     */
    public static final int BETS_OPEN = 1;
    public static final int BETS_LOCKED = 2;
    /** Resultado da rodada (N_RESULT). */
    public static final int RESULT_NONE = 0;
    /**
     * BEAT and SHORT name the winning side. VOID means every stake was refunded, which also
     * happens when only one side had bets.
     */
    public static final int RESULT_BEAT = 1;
    public static final int RESULT_SHORT = 2;
    public static final int RESULT_VOID = 3;

    /** Indices de BetsPayload.numbers - cliente e servidor leem o payload pelo mesmo indice. */
    public static final int N_PHASE = 0;
    /**
     * sendBets builds the list in exactly this index order, so adding a field means appending a
     * new index rather than shifting the others.
     */
    public static final int N_MS_LEFT = 1;
    public static final int N_BEST = 2;
    public static final int N_POOL_BEATS = 3;
    public static final int N_POOL_SHORT = 4;
    public static final int N_MY_BEATS = 5;
    public static final int N_MY_SHORT = 6;
    public static final int N_RESULT = 7;
    public static final int N_PAID = 8;

    /** Estado de uma transmissao ativa, por jogador (inclui o pote da run corrente). */
    private static final class Stream {
        /**
         * player is the streamer's UUID and also this Stream's key in STREAMS.
         */
        final UUID player;
        final String name;
        final ResourceKey<Level> dimension;
        /**
         * onStream stores an immutable copy of the position, so later equals checks against
         * incoming positions stay stable.
         */
        final BlockPos pos;
        /**
         * game is the only identity field that can change; a restart at the same machine in the
         * same dimension overwrites it and keeps everything else.
         */
        String game;
        /**
         * Mirrors WATCHING: a subscriber is in this set only while WATCHING maps it to this
         * player, and tick removes any entry where the two disagree.
         */
        final Set<UUID> watchers = new HashSet<>();
        final int[] count = new int[2]; // quadros/s por tipo (1s de janela)
        /**
         * The epoch second that count belongs to; when onFrame sees a new second, it zeroes both
         * counters.
         */
        long second;
        /**
         * refresh only increases, and each increase makes the next tick send a new ControlPayload.
         */
        int refresh; // seq incrementada quando alguem passa a assistir
        /**
         * These flags also gate onFrame, so a channel is accepted only after tick has announced
         * it.
         */
        boolean hqSent, lqSent; // ultimo Control transmitido (so manda mudanca)
        /**
         * Starting at -1 can never equal a real size or refresh, so the first tick always sends a
         * ControlPayload.
         */
        int watchersSent = -1, refreshSent = -1;
        // aposta da run corrente (runActive volta false no settle)
        boolean runActive, betsLocked;
        /**
         * runStartMs is the reference for both the bet window (BET_WINDOW_MS) and the run timeout
         * (RUN_TIMEOUT_MS).
         */
        long runStartMs;
        /**
         * The streamer's saved best for the current game, read in onRunStarted; onRunFinished
         * compares the final score to it.
         */
        int best;
        /**
         * Maps each bettor to an int[2] indexed by SIDE_BEATS and SIDE_SHORT. One bettor may hold
         * stakes on both sides, and settle clears the map.
         */
        final Map<UUID, int[]> stakes = new HashMap<>();

        Stream(UUID player, String name, ResourceKey<Level> dimension, BlockPos pos, String game) {
            this.player = player;
            this.name = name;
            this.dimension = dimension;
            this.pos = pos;
            this.game = game;
        }
    }

    /** Limites do quadro: tamanho em bytes e lado em pixels. */
    public static final int MAX_FRAME_BYTES = 30000;
    /**
     * Width and height must each be between 1 and 640 pixels, or onFrame drops the frame.
     */
    public static final int MAX_DIM = 640;
    /** Quadros autorizados por segundo e por canal. */
    private static final int HQ_RATE = 25;
    /**
     * Limits apply per wall-clock second and per channel. For example, the 26th HQ frame within
     * one second is dropped, while LQ frames still get their own 6.
     */
    private static final int LQ_RATE = 6;
    /** Raio (blocos) p/ quem nao assina receber o quadro pequeno. */
    public static final double NEARBY = 20.0;

    // Estado (so servidor).
    private static final Map<UUID, Stream> STREAMS = new HashMap<>();
    /** assinante -> alvo. */
    private static final Map<UUID, UUID> WATCHING = new HashMap<>();
    /** Rate-limit dos cheers: horarios recentes por assinante (max 4 / 3s). */
    private static final Map<UUID, java.util.ArrayDeque<Long>> CHEERS = new HashMap<>();
    /** Ingressos de rodadas liquidadas com o apostador fora do servidor: entregues quando ele volta. */
    private static final Map<UUID, Integer> OWED = new HashMap<>();
    /**
     * Counts every server tick, so tick does its work on one tick in five; at the usual 20 ticks
     * per second, that is four times a second.
     */
    private static int tickCounter;
    /** Run sem resultado depois disso e anulada. */
    private static final long RUN_TIMEOUT_MS = 1800000L;

    /**
     * Every payload id shares the minigamesarcade namespace, so client and server must register
     * the same paths.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Must run once on the server side: it registers every payload type in its direction and then
     * the receivers for serverbound types. Sending an unregistered type would fail.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(StreamPayload.TYPE, StreamPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FramePayload.TYPE, FramePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UnwatchPayload.TYPE, UnwatchPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ControlPayload.TYPE, ControlPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(WatchPayload.TYPE, WatchPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FeedPayload.TYPE, FeedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EndPayload.TYPE, EndPayload.CODEC);

        // Each receiver moves its work onto the server thread with execute before touching the
        // static maps or the players.
        ServerPlayNetworking.registerGlobalReceiver(StreamPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> onStream(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(FramePayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> onFrame(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(UnwatchPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> unwatch(ctx.player().getUUID())));

        // torcida e apostas
        PayloadTypeRegistry.serverboundPlay().register(CheerPayload.TYPE, CheerPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BetPayload.TYPE, BetPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CheeredPayload.TYPE, CheeredPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BetsPayload.TYPE, BetsPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CheerPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> onCheer(ctx.player(), p.kind())));
        ServerPlayNetworking.registerGlobalReceiver(BetPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> onBet(ctx.player(), p.side(), p.stake())));

        // tablet
        PayloadTypeRegistry.clientboundPlay().register(TabletListPayload.TYPE, TabletListPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TabletPickPayload.TYPE, TabletPickPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TabletPickPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> onTabletPick(ctx.player(), p.target())));

        // tick runs at the end of each server tick and keeps Control messages, watcher sets and
        // bet timeouts current.
        ServerTickEvents.END_SERVER_TICK.register(SpectateNetworking::tick);
        // On disconnect, ending the player's own stream refunds its bets and notifies its
        // subscribers. Unwatch removes the player from any stream they were watching, and their
        // cheer history is dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> {
            UUID id = handler.player.getUUID();
            end(server, id);
            unwatch(id);
            CHEERS.remove(id);
        }));
        // Pays out tickets won or refunded while the bettor was offline. remove ensures the amount
        // is delivered only once.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            Integer owed = OWED.remove(handler.player.getUUID());
            if (owed != null) ArcadeNetworking.giveItems(handler.player, ArcadeEconomy.prizeItem(), owed);
        });
    }

    /**
     * An inactive payload ends the stream. An active one starts a new stream, or only updates the
     * game when the player is already streaming at the same machine in the same dimension.
     */
    private static void onStream(ServerPlayer player, StreamPayload p) {
        MinecraftServer server = player.level().getServer();
        if (!p.active()) {
            end(server, player.getUUID());
            return;
        }
        // So transmite quem nao e espectador e esta perto da maquina.
        double reach = 12.0;
        // Distance is measured from the block centre and compared in squared form: 12 blocks of
        // reach means a limit of 144.
        if (player.isSpectator()
                || player.distanceToSqr(p.pos().getX() + 0.5, p.pos().getY() + 0.5, p.pos().getZ() + 0.5)
                > reach * reach) {
            return;
        }
        // re-start (jogo trocado na mesma tela): conserva os watchers e a seq refresh
        Stream old = STREAMS.get(player.getUUID());
        // Same machine: the Stream object is kept, so subscribers, refresh, and any open bet round
        // survive a change of game.
        if (old != null && old.pos.equals(p.pos()) && old.dimension == player.level().dimension()) {
            old.game = p.game();
            return;
        }
        // A different machine or dimension ends the old stream first, which voids its bets and
        // notifies its subscribers before the new Stream replaces it.
        end(server, player.getUUID()); // trocou de maquina
        STREAMS.put(player.getUUID(), new Stream(
                player.getUUID(), player.getPlainTextName(), player.level().dimension(), p.pos().immutable(), p.game()));
    }

    /**
     * Drops the frame if there is no stream, the kind is unknown, a size is out of range, or the
     * data is too long. Otherwise it applies the channel gate and rate limit, then relays the
     * frame.
     */
    private static void onFrame(ServerPlayer player, FramePayload p) {
        Stream s = STREAMS.get(player.getUUID());
        int kind = p.kind();
        if (s == null || (kind != LQ && kind != HQ)
                || p.w() <= 0 || p.h() <= 0 || p.w() > MAX_DIM || p.h() > MAX_DIM
                || p.data().length > MAX_FRAME_BYTES) {
            return;
        }
        // so aceita o canal que o ultimo Control liberou
        if (kind == HQ ? !s.hqSent : !s.lqSent) return;

        // rate-limit POR canal (o HQ nao rouba o orcamento do LQ nem vice-versa)
        long second = System.currentTimeMillis() / 1000L;
        // The window is aligned to clock seconds rather than sliding, so bursts on either side of
        // a second boundary can each use a full budget.
        if (second != s.second) {
            s.second = second;
            s.count[LQ] = 0;
            s.count[HQ] = 0;
        }
        // The counter grows even for frames that are rejected, so once over the limit, every
        // further frame in that second is dropped too.
        if (++s.count[kind] > (kind == HQ ? HQ_RATE : LQ_RATE)) return;

        // The feed carries the server's own pos and game, not values from the client, so
        // subscribers always see the registered machine.
        FeedPayload feed = new FeedPayload(s.pos, kind, p.w(), p.h(), p.flags(), p.data(), s.watchers.size(), s.game);
        MinecraftServer server = player.level().getServer();
        // HQ goes only to subscribers, even if they are far away or in another dimension. canSend
        // skips clients that lack the payload.
        if (kind == HQ) {
            // full-res: so assinantes
            for (UUID w : s.watchers) {
                ServerPlayer watcher = server.getPlayerList().getPlayer(w);
                if (watcher != null && ServerPlayNetworking.canSend(watcher, FeedPayload.TYPE)) {
                    ServerPlayNetworking.send(watcher, feed);
                }
            }
        } else {
            // quadro pequeno p/ quem esta perto e NAO assina
            ServerLevel level = server.getLevel(s.dimension);
            // If the stream's dimension is not loaded, no one can be near it, so the LQ frame is
            // simply dropped.
            if (level == null) return;
            for (ServerPlayer near : level.players()) {
                // The streamer and subscribers are skipped: subscribers already get HQ, and the
                // streamer renders the frames locally.
                if (near == player || s.watchers.contains(near.getUUID())) continue;
                if (nearMachine(near, s) && ServerPlayNetworking.canSend(near, FeedPayload.TYPE)) {
                    ServerPlayNetworking.send(near, feed);
                }
            }
        }
    }

    /**
     * Near means the same dimension and strictly less than 20 blocks from the point one block
     * above the machine's base; tick uses the same test to decide the LQ flag.
     */
    private static boolean nearMachine(ServerPlayer p, Stream s) {
        return p.level().dimension() == s.dimension
                && p.distanceToSqr(s.pos.getX() + 0.5, s.pos.getY() + 1.0, s.pos.getZ() + 0.5) < NEARBY * NEARBY;
    }

    /**
     * For each stream: drop it if the streamer is gone or changed dimension, prune stale watchers,
     * advance bet timers, then send a ControlPayload only when something has changed.
     */
    private static void tick(MinecraftServer server) {
        // Returns on four ticks out of five, and whenever no one is streaming.
        if (++tickCounter % 5 != 0 || STREAMS.isEmpty()) return;
        Iterator<Stream> it = STREAMS.values().iterator();
        while (it.hasNext()) {
            Stream s = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            // Removing through the iterator avoids concurrent modification. notifyEnd then refunds
            // bets and sends EndPayload to subscribers.
            if (player == null || player.level().dimension() != s.dimension) {
                it.remove();
                notifyEnd(server, s);
                continue;
            }
            // A watcher is dropped if they are offline or if WATCHING now points them at another
            // streamer, which keeps both maps consistent.
            s.watchers.removeIf(w -> server.getPlayerList().getPlayer(w) == null
                    || !s.player.equals(WATCHING.get(w)));
            if (s.runActive) {
                long ran = System.currentTimeMillis() - s.runStartMs;
                // A run lasting past RUN_TIMEOUT_MS (30 minutes) is voided. Otherwise, once the
                // bet window has passed, bets lock once and a BetsPayload with no result announces
                // the lock.
                if (ran > RUN_TIMEOUT_MS) {
                    settle(server, s, RESULT_VOID); // run travada: devolve tudo, zera o estado
                } else if (!s.betsLocked && ran > ArcadeEconomy.BET_WINDOW_MS) {
                    s.betsLocked = true; // janela de apostas encerrada
                    sendBets(server, s, RESULT_NONE, Map.of());
                }
            }
            // HQ is wanted when anyone subscribes. LQ is wanted when at least one other
            // non-subscriber is near; the loop stops at the first such player.
            boolean hq = !s.watchers.isEmpty();
            boolean lq = false;
            for (ServerPlayer p : player.level().players()) {
                if (p != player && !s.watchers.contains(p.getUUID()) && nearMachine(p, s)) {
                    lq = true;
                    break;
                }
            }
            // Because every sent value is cached, a change in watcher count alone also triggers a
            // new Control, which keeps the streamer's count display up to date.
            if (hq != s.hqSent || lq != s.lqSent
                    || s.watchers.size() != s.watchersSent || s.refresh != s.refreshSent) {
                s.hqSent = hq;
                s.lqSent = lq;
                s.watchersSent = s.watchers.size();
                s.refreshSent = s.refresh;
                if (ServerPlayNetworking.canSend(player, ControlPayload.TYPE)) {
                    ServerPlayNetworking.send(player,
                            new ControlPayload(s.watchers.size(), hq, lq, s.refresh));
                }
            }
        }
    }

    /**
     * Safe to call for a player who is not streaming: remove returns null and nothing happens.
     */
    private static void end(MinecraftServer server, UUID player) {
        Stream s = STREAMS.remove(player);
        if (s != null) {
            notifyEnd(server, s);
        }
    }

    /**
     * Voids the current round first, then sends EndPayload to each online subscriber. The
     * two-argument remove clears a WATCHING entry only if it still points at this streamer.
     */
    private static void notifyEnd(MinecraftServer server, Stream s) {
        settle(server, s, RESULT_VOID); // parar no meio da run devolve os ingressos
        for (UUID w : s.watchers) {
            ServerPlayer watcher = server.getPlayerList().getPlayer(w);
            if (watcher != null && ServerPlayNetworking.canSend(watcher, EndPayload.TYPE)) {
                ServerPlayNetworking.send(watcher, new EndPayload(s.pos));
            }
            WATCHING.remove(w, s.player);
        }
    }

    /** Assiste quem transmite na maquina em pos; nada faz com Shift apertado. */
    public static boolean tryWatch(ServerPlayer watcher, BlockPos pos) {
        // Holding Shift returns false without searching. Otherwise the first stream at that
        // position and dimension that belongs to another player is watched, and the method returns
        // true.
        if (watcher.isShiftKeyDown()) return false;
        for (Stream s : STREAMS.values()) {
            if (s.pos.equals(pos) && s.dimension == watcher.level().dimension()
                    && !s.player.equals(watcher.getUUID())) {
                watch(watcher, s);
                return true;
            }
        }
        return false;
    }

    /** Assiste o jogador alvo; retorna 1 se ele esta transmitindo, senao 0. */
    public static int watchPlayer(ServerPlayer watcher, ServerPlayer target) {
        // A player cannot watch themselves, and a target who is not streaming gets a red chat
        // message; both cases return 0.
        if (target == watcher) {
            watcher.sendSystemMessage(
                    Component.translatable("minigamesarcade.spectate.self").withStyle(ChatFormatting.RED));
            return 0;
        }
        Stream s = STREAMS.get(target.getUUID());
        if (s == null) {
            watcher.sendSystemMessage(Component.translatable("minigamesarcade.spectate.not_playing",
                    target.getPlainTextName()).withStyle(ChatFormatting.RED));
            return 0;
        }
        watch(watcher, s);
        return 1;
    }

    /**
     * Unwatching first keeps a viewer in at most one watcher set. Then both maps are updated, the
     * viewer gets the feed header and current bets, and the streamer is told who joined.
     */
    private static void watch(ServerPlayer watcher, Stream s) {
        unwatch(watcher.getUUID());
        s.watchers.add(watcher.getUUID());
        WATCHING.put(watcher.getUUID(), s.player);
        // Raising refresh changes the value cached by tick, so the streamer gets a new Control on
        // the next tick even if the flags and count stay the same.
        s.refresh++; // forca um Control novo para o alvo
        ServerPlayNetworking.send(watcher, new WatchPayload(s.pos, s.name, s.game));
        // Sends a result of NONE and a paid amount of 0, so a viewer joining mid-round sees the
        // current pools and phase without any settlement data.
        sendBets(watcher, s, RESULT_NONE, 0); // ja entra vendo o estado das apostas
        ServerPlayer player = watcher.level().getServer().getPlayerList().getPlayer(s.player);
        if (player != null) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.spectate.started", watcher.getPlainTextName())
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    /**
     * Removes the viewer from the stream that WATCHING names; if that stream has already ended,
     * only the WATCHING entry is cleared.
     */
    private static void unwatch(UUID watcher) {
        UUID target = WATCHING.remove(watcher);
        if (target != null) {
            Stream s = STREAMS.get(target);
            if (s != null) {
                s.watchers.remove(watcher);
            }
        }
    }

    /**
     * Only a current subscriber can cheer, with a kind in range. The burst limit is then checked,
     * and the cheer goes to the streamer and to all subscribers, the sender included.
     */
    private static void onCheer(ServerPlayer watcher, int kind) {
        UUID target = WATCHING.get(watcher.getUUID());
        Stream s = target == null ? null : STREAMS.get(target);
        if (s == null || kind < 0 || kind >= ArcadeEconomy.CHEER_KINDS) return;
        long now = System.currentTimeMillis();
        java.util.ArrayDeque<Long> recent = CHEERS.computeIfAbsent(watcher.getUUID(),
                k -> new java.util.ArrayDeque<>());
        // Timestamps older than CHEER_WINDOW_MS are dropped from the front; the deque stays
        // ordered because times are only added at the back.
        while (!recent.isEmpty() && now - recent.peekFirst() > ArcadeEconomy.CHEER_WINDOW_MS) {
            recent.pollFirst();
        }
        // A rejected cheer does not record its time, so spamming does not extend the wait.
        if (recent.size() >= ArcadeEconomy.CHEER_BURST) return;
        recent.addLast(now);
        MinecraftServer server = watcher.level().getServer();
        CheeredPayload cheer = new CheeredPayload(s.pos, watcher.getPlainTextName(), kind);
        ServerPlayer player = server.getPlayerList().getPlayer(s.player);
        if (player != null && ServerPlayNetworking.canSend(player, CheeredPayload.TYPE)) {
            ServerPlayNetworking.send(player, cheer);
        }
        for (UUID w : s.watchers) {
            ServerPlayer other = server.getPlayerList().getPlayer(w);
            if (other != null && ServerPlayNetworking.canSend(other, CheeredPayload.TYPE)) {
                ServerPlayNetworking.send(other, cheer);
            }
        }
    }

    // ----- Apostas: chamados pelo fluxo da run -----

    /** Run abriu: liquida qualquer rodada travada, monta a aposta nova. */
    public static void onRunStarted(ServerPlayer player, String gameId) {
        // Does nothing unless this player is streaming. An unsettled earlier round is voided and
        // refunded before the new round opens its bet window.
        Stream s = STREAMS.get(player.getUUID());
        if (s == null) return;
        MinecraftServer server = player.level().getServer();
        settle(server, s, RESULT_VOID); // ingresso de rodada travada volta, nao some
        s.runActive = true;
        s.betsLocked = false;
        s.runStartMs = System.currentTimeMillis();
        // The best is read by player name and game id, so a later score must be strictly higher
        // than this value to count as a beat.
        s.best = ArcadePlayerBestsSavedData.get(server).best(player.getPlainTextName(), gameId);
        sendBets(server, s, RESULT_NONE, java.util.Map.of()); // avisa os assinantes da rodada nova
    }

    /** Run terminada: BEAT se o placar passou do best, senao SHORT. */
    public static void onRunFinished(ServerPlayer player, int score) {
        // Ignored when no round is open. A score equal to the best settles as SHORT: for example,
        // best 500 and score 500 gives RESULT_SHORT.
        Stream s = STREAMS.get(player.getUUID());
        if (s == null || !s.runActive) return;
        settle(player.level().getServer(), s,
                score > s.best ? RESULT_BEAT : RESULT_SHORT);
    }

    /** Run anulada: devolve os ingressos. */
    public static void onRunVoid(ServerPlayer player) {
        // Voids only an open round, so a second call finds runActive false and does nothing.
        Stream s = STREAMS.get(player.getUUID());
        if (s != null && s.runActive) {
            settle(player.level().getServer(), s, RESULT_VOID);
        }
    }

    /**
     * Checks run in this order: subscriber and side, allowed stake, open window, per-run cap, then
     * payment. Tickets are taken only after all checks pass, and the stake is recorded only after
     * payment succeeds.
     */
    private static void onBet(ServerPlayer watcher, int side, int stake) {
        UUID target = WATCHING.get(watcher.getUUID());
        Stream s = target == null ? null : STREAMS.get(target);
        if (s == null || (side != SIDE_BEATS && side != SIDE_SHORT)) return;
        boolean allowed = false; // so valores de ArcadeEconomy.BET_STAKES
        // A plain scan over BET_STAKES; any stake not listed there is dropped without a message.
        for (int v : ArcadeEconomy.BET_STAKES) allowed |= v == stake;
        if (!allowed) return;
        // The time is checked again here because tick locks bets only on every fifth tick, so a
        // late bet could arrive before the flag is set.
        if (!s.runActive || s.betsLocked
                || System.currentTimeMillis() - s.runStartMs > ArcadeEconomy.BET_WINDOW_MS) {
            watcher.sendOverlayMessage(Component.translatable("minigamesarcade.spectate.bet.closed")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        int[] mine = s.stakes.computeIfAbsent(watcher.getUUID(), k -> new int[2]);
        // The cap counts both sides together. For example, with 10 on BEATS and 5 on SHORT, a new
        // stake of 5 is tested as a total of 20.
        if (mine[SIDE_BEATS] + mine[SIDE_SHORT] + stake > ArcadeEconomy.BET_MAX_PER_RUN) {
            watcher.sendOverlayMessage(Component.translatable(
                    "minigamesarcade.spectate.bet.max", ArcadeEconomy.BET_MAX_PER_RUN)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // takeTickets must both check and remove the tickets; if it fails, nothing has been
        // recorded yet.
        if (!ArcadeNetworking.takeTickets(watcher, stake)) {
            watcher.sendOverlayMessage(Component.translatable("minigamesarcade.spectate.bet.broke", stake)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        mine[side] += stake;
        MinecraftServer server = watcher.level().getServer();
        sendBets(server, s, RESULT_NONE, java.util.Map.of());
        ServerPlayer player = server.getPlayerList().getPlayer(s.player);
        if (player != null) {
            player.sendOverlayMessage(Component.translatable(side == SIDE_BEATS
                            ? "minigamesarcade.spectate.bet.on_you" : "minigamesarcade.spectate.bet.against_you",
                    watcher.getPlainTextName(), stake)
                    .withStyle(side == SIDE_BEATS ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
    }

    /** Fecha a rodada: o lado vencedor divide o pote perdedor (rateado); anulada devolve tudo. */
    private static void settle(MinecraftServer server, Stream s, int result) {
        // Clears runActive and betsLocked first, so a later call, or one made from notifyEnd,
        // finds no open round. With no stakes, it announces the end only if a round was actually
        // open.
        boolean was = s.runActive;
        s.runActive = false;
        s.betsLocked = false;
        if (s.stakes.isEmpty()) {
            if (was) sendBets(server, s, result, java.util.Map.of()); // so avisa o fim da rodada
            return;
        }
        int poolBeats = 0, poolShort = 0;
        for (int[] v : s.stakes.values()) {
            poolBeats += v[SIDE_BEATS];
            poolShort += v[SIDE_SHORT];
        }
        // For VOID, win falls back to SHORT, but outcome below becomes VOID, so win is used only
        // for real results.
        int win = result == RESULT_BEAT ? SIDE_BEATS : SIDE_SHORT;
        int winPool = win == SIDE_BEATS ? poolBeats : poolShort;
        int losePool = win == SIDE_BEATS ? poolShort : poolBeats;
        // so um lado apostou: devolve.
        int outcome = (result == RESULT_VOID || winPool == 0 || losePool == 0)
                ? RESULT_VOID : result;
        // Each winner gets their stake plus a share of the losing pool, with integer division. For
        // example, BEATS pool 30, SHORT pool 10, result BEAT: a 20 stake gets 20 + 200/30 = 26,
        // and a 10 stake gets 10 + 100/30 = 13.
        java.util.Map<UUID, Integer> paid = new java.util.HashMap<>();
        for (var e : s.stakes.entrySet()) {
            int[] v = e.getValue();
            // A bettor with nothing on the winning side gets back 0 and a "lost" message; under
            // VOID, both sides are refunded in full.
            int back = outcome == RESULT_VOID
                    ? v[SIDE_BEATS] + v[SIDE_SHORT]
                    : v[win] + (int) ((long) v[win] * losePool / winPool);
            paid.put(e.getKey(), back);
            ServerPlayer bettor = server.getPlayerList().getPlayer(e.getKey());
            // Offline bettors get no message, and their amount is added to any balance already
            // owed, to be delivered by the JOIN handler.
            if (bettor == null) { // fora do servidor: fica guardado ate ele voltar
                if (back > 0) OWED.merge(e.getKey(), back, Integer::sum);
                continue;
            }
            if (back > 0) {
                ArcadeNetworking.giveItems(bettor, ArcadeEconomy.prizeItem(), back);
            }
            String key = outcome == RESULT_VOID ? "minigamesarcade.spectate.bet.refunded"
                    : back > 0 ? "minigamesarcade.spectate.bet.won" : "minigamesarcade.spectate.bet.lost";
            bettor.sendSystemMessage(Component.translatable(key, back, s.name)
                    .withStyle(outcome == RESULT_VOID ? ChatFormatting.GRAY
                            : back > 0 ? ChatFormatting.GOLD : ChatFormatting.RED));
        }
        s.stakes.clear();
        sendBets(server, s, outcome, paid);
    }

    /**
     * Every online subscriber gets the current state, plus their own payout from paid, or 0 if
     * they had none. Bettors who are not subscribed get only the chat message from settle.
     */
    private static void sendBets(MinecraftServer server, Stream s, int result, java.util.Map<UUID, Integer> paid) {
        for (UUID w : s.watchers) {
            ServerPlayer watcher = server.getPlayerList().getPlayer(w);
            if (watcher != null) {
                sendBets(watcher, s, result, paid.getOrDefault(w, 0));
            }
        }
    }

    /**
     * Pools are summed from the live stakes, so right after settle clears them, the payload shows
     * empty pools next to the result and paid amount.
     */
    private static void sendBets(ServerPlayer watcher, Stream s, int result, int paid) {
        if (!ServerPlayNetworking.canSend(watcher, BetsPayload.TYPE)) return; // cliente sem o payload: nada
        int poolBeats = 0, poolShort = 0;
        for (int[] v : s.stakes.values()) {
            poolBeats += v[SIDE_BEATS];
            poolShort += v[SIDE_SHORT];
        }
        int[] mine = s.stakes.get(watcher.getUUID());
        // Time left is the bet window minus the time since the run started, never below 0. For
        // example, with a 30000 ms window and 12000 ms gone, it is 18000. When locked or idle, it
        // is 0.
        long left = s.runActive && !s.betsLocked
                ? Math.max(0, ArcadeEconomy.BET_WINDOW_MS - (System.currentTimeMillis() - s.runStartMs)) : 0;
        // A zero time left counts as LOCKED even before tick sets betsLocked, so the client stops
        // offering bets at the same moment onBet starts refusing them.
        int phase = !s.runActive ? BETS_IDLE : (s.betsLocked || left == 0 ? BETS_LOCKED : BETS_OPEN);
        ServerPlayNetworking.send(watcher, new BetsPayload(s.pos, java.util.List.of(
                phase, (int) left, s.best, poolBeats, poolShort,
                mine == null ? 0 : mine[SIDE_BEATS], mine == null ? 0 : mine[SIDE_SHORT],
                result, paid)));
    }

    // ----- Tablet -----
    // Lista as transmissoes proximas na mesma dimensao; escolher uma = watch().

    /** Nome, jogo e, por entrada, dois valores em info: distancia e assistentes. */
    public record TabletListPayload(java.util.List<String> names, java.util.List<String> games,
                                    java.util.List<Integer> info) implements CustomPacketPayload {
        /**
         * info holds two numbers per entry, rounded distance and then subscriber count, so it is
         * twice as long as names; the 48-entry cap keeps it at most 96, within the list limit of
         * 128.
         */
        public static final Type<TabletListPayload> TYPE = new Type<>(id("spectate_tablet_list"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TabletListPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(64)), TabletListPayload::names,
                        ByteBufCodecs.stringUtf8(96).apply(ByteBufCodecs.list(64)), TabletListPayload::games,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(128)), TabletListPayload::info,
                        TabletListPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Escolha do tablet pelo nome do jogador; vazio pede a lista de novo. */
    public record TabletPickPayload(String target) implements CustomPacketPayload {
        /**
         * An empty target asks for a fresh list; any other value is matched against stream names
         * in onTabletPick.
         */
        public static final Type<TabletPickPayload> TYPE = new Type<>(id("spectate_tablet_pick"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TabletPickPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(64), TabletPickPayload::target,
                        TabletPickPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Either hand counts; onTabletPick uses this check to ignore picks from players not holding a
     * tablet.
     */
    private static boolean holdsTablet(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof SpectatorTabletItem
                || player.getOffhandItem().getItem() instanceof SpectatorTabletItem;
    }

    /** Mesma dimensao, transmissao de outro jogador, ate 48 blocos. */
    private static boolean inTabletRange(ServerPlayer viewer, Stream s) {
        // Squared distance from the block centre is compared to TABLET_RANGE squared, and a
        // viewer's own stream is never listed.
        double r = ArcadeEconomy.TABLET_RANGE;
        return viewer.level().dimension() == s.dimension
                && !s.player.equals(viewer.getUUID())
                && viewer.distanceToSqr(s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5) <= r * r;
    }

    /**
     * Collects the streams in range, sorts them nearest first, and sends at most 48; clients
     * without the payload get nothing.
     */
    public static void sendTabletList(ServerPlayer viewer) {
        if (!ServerPlayNetworking.canSend(viewer, TabletListPayload.TYPE)) return;
        java.util.List<Stream> near = new java.util.ArrayList<>();
        for (Stream s : STREAMS.values()) {
            if (inTabletRange(viewer, s)) near.add(s);
        }
        // Distances are computed again in the comparator and again for info; both use the same
        // centre point, so the order and the shown distances agree.
        near.sort(java.util.Comparator.comparingDouble(s -> viewer.distanceToSqr(
                s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5)));
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<String> games = new java.util.ArrayList<>();
        java.util.List<Integer> info = new java.util.ArrayList<>();
        for (Stream s : near) {
            // The cap is checked before adding, so exactly 48 entries fit when more streams are in
            // range.
            if (names.size() >= 48) break;
            names.add(s.name);
            games.add(s.game);
            // Shows the distance in whole blocks, rounded to nearest: for example, a squared
            // distance of 30.25 gives 5.5, which rounds to 6.
            info.add((int) Math.round(Math.sqrt(viewer.distanceToSqr(
                    s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5))));
            info.add(s.watchers.size());
        }
        ServerPlayNetworking.send(viewer, new TabletListPayload(names, games, info));
    }

    private static void onTabletPick(ServerPlayer viewer, String target) {
        // Both picks and re-list requests are ignored unless a tablet is held at the time the
        // packet is handled.
        if (!holdsTablet(viewer)) return; // so com o tablet na mao
        if (target.isEmpty()) { // vazio: re-lista
            sendTabletList(viewer);
            return;
        }
        // Matches by plain-text name and rechecks range, so a pick from a stale list fails if that
        // stream ended or the viewer moved away.
        for (Stream s : STREAMS.values()) {
            if (s.name.equals(target) && inTabletRange(viewer, s)) {
                watch(viewer, s);
                return;
            }
        }
        viewer.sendOverlayMessage(Component.translatable("minigamesarcade.spectate.not_playing", target)
                .withStyle(ChatFormatting.RED));
        sendTabletList(viewer); // lista de novo: o jogador nao empaca numa tela morta
    }

    /** Nome de quem transmite naquela maquina, ou null. */
    public static @Nullable String playerAt(ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
        // Returns the first stream at that position and dimension, or null when no one is
        // streaming there.
        for (Stream s : STREAMS.values()) {
            if (s.pos.equals(pos) && s.dimension == dimension) return s.name;
        }
        return null;
    }

    // Layout:
    //  [0] phase  [1] msLeft (ate o fechamento)  [2] best  [3] poolBeats  [4] poolShort
    //  [5] myBeats [6] myShort  [7] result (RESULT_*)  [8] paid
    public record BetsPayload(BlockPos pos, java.util.List<Integer> numbers) implements CustomPacketPayload {
        /**
         * Unlike the other payloads, numbers is a variable-length list of up to 16 ints, read by
         * position through the N_ constants.
         */
        public static final Type<BetsPayload> TYPE = new Type<>(id("spectate_bets"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BetsPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, BetsPayload::pos,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), BetsPayload::numbers,
                        BetsPayload::new);

        /**
         * Indexes past the end of the list read as 0, so a shorter list decodes with the missing
         * fields set to 0.
         */
        public int n(int index) {
            return index < numbers.size() ? numbers.get(index) : 0;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
