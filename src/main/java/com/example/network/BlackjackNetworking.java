/*
 * Runs one blackjack session per player on the server. An action packet is looked up against the
 * player's stored Hand and routed to deal, hit, stand, double or leave. Most of those paths end by
 * sending a state packet, and finish settles a hand by playing out the dealer, choosing a result,
 * then refunding or paying. Hands live in a static map keyed by player UUID that every method
 * reads and writes. The action receiver and the disconnect handler touch it only inside
 * server.execute tasks. open has to create the Hand first, because act ignores players whose Hand
 * is missing or sits at another position.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.BlackjackRules;
import com.example.block.BlackjackTableBlock;
import com.example.block.entity.BlackjackBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Server-authoritative blackjack: one hand per player, dealt at a table block, with token
 * stakes taken here and wins paid out in tickets.
 */
public final class BlackjackNetworking {
    /**
     * Action codes carried in ActionPayload.action; any other value reaches the empty default
     * branch of act and does nothing.
     */
    public static final int ACTION_DEAL = 0;
    public static final int ACTION_HIT = 1;
    public static final int ACTION_STAND = 2;
    public static final int ACTION_DOUBLE = 3;
    public static final int ACTION_LEAVE = 4;

    public static final int PHASE_BETTING = 0; // no hand in progress; accepting a token stake
    public static final int PHASE_PLAYING = 1;
    public static final int PHASE_OVER = 2;

    /**
     * Result codes sent in StatePayload; RESULT_NO_FUNDS reports a failed token payment and leaves
     * the current phase unchanged.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_BLACKJACK = 1;
    public static final int RESULT_WIN = 2;
    public static final int RESULT_PUSH = 3;
    public static final int RESULT_LOSE = 4;
    public static final int RESULT_BUST = 5;
    public static final int RESULT_DEALER_BUST = 6;
    public static final int RESULT_NO_FUNDS = 7;

    /**
     * One Hand per player UUID; open replaces the entry and only the disconnect handler removes
     * it, so a plain HashMap relies on every access running on the server thread.
     */
    private static final Map<UUID, Hand> HANDS = new HashMap<>();
    /**
     * Shared by deck shuffles and the random pitch added to card sounds.
     */
    private static final Random RANDOM = new Random();

