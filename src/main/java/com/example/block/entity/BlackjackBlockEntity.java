package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.network.BlackjackNetworking;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class BlackjackBlockEntity extends BlockEntity {
    public static final int SEATS = 3;
    /** A seat is kept for this long after its last change, even if idle. */
    private static final long LINGER_TICKS = 300;
    private static final double LEAVE_DIST = 10.0;

    public static final class Seat {
        public String name = "";
        public List<Integer> cards = List.of();
        public List<Integer> dealer = List.of();
        public int bet;
        public int phase;
        public int result;
        public int paid; // payout shown to the player
        @Nullable UUID player; // server-side only, never synced to clients
        long changed;
        /**
         * Millis when each card lands on the table, so the client animates the
         * deal one card at a time. Computed locally on load, never synced.
         */
        public final List<Long> cardAt = new ArrayList<>();
        public final List<Long> dealerAt = new ArrayList<>();
        /** Millis when a decided hand is revealed and the result flashes up. */
        public long resultAt;

        public boolean empty() {
            return name.isEmpty();
        }
    }

    private final Seat[] seats = new Seat[SEATS];

    public BlackjackBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BLACKJACK, pos, state);
        for (int i = 0; i < SEATS; i++) seats[i] = new Seat();
    }

    public Seat seat(int i) {
        return seats[i];
    }

    /**
     * Draw {@code player}'s hand into their seat, reusing it if they already
     * have one. A new hand takes the first free seat; if all three are in use,
     * the longest-idle hand makes way — never one still in progress
     * (phase 1).
     */
    public void show(ServerPlayer player, List<Integer> cards, List<Integer> dealer, int bet,
                     int phase, int result, int paid) {
        // Clients and an unset level do nothing, so seats change only on the server.
        if (!(level instanceof ServerLevel server)) return;

        Seat seat = seatOf(player.getUUID());
        if (seat == null) seat = freeSeat();
        if (seat == null) return; // table full of unfinished hands — no seat

        seat.player = player.getUUID();
        seat.name = player.getPlainTextName();
        seat.cards = List.copyOf(cards);
        seat.dealer = List.copyOf(dealer);
        seat.bet = bet;
        seat.phase = phase;
        seat.result = result;
        seat.paid = paid;
        // This is in game ticks, unlike the client's wall-clock millis.
        seat.changed = server.getGameTime();
        sync();
    }

    /** Free the player's seat, if they have one. */
    public void clear(UUID player) {
        Seat seat = seatOf(player);
        if (seat != null) {
            empty(seat);
            sync();
        }
    }

    private @Nullable Seat seatOf(UUID player) {
        // Called as player.equals, so a seat with no player never matches.
        for (Seat s : seats) if (player.equals(s.player)) return s;
        return null;
    }

    private @Nullable Seat freeSeat() {
        for (Seat s : seats) if (s.player == null) return s;
        // With every seat taken, the hand unchanged for the longest is evicted, skipping those
        // still being played. Ties go to the lowest seat. This is null only when all three hands
        // are in play.
        Seat oldest = null;
        for (Seat s : seats)
            if (s.phase != BlackjackNetworking.PHASE_PLAYING && (oldest == null || s.changed < oldest.changed))
                oldest = s;
        return oldest;
    }

    private void empty(Seat seat) {
        seat.player = null;
        seat.name = "";
        seat.cards = List.of();
        seat.dealer = List.of();
        seat.bet = 0;
        seat.phase = 0;
        seat.result = 0;
        seat.paid = 0;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  BlackjackBlockEntity be) {
        // Seats are checked once every 20 game ticks, not every tick.
        if (!(level instanceof ServerLevel server) || server.getGameTime() % 20 != 0) return;
        boolean changed = false;
        for (Seat s : be.seats) {
            if (s.player == null) continue;
            ServerPlayer player = server.getServer().getPlayerList().getPlayer(s.player);
            // A seat is also dropped when its player is offline or in another level. Comparing
            // squared distances avoids a square root, so the limit is 100.
            boolean gone = player == null || player.level() != server
                    || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                            > LEAVE_DIST * LEAVE_DIST;
            // Timeouts skip hands still being played, but distance still removes them.
            boolean stale = s.phase != BlackjackNetworking.PHASE_PLAYING
                    && server.getGameTime() - s.changed > LINGER_TICKS;
            if (gone || stale) {
                be.empty(s);
                changed = true;
            }
        }
        if (changed) be.sync();
    }

    private void sync() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        long now = System.currentTimeMillis();
        for (int i = 0; i < SEATS; i++) {
            Seat s = seats[i];
            // Empty seats are left out of the update tag, so these defaults are what clear a seat
            // on the client.
            String name = input.getStringOr("n" + i, "");
            List<Integer> cards = input.read("c" + i, Codec.INT.listOf()).orElse(List.of());
            List<Integer> dealer = input.read("d" + i, Codec.INT.listOf()).orElse(List.of());
            int phase = input.getIntOr("p" + i, 0);

            // The arrival schedule must outlive one sync, so the hand is
            // timed against the seat's own queue, not as a fresh deal. A
            // different hand (or a shrunken one) starts the queue over.
            if (!name.equals(s.name) || cards.size() < s.cards.size()
                    || dealer.size() < s.dealer.size()) {
                s.cardAt.clear();
                s.dealerAt.clear();
            }
            // New cards queue up one gap after the last card still pending,
            // alternating between player and dealer.
            long next = now;
            // Start one 150 ms gap after the latest queued card, or at now if every queued card
            // has already landed.
            for (long t : s.cardAt) next = Math.max(next, t + 150L);
            for (long t : s.dealerAt) next = Math.max(next, t + 150L);
            int a = s.cardAt.size();
            int b = s.dealerAt.size();
            while (a < cards.size() || b < dealer.size()) {
                // A player card goes next while the player has no more cards than the dealer, or
                // once the dealer's are all queued. For a fresh deal of two cards each, the
                // player's land at now and now+300 and the dealer's at now+150 and now+450,
                // leaving next at now+600.
                if (a < cards.size() && (a <= b || b >= dealer.size())) {
                    s.cardAt.add(next);
                    a++;
                } else {
                    s.dealerAt.add(next);
                    b++;
                }
                next += 150L;
            }

            if (phase == BlackjackNetworking.PHASE_OVER && s.phase != BlackjackNetworking.PHASE_OVER) {
                // Just entered phase 2: flash the result shortly after the
                // last card lands.
                s.resultAt = next + 100L;
            }

            s.name = name;
            s.cards = cards;
            s.dealer = dealer;
            s.bet = input.getIntOr("b" + i, 0);
            s.phase = phase;
            s.result = input.getIntOr("r" + i, 0);
            s.paid = input.getIntOr("w" + i, 0);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Seats are added only here, not in saveAdditional, so they reach clients but are not part
        // of the saved block data.
        CompoundTag tag = saveCustomOnly(registries);
        for (int i = 0; i < SEATS; i++) {
            Seat s = seats[i];
            // Only the name marks a seat as taken on clients, because the player UUID and change
            // time are never written.
            if (s.empty()) continue;
            tag.putString("n" + i, s.name);
            tag.putIntArray("c" + i, s.cards.stream().mapToInt(Integer::intValue).toArray());
            tag.putIntArray("d" + i, s.dealer.stream().mapToInt(Integer::intValue).toArray());
            tag.putInt("b" + i, s.bet);
            tag.putInt("p" + i, s.phase);
            tag.putInt("r" + i, s.result);
            tag.putInt("w" + i, s.paid);
        }
        return tag;
    }
}