    private BlackjackNetworking() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Registers the two clientbound payloads and the one serverbound payload, then the handlers;
     * the action receiver defers act through server.execute so it mutates HANDS on the server
     * thread.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ActionPayload.TYPE, ActionPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE,
                (payload, context) -> context.server().execute(() -> act(context.player(), payload)));
        // A disconnect drops the Hand without calling finish, so a stake already taken for a hand
        // in play is neither returned nor paid; the table is cleared only if the dimension and
        // chunk are still loaded.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> {
            Hand hand = HANDS.remove(handler.player.getUUID());
            if (hand == null) return;
            ServerLevel level = server.getLevel(hand.dimension);
            if (level == null || !level.isLoaded(hand.pos)) return;
            BlockEntity blockEntity = level.getBlockEntity(hand.pos);
            if (blockEntity instanceof BlackjackBlockEntity table) table.clear(handler.player.getUUID());
        }));
    }

    /**
     * Starts a fresh betting-phase session at pos for the player, settling or leaving whatever
     * Hand they had before.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        Hand old = HANDS.get(player.getUUID());
        // A hand still in progress at the previous session is stood and settled first.
        if (old != null && old.playing) finish(player, old, true);
        // Moving to a different table clears the player from the old one.
        if (old != null && !old.pos.equals(pos)) leaveTable(player, old);
        // pos.immutable() matters because the Hand keeps the position for later equals checks, and
        // a mutable BlockPos could change underneath it.
        Hand hand = new Hand(player.level().dimension(), pos.immutable());
        // Keep the deal cooldown across table changes.
        hand.lastDealMs = old == null ? 0 : old.lastDealMs;
        // put overwrites the old Hand, so any cards from the previous session are discarded here.
        HANDS.put(player.getUUID(), hand);
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.4f);
        // The client receives the table position before the first state packet, which carries
        // betting phase, no result and nothing paid.
        ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
        send(player, hand, PHASE_BETTING, RESULT_NONE, 0);
    }

    /**
     * True only if the Hand exists, is at pos, is in the player's current dimension, the chunk is
     * loaded, the block there is still a BlackjackTableBlock, and the player passes
     * ArcadeNetworking.inReach.
     */
    private static boolean valid(ServerPlayer player, Hand hand, BlockPos pos) {
        ServerLevel level = player.level();
        return hand != null && hand.pos.equals(pos) && hand.dimension.equals(level.dimension())
                && level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof BlackjackTableBlock
                && ArcadeNetworking.inReach(player, pos);
    }

    private static void act(ServerPlayer player, ActionPayload p) {
        Hand hand = HANDS.get(player.getUUID());
        // Packets naming a position other than the Hand's table are dropped, so stale actions
        // aimed at a previous table do nothing.
        if (hand == null || !hand.pos.equals(p.pos())) return;
        // Leaving is honoured without the reach check; everything else requires a live
        // session at that table.
        if (p.action() == ACTION_LEAVE) {
            // Leaving mid-hand settles it as a stand with the dealer drawing; after a finished
            // hand the cards remain, so a leave then neither settles nor clears the table.
            if (hand.playing) finish(player, hand, true);
            else if (hand.player.isEmpty()) leaveTable(player, hand);
            return;
        }
        if (!valid(player, hand, p.pos())) return;
        switch (p.action()) {
            case ACTION_DEAL -> deal(player, hand, p.bet());
            case ACTION_HIT -> {
                if (!hand.playing) return;
                // A hit that reaches 21 or more stands automatically: at exactly 21 the dealer
                // plays, while on a bust finish skips the dealer's draws because the player's
                // total exceeds 21.
                hand.player.add(draw(hand));
                cardSound(player, hand, 1.2f);
                if (BlackjackRules.total(hand.player) >= 21) finish(player, hand, true);
                else send(player, hand, PHASE_PLAYING, RESULT_NONE, 0);
            }
            case ACTION_STAND -> {
                if (hand.playing) finish(player, hand, true);
            }
            case ACTION_DOUBLE -> {
                // Doubling is allowed only on the first two cards and only once per hand.
                if (!hand.playing || hand.player.size() != 2 || hand.doubled) return;
                // Doubling takes the extra stake in tokens up front (or infinite materials).
                if (!hand.free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), hand.bet)) {
                    send(player, hand, PHASE_PLAYING, RESULT_NO_FUNDS, 0);
                    return;
                }
                // The doubled stake grows the jackpot too.
                if (!hand.free) ArcadeJackpotSavedData.get(player.level().getServer()).add(hand.bet * 2);
                // doubled is set before finish so that staked() returns bet * 2 and the payout is
                // computed on the doubled stake.
                hand.doubled = true;
                hand.player.add(draw(hand));
                cardSound(player, hand, 1.0f);
                // The doubled hand gets exactly one card and then stands.
                finish(player, hand, true);
            }
            default -> {
            }
        }
    }

    private static void deal(ServerPlayer player, Hand hand, int bet) {
        long now = System.currentTimeMillis();
        // A hand in progress can never deal; the cadence only gates the next deal.
        if (hand.playing || now - hand.lastDealMs < 400) return;
        boolean allowed = false;
        // The bet must equal one of ArcadeEconomy.BLACKJACK_BETS; any match sets allowed, and an
        // unlisted bet is dropped silently without any reply.
        for (int b : ArcadeEconomy.BLACKJACK_BETS) allowed |= b == bet;
        if (!allowed) return;
        // Empty hand: the next deal costs the stake in tokens (infinite materials skip it).
        // The stake is frozen for the whole hand; bets change only on this empty state.
        hand.free = player.hasInfiniteMaterials();
        // A failed payment reports NO_FUNDS in the betting phase and leaves lastDealMs untouched,
        // so the player can retry at once with a smaller bet.
        if (!hand.free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), bet)) {
            send(player, hand, PHASE_BETTING, RESULT_NO_FUNDS, 0);
            return;
        }
        // The 400 ms cadence starts only after the stake was actually taken.
        hand.lastDealMs = now;
        hand.bet = bet;
        hand.doubled = false;
        hand.playing = true;
        hand.deck.clear();
        // Fresh six-deck shoe every hand.
        for (int d = 0; d < ArcadeEconomy.BLACKJACK_DECKS; d++) {
            // Card values are indices 0 to 51 repeated per deck; for example six decks give 312
            // entries.
            for (int c = 0; c < 52; c++) hand.deck.add(c);
        }
        Collections.shuffle(hand.deck, RANDOM);
        hand.player.clear();
        hand.dealer.clear();
        // Cards alternate player, dealer, player, dealer; dealer index 1 is the hole card that
        // send hides while the hand is playing.
        hand.player.add(draw(hand));
        hand.dealer.add(draw(hand));
        hand.player.add(draw(hand));
        hand.dealer.add(draw(hand));

        // The stake grows the jackpot; "free" deals add nothing.
        if (!hand.free) ArcadeJackpotSavedData.get(player.level().getServer()).add(bet * 2);

        // Progression records the hand before any natural settles it.
        ArcadeProgress.onBlackjackHand(player, bet, hand.free);
        // Either side holding a natural settles immediately with dealerPlays false, so the dealer
        // draws nothing more; otherwise the player gets to act.
        cardSound(player, hand, 1.1f);
        boolean naturals = BlackjackRules.natural(hand.player) || BlackjackRules.natural(hand.dealer);
        if (naturals) finish(player, hand, false);
        else send(player, hand, PHASE_PLAYING, RESULT_NONE, 0);
    }

    /** Clears the player from the table block the hand belongs to, if it is loaded. */
    private static void leaveTable(ServerPlayer player, Hand hand) {
        // Looks the level up from the Hand's own dimension rather than the player's current one,
        // so the old table is cleared even after a dimension change.
        ServerLevel level = player.level().getServer().getLevel(hand.dimension);
        if (level == null || !level.isLoaded(hand.pos)) return;
        if (level.getBlockEntity(hand.pos) instanceof BlackjackBlockEntity table) {
            table.clear(player.getUUID());
        }
    }

    private static int draw(Hand hand) {
        // Draws from the end of the list, which is constant time for ArrayList; the shoe is
        // rebuilt only in deal.
        return hand.deck.remove(hand.deck.size() - 1);
    }

    private static void cardSound(ServerPlayer player, Hand hand, float pitch) {
        // Pitch is jittered upward by 0 to 0.2, e.g. base 1.1 yields 1.1 to 1.3.
        player.level().playSound(null, hand.pos, SoundEvents.BOOK_PAGE_TURN,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, pitch + RANDOM.nextFloat() * 0.2f);
    }

    private static void finish(ServerPlayer player, Hand hand, boolean dealerPlays) {
        // Clearing playing first makes the following send reveal the dealer's hole card and report
        // canDouble as false.
        hand.playing = false;
        int mine = BlackjackRules.total(hand.player);
        // A doubled hand never counts as a natural.
        boolean naturals = BlackjackRules.natural(hand.player) && !hand.doubled;
        // The dealer draws while below BLACKJACK_DEALER_STANDS, but only when dealerPlays is set
        // and the player has not busted.
        if (dealerPlays && mine <= 21) {
            while (BlackjackRules.total(hand.dealer) < ArcadeEconomy.BLACKJACK_DEALER_STANDS) hand.dealer.add(draw(hand));
        }
        int theirs = BlackjackRules.total(hand.dealer);
        boolean dealerNaturals = BlackjackRules.natural(hand.dealer);

        int result;
        // Order matters: a player bust loses even if the dealer would bust, mutual naturals push,
        // a single natural decides next, then dealer bust, then plain totals.
        if (mine > 21) result = RESULT_BUST;
        else if (naturals && dealerNaturals) result = RESULT_PUSH;
        else if (naturals) result = RESULT_BLACKJACK;
        else if (dealerNaturals) result = RESULT_LOSE;
        else if (theirs > 21) result = RESULT_DEALER_BUST;
        else if (mine > theirs) result = RESULT_WIN;
        else if (mine == theirs) result = RESULT_PUSH;
        else result = RESULT_LOSE;

        // The settlement amount comes from staked(), which already reflects a double.
        int staked = hand.staked();
        int paid = 0;
        ServerLevel level = player.level();
        // On a push, paid holds whatever refundTokens returns; for free hands it stays 0.
        if (result == RESULT_PUSH) {
            // Only a staked hand returns its stake; free hands never took one.
            if (!hand.free) paid = ArcadeNetworking.refundTokens(player, staked);
            level.playSound(null, hand.pos, SoundEvents.NOTE_BLOCK_HAT.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.0f);
        } else if (result == RESULT_BLACKJACK || result == RESULT_WIN || result == RESULT_DEALER_BUST) {
            // Natural blackjack pays 3:2, regular wins even money — both per the staked hand.
            int multiplier = result == RESULT_BLACKJACK ? ArcadeEconomy.BLACKJACK_NATURAL_X2 : ArcadeEconomy.BLACKJACK_WIN_X2;
            // Multipliers are stored doubled so that halves fit in integers, and the division
            // truncates: a constant of 5 on a stake of 3 gives 15 / 2 = 7 tickets. staked()
            // ignores free, so free hands are paid as well.
            paid = staked * multiplier / 2;
            if (paid > 0) ArcadeNetworking.giveTickets(player, paid);
            ArcadeProgress.onBlackjackPaid(player, paid, result == RESULT_BLACKJACK);
            level.playSound(null, hand.pos, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.7f,
                    result == RESULT_BLACKJACK ? 1.6f : 1.2f);
            level.playSound(null, hand.pos, result == RESULT_BLACKJACK
                            ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.2f);
        } else {
            // Losses only play a sound: the stake was taken at deal or double, and paid stays 0.
            level.playSound(null, hand.pos, SoundEvents.NOTE_BLOCK_BASS.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 0.6f);
        }
        // paid carries refunded tokens on a push or tickets on a win, so the client sees one
        // number either way.
        send(player, hand, PHASE_OVER, result, paid);
    }

    /** Server -> client session state (cards sent as index + 1, 0 = face down). */
    private static void send(ServerPlayer player, Hand hand, int phase, int result, int paid) {
        // Returning here also skips the table block entity update below, so a client that cannot
        // receive the payload leaves the table display unchanged.
        if (!ServerPlayNetworking.canSend(player, StatePayload.TYPE)) return;
        List<Integer> mine = new ArrayList<>(hand.player.size());
        for (int c : hand.player) mine.add(c + 1);
        List<Integer> theirs = new ArrayList<>(hand.dealer.size());
        for (int i = 0; i < hand.dealer.size(); i++) {
            // While playing, the hole card is sent as 0: dealer cards 10 and 37 go out as 11 and
            // 0, and after finish as 11 and 38.
            theirs.add(hand.playing && i == 1 ? 0 : hand.dealer.get(i) + 1);
        }
        ServerPlayNetworking.send(player, new StatePayload(hand.pos, phase, mine, theirs,
                hand.staked(), result, paid, hand.playing && hand.player.size() == 2 && !hand.doubled));
        // The table block entity shows the cards; the GUI keeps the controls and the detailed numbers.
        if (!hand.player.isEmpty() && player.level().getBlockEntity(hand.pos) instanceof BlackjackBlockEntity table) {
            List<Integer> shown = new ArrayList<>(theirs.size());
            // Shifts back to 0 to 51, with the hidden card becoming -1.
            for (int c : theirs) shown.add(c - 1);
            table.show(player, hand.player, shown, hand.staked(), phase, result, paid);
        }
    }

    /**
     * Per-player session state: the table location, the current shoe, both hands and the stake
     * flags.
     */
    private static final class Hand {
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        final BlockPos pos;
        final List<Integer> deck = new ArrayList<>();
        final List<Integer> player = new ArrayList<>();
        final List<Integer> dealer = new ArrayList<>();
        /**
         * True between a successful deal and finish; gates hit, stand, double and another deal.
         */
        boolean playing;
        /**
         * Set per deal from hasInfiniteMaterials; free hands take no tokens and add nothing to the
         * jackpot.
         */
        boolean free;
        boolean doubled;
        int bet;
        /**
         * Time of the last paid deal, carried over by open so that switching tables does not reset
         * the cooldown.
         */
        long lastDealMs;

        Hand(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        /** The token stake on the table: doubling puts up the full doubled stake. */
        int staked() {
            return doubled ? bet * 2 : bet;
        }
    }

    /**
     * Carries only the table position; state follows in a separate StatePayload.
     */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE =
                new CustomPacketPayload.Type<>(BlackjackNetworking.id("blackjack_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * bet is read only by ACTION_DEAL and ignored for the other actions.
     */
    public record ActionPayload(BlockPos pos, int action, int bet) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionPayload> TYPE =
                new CustomPacketPayload.Type<>(BlackjackNetworking.id("blackjack_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, ActionPayload::pos,
                        ByteBufCodecs.VAR_INT, ActionPayload::action,
                        ByteBufCodecs.VAR_INT, ActionPayload::bet, ActionPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Card lists are capped at 24 entries each by the codec; bet is the staked amount after any
     * double.
     */
    public record StatePayload(BlockPos pos, int phase, List<Integer> player, List<Integer> dealer,
                                int bet, int result, int paid, boolean canDouble) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(BlackjackNetworking.id("blackjack_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, StatePayload::pos,
                        ByteBufCodecs.VAR_INT, StatePayload::phase,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(24)), StatePayload::player,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(24)), StatePayload::dealer,
                        ByteBufCodecs.VAR_INT, StatePayload::bet,
                        ByteBufCodecs.VAR_INT, StatePayload::result,
                        ByteBufCodecs.VAR_INT, StatePayload::paid,
                        ByteBufCodecs.BOOL, StatePayload::canDouble, StatePayload::new);

        // Cards travel as index + 1 (0 = face-down); this turns them back into 0-51 (-1 = face-down).
        public static List<Integer> cards(List<Integer> wire) {
            List<Integer> out = new ArrayList<>(wire.size());
            for (int c : wire) out.add(c - 1);
            return out;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
