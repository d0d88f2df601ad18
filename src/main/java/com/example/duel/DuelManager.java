/*
 * Runs two-player duels on the server. A challenge stores a Pending offer keyed by the target. An
 * accept re-checks the cabinet, range and tokens, takes both stakes and registers a DuelMatch in
 * MATCHES and PLAYER_MATCH. The end-of-tick handler resets the per-tick input counts, expires old
 * offers, then checks both players of each match, advances its countdown or game, sends the state
 * and settles any result. Every way out (leave, disconnect, server stop, lost cabinet, a result or
 * timeout) goes through finish. finish removes the match first, so a second call does nothing,
 * then pays or refunds and frees the cabinet.
 */
package com.example.duel;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;
import com.example.network.DuelNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Coordinates 1v1 duels between two players at a shared cabinet.
 *
 * <p><b>Flow:</b> {@link #challenge} stores a pending offer; {@link #accept} charges both players
 * one token (creative players play free) and starts a {@link DuelMatch}. The server ticks the match,
 * relays both players' inputs (rate-limited per tick), sends the state to both clients and settles
 * the result: the winner gets the prize pot, a draw or a cancelled duel refunds paid tokens.
 */
public final class DuelManager {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private DuelManager() {}

    /** Winner value for a duel shut down without a result; paid tokens are refunded. */
    public static final int CANCELLED = -3;


    /**
     * An open offer holding the cabinet's dimension and position and its creation time in
     * milliseconds. The tick expiry and accept's own timeout check both use that time.
     */
    private record Pending(UUID from, UUID to, String game, ResourceKey<Level> dim, BlockPos pos,
                           long at) {}

    /**
     * Keyed by the target's UUID, so a player holds at most one incoming offer and a newer
     * challenge replaces the older one. A challenger can still have offers out to several targets.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Time of each player's last sent challenge, used for the cooldown. It is written only once a
     * challenge passes every check, so refused attempts do not restart the cooldown.
     */
    private static final Map<UUID, Long> LAST_CHALLENGE = new HashMap<>();
    /**
     * MATCHES and PLAYER_MATCH are kept in step: accept adds the match and both players, and
     * finish removes all three entries together.
     */
    private static final Map<Integer, DuelMatch> MATCHES = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_MATCH = new HashMap<>();
    /** Inputs relayed per player per tick; any beyond this are dropped. */
    private static final int MAX_INPUTS_PER_TICK = 10;
    /**
     * How many inputs each player has sent during the current tick. tick clears it at the start of
     * every server tick.
     */
    private static final Map<UUID, Integer> INPUTS = new HashMap<>();
    /**
     * Supplies a fresh random seed for each match created in accept.
     */
    private static final SecureRandom SEEDS = new SecureRandom();
    /**
     * Incremented for every DuelMatch.create call, including one that returns null.
     */
    private static int nextId = 1;

    /**
     * Hooks the end-of-tick handler, the disconnect handler and the shutdown handler that cancels
     * every running duel.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(DuelManager::tick);
        // Connection dropped: drop pending offers to and from the player, and forfeit a running duel.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Both directions are cleared: the offer addressed to this player is removed by key,
            // and offers they sent are removed by scanning the values.
            UUID id = handler.player.getUUID();
            PENDING.remove(id);
            PENDING.values().removeIf(p -> p.from().equals(id));
            Integer match = PLAYER_MATCH.get(id);
            // A player who is in a match forfeits it with reason 2. forfeit ignores the call if
            // m.side finds no side for them.
            if (match != null && MATCHES.containsKey(match)) {
                DuelMatch m = MATCHES.get(match);
                forfeit(server, m, m.side(id), 2);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Iterates over a copy because finish removes each match from MATCHES. Cancelling
            // refunds the paid tokens of players still online.
            for (DuelMatch m : new ArrayList<>(MATCHES.values())) finish(server, m, CANCELLED, 2);
            PENDING.clear();
        });
    }

    public static boolean inMatch(ServerPlayer player) {
        return PLAYER_MATCH.containsKey(player.getUUID());
    }

    /** Player is close enough to a point for interactions. */
    private static boolean near(ServerPlayer player, BlockPos pos, double range) {
        // Measures from the block's centre and compares squared distances, so no square root is
        // needed. For example, a range of 4 allows a squared distance of up to 16.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                <= range * range;
    }

    /** Can this player wager right now? Free creative plays need no token. */
    private static boolean canAfford(ServerPlayer player) {
        // Only checks the balance; nothing is taken here.
        return isFree(player)
                || ArcadeNetworking.countItems(player, ArcadeEconomy.playItem()) >= ArcadeEconomy.DUEL_COST;
    }
    private static boolean isFree(ServerPlayer player) {
        // Players with infinite materials, as in creative mode, stake nothing and get nothing back
        // on a refund.
        return player.hasInfiniteMaterials();
    }

    /**
     * Checks run in order: known game, cabinet in reach, cooldown, target online and not self,
     * target near the challenger, neither player busy, challenger can pay. The first failure sends
     * a notice and returns before any state is stored.
     */
    public static void challenge(ServerPlayer from, BlockPos pos, String game, UUID targetId) {
        MinecraftServer server = from.level().getServer();
        if (!DuelRules.known(game)) return;
        ServerLevel level = from.level();
        if (!ArcadeNetworking.isCabinet(level, pos) || !ArcadeNetworking.inReach(from, pos)) {
            DuelNetworking.notice(from, "minigamesarcade.duel.too_far_cabinet", "", true);
            return;
        }
        // Uses wall-clock milliseconds, the same clock as the Pending timestamps and the timeout
        // checks.
        long now = System.currentTimeMillis();
        Long last = LAST_CHALLENGE.get(from.getUUID());
        if (last != null && now - last < ArcadeEconomy.DUEL_CHALLENGE_COOLDOWN_MS) {
            DuelNetworking.notice(from, "minigamesarcade.duel.slow_down", "", true);
            return;
        }
        ServerPlayer to = server.getPlayerList().getPlayer(targetId);
        // Compares object references, which catches a player challenging themselves.
        if (to == null || to == from) {
            DuelNetworking.notice(from, "minigamesarcade.duel.no_player", "", true);
            return;
        }
        String toName = to.getPlainTextName();
        // The target must be in the same level, within DUEL_RANGE of the challenger's block
        // position (not the cabinet's) and not spectating.
        if (to.level() != level || !near(to, from.blockPosition(), ArcadeEconomy.DUEL_RANGE) || to.isSpectator()) {
            DuelNetworking.notice(from, "minigamesarcade.duel.too_far", toName, true);
            return;
        }
        if (inMatch(from) || inMatch(to)) {
            DuelNetworking.notice(from, "minigamesarcade.duel.busy", toName, true);
            return;
        }
        // Only the challenger's balance is checked here; the target's is checked when they accept.
        if (!canAfford(from)) {
            DuelNetworking.notice(from, "minigamesarcade.duel.need_tokens", String.valueOf(ArcadeEconomy.DUEL_COST), true);
            return;
        }
        LAST_CHALLENGE.put(from.getUUID(), now);
        // Stores an immutable copy of the position so later changes to a mutable BlockPos cannot
        // move the offer.
        PENDING.put(to.getUUID(), new Pending(from.getUUID(), to.getUUID(), game, level.dimension(), pos.immutable(), now));
        Component gameName = Component.translatable(DuelRules.titleKey(game)).withStyle(ChatFormatting.LIGHT_PURPLE);
        // Shows the pot with neither player free. potFor gives the same pot for any flags, so this
        // matches what finish will pay.
        Component stake = Component.translatable("minigamesarcade.duel.stake_tickets", ArcadeEconomy.DUEL_COST, potFor(false, false))
                .withStyle(ChatFormatting.YELLOW);
        to.sendSystemMessage(Component.translatable("minigamesarcade.duel.incoming", from.getDisplayName(), gameName)
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(" ")).append(stake)
                .append(Component.literal(" "))
                .append(button("minigamesarcade.duel.accept", "minigamesarcade.duel.accept_hover", "/arcade duel accept", ChatFormatting.GREEN))
                .append(Component.literal(" "))
                .append(button("minigamesarcade.duel.deny", "minigamesarcade.duel.deny_hover", "/arcade duel deny", ChatFormatting.RED)));
        to.level().playSound(null, to.blockPosition(), SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.8f, 1.4f);
        from.sendSystemMessage(Component.translatable("minigamesarcade.duel.sent", to.getDisplayName(), gameName).withStyle(ChatFormatting.GRAY));
        DuelNetworking.notice(from, "minigamesarcade.duel.sent_short", toName, false);
    }

    /**
     * Builds a bold, underlined chat label that runs the given command when clicked and shows the
     * hover text on mouse-over.
     */
    private static MutableComponent button(String labelKey, String hoverKey, String command, ChatFormatting color) {
        return Component.translatable(labelKey).withStyle(style -> style
                .withColor(color).withBold(true).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable(hoverKey))));
    }

    /**
     * Returns 1 when an offer was removed and 0 when there was none. The challenger is told only
     * if they are still online.
     */
    public static int deny(ServerPlayer to) {
        Pending p = PENDING.remove(to.getUUID());
        if (p == null) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.none").withStyle(ChatFormatting.RED));
            return 0;
        }
        to.sendSystemMessage(Component.translatable("minigamesarcade.duel.denied_you").withStyle(ChatFormatting.GRAY));
        ServerPlayer from = to.level().getServer().getPlayerList().getPlayer(p.from());
        if (from != null) {
            from.sendSystemMessage(Component.translatable("minigamesarcade.duel.denied", to.getDisplayName()).withStyle(ChatFormatting.RED));
            DuelNetworking.notice(from, "minigamesarcade.duel.denied_short", to.getPlainTextName(), true);
        }
        return 1;
    }

    /**
     * Returns 1 once a match has started and 0 on any failure. Each failure path informs the
     * players involved.
     */
    public static int accept(ServerPlayer to) {
        MinecraftServer server = to.level().getServer();
        Pending p = PENDING.remove(to.getUUID());
        // The offer is removed before any check, so every failure below uses it up. This check
        // also catches an offer that timed out after the last tick's expiry sweep.
        if (p == null || System.currentTimeMillis() - p.at() > ArcadeEconomy.DUEL_CHALLENGE_TIMEOUT_MS) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.none").withStyle(ChatFormatting.RED));
            return 0;
        }
        ServerPlayer from = server.getPlayerList().getPlayer(p.from());
        if (from == null) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.offline").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Looks the level up again from the stored dimension, since the players may have moved or
        // the level may be gone.
        ServerLevel level = server.getLevel(p.dim());
        // Re-validate everything and pay for both before committing anything.
        if (level == null || from.level() != level || to.level() != level
                || !ArcadeNetworking.isCabinet(level, p.pos())) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.failed").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Here both players are measured against the cabinet itself, not against each other as in
        // challenge.
        if (!near(from, p.pos(), ArcadeEconomy.DUEL_RANGE) || !near(to, p.pos(), ArcadeEconomy.DUEL_RANGE)) {
            Component msg = Component.translatable("minigamesarcade.duel.come_closer", ArcadeEconomy.DUEL_RANGE).withStyle(ChatFormatting.RED);
            to.sendSystemMessage(msg);
            from.sendSystemMessage(msg);
            return 0;
        }
        if (inMatch(from) || inMatch(to)) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.busy", from.getPlainTextName()).withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!canAfford(from) || !canAfford(to)) {
            Component msg = Component.translatable("minigamesarcade.duel.need_tokens_both",
                    ArcadeEconomy.DUEL_COST).withStyle(ChatFormatting.RED);
            to.sendSystemMessage(msg);
            from.sendSystemMessage(msg);
            return 0;
        }
        // Free status is fixed at this moment and stored in match.free, so finish refunds based on
        // what was actually taken.
        boolean freeA = isFree(from);
        boolean freeB = isFree(to);
        // Charges the challenger first. If the target's charge then fails, the challenger's tokens
        // go back so neither player loses a stake.
        if (!freeA && !ArcadeNetworking.takeItems(from, ArcadeEconomy.playItem(), ArcadeEconomy.DUEL_COST)) return 0;
        if (!freeB && !ArcadeNetworking.takeItems(to, ArcadeEconomy.playItem(), ArcadeEconomy.DUEL_COST)) {
            if (!freeA) ArcadeNetworking.refundTokens(from, ArcadeEconomy.DUEL_COST);
            return 0;
        }
        long seed = SEEDS.nextLong();
        DuelMatch match = DuelMatch.create(nextId++, p.game(), p.dim(), p.pos(), seed);
        if (match == null) return 0;
        // Side 0 is always the challenger and side 1 the accepting player. forfeit and finish
        // index the arrays by these side numbers.
        match.players[0] = from.getUUID(); match.players[1] = to.getUUID();
        match.names[0] = from.getPlainTextName(); match.names[1] = to.getPlainTextName();
        match.free[0] = freeA; match.free[1] = freeB;
        MATCHES.put(match.id, match);
        PLAYER_MATCH.put(from.getUUID(), match.id); PLAYER_MATCH.put(to.getUUID(), match.id);
        // Marks the cabinet busy for the match; finish clears the flag.
        ArcadeNetworking.withCabinet(level, p.pos(), be -> be.setBusy(true, null));
        ArcadeProgress.onDuelStarted(from, freeA); ArcadeProgress.onDuelStarted(to, freeB);
        level.playSound(null, p.pos(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.5f);
        // Each client's start payload carries its own side index along with both names.
        for (int s = 0; s < 2; s++) {
            ServerPlayer sp = s == 0 ? from : to;
            ServerPlayNetworking.send(sp, new DuelNetworking.StartPayload(match.id, match.game, s, match.names[0], match.names[1], p.pos()));
        }
        // Sends the first state right away so clients can draw the countdown before the next tick.
        broadcast(server, match);
        MiniGamesArcade.LOGGER.info("Duel {} started: {} vs {} ({})", match.id, match.names[0], match.names[1], match.game);
        return 1;
    }

    /** Relay one side's controls to the match; ignore inputs for matches they aren't in,
     * during the countdown, or once a result is in. */
    public static void input(ServerPlayer player, int matchId, int action, int value) {
        // The match id from the client must equal the player's recorded match, which drops inputs
        // for old or foreign matches.
        Integer id = PLAYER_MATCH.get(player.getUUID());
        if (id == null || id != matchId) return;
        DuelMatch m = MATCHES.get(id);
        if (m == null || m.countdown > 0 || m.result() != DuelMatch.RUNNING) return;
        // The count keeps rising past the limit. With a limit of 10, the 11th and later inputs in
        // the same tick are dropped.
        int used = INPUTS.merge(player.getUUID(), 1, Integer::sum);
        if (used > MAX_INPUTS_PER_TICK) return; // already forwarded enough for this tick
        int side = m.side(player.getUUID());
        if (side >= 0) m.input(side, action, value);
    }

    /**
     * A voluntary leave, reported to finish with reason 1.
     */
    public static void leave(ServerPlayer player, int matchId) {
        Integer id = PLAYER_MATCH.get(player.getUUID());
        if (id == null || id != matchId) return;
        DuelMatch m = MATCHES.get(id);
        if (m != null) forfeit(player.level().getServer(), m, m.side(player.getUUID()), 1);
    }

    /** @param quitter the side that gave up; a negative side is ignored. */
    private static void forfeit(MinecraftServer server, DuelMatch m, int quitter, int reason) {
        if (quitter < 0) return;
        // A player who quits during the countdown has not played anything: their token goes back,
        // same as if the duel had never started. Only a quit after the countdown forfeits.
        finish(server, m, m.countdown > 0 ? CANCELLED : 1 - quitter, reason);
    }

    /**
     * Runs at the end of every server tick. Matches are iterated over a copy because finish
     * removes entries from MATCHES.
     */
    private static void tick(MinecraftServer server) {
        // Cleared first, so the input limit applies per tick.
        INPUTS.clear();
        long now = System.currentTimeMillis();
        PENDING.values().removeIf(p -> now - p.at() > ArcadeEconomy.DUEL_CHALLENGE_TIMEOUT_MS);
        if (MATCHES.isEmpty()) return;
        for (DuelMatch m : new ArrayList<>(MATCHES.values())) {
            // Who, if anyone, is no longer able to play? Offline, dead, or moved too far / wrong dimension.
            int gone = -1, reason = 0;
            // Both sides are checked and a later failure overwrites an earlier one. If both
            // players fail, side 1 is treated as gone and side 0 wins.
            for (int s = 0; s < 2; s++) {
                ServerPlayer sp = server.getPlayerList().getPlayer(m.players[s]);
                if (sp == null) { gone = s; reason = 2; }
                else if (!sp.level().dimension().equals(m.dimension) || !near(sp, m.cabinet, ArcadeEconomy.DUEL_LEASH)
                        || sp.isDeadOrDying()) { gone = s; reason = 3; }
            }
            ServerLevel level = server.getLevel(m.dimension);
            // A missing cabinet cancels the duel before any forfeit is considered. If the level is
            // not loaded, this check is skipped.
            if (level != null && !ArcadeNetworking.isCabinet(level, m.cabinet)) { finish(server, m, CANCELLED, 3); continue; }
            if (gone >= 0) { forfeit(server, m, gone, reason); continue; }
            // While the countdown runs the game does not advance. Afterwards each tick calls
            // beginTick and then step.
            if (m.countdown > 0) m.countdown--; else { m.beginTick(); m.step(); }
            // State is sent before the result check, so clients receive the final board before the
            // end payload.
            broadcast(server, m);
            int result = m.result();
            // Reason 4 marks a result reached by timeout; 0 marks a normal finish.
            if (result != DuelMatch.RUNNING) finish(server, m, result, m.timedOut() ? 4 : 0);
        }
    }

    /**
     * Builds one payload and sends it to each player who is online; offline players are skipped.
     */
    private static void broadcast(MinecraftServer server, DuelMatch m) {
        DuelNetworking.StatePayload payload = new DuelNetworking.StatePayload(m.id, m.countdown, m.encode());
        for (UUID id : m.players) {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) ServerPlayNetworking.send(sp, payload);
        }
    }

    /** Total prize pot for a duel with the given stakes — one token per player, creative ones
     * included, at 6 tickets per token. Centralised so challenge announcements and payout always agree. */
    private static int potFor(boolean freeA, boolean freeB) {
        // Both branches add the same share, so the pot is always twice DUEL_COST times the tickets
        // per token. With a cost of 1, paidPlays is 2.
        int share = ArcadeEconomy.DUEL_COST;
        int creativeShare = share;
        int paidPlays = (freeA ? creativeShare : share) + (freeB ? creativeShare : share);
        return paidPlays * ArcadeEconomy.DUEL_TICKETS_PER_TOKEN;
    }

    /** Settle a finished match: pay the winner the pot, or refund paid tokens on a draw or cancel. */
    private static void finish(MinecraftServer server, DuelMatch m, int winner, int reason) {
        // Removing the entry first makes this idempotent: a second call from another exit path
        // returns at once.
        if (MATCHES.remove(m.id) == null) return; // already finished by another path
        PLAYER_MATCH.remove(m.players[0]); PLAYER_MATCH.remove(m.players[1]);
        ServerPlayer[] sp = {server.getPlayerList().getPlayer(m.players[0]), server.getPlayerList().getPlayer(m.players[1])};
        int[] paid = new int[2];
        // A draw or cancel returns DUEL_COST to each side that paid and is still online, and
        // records that amount for the end payload.
        if (winner == DuelMatch.DRAW || winner == CANCELLED) {
            for (int s = 0; s < 2; s++) if (sp[s] != null && !m.free[s]) { ArcadeNetworking.refundTokens(sp[s], ArcadeEconomy.DUEL_COST); paid[s] = ArcadeEconomy.DUEL_COST; }
        } else if (winner >= 0 && sp[winner] != null) {
            int pot = potFor(m.free[0], m.free[1]);
            // Prize items are handed out only when the pot is positive.
            if (pot > 0) ArcadeNetworking.giveItems(sp[winner], ArcadeEconomy.prizeItem(), pot);
            paid[winner] = pot;
            ArcadeProgress.onDuelWon(sp[winner], pot, false);
        }
        ServerLevel level = server.getLevel(m.dimension);
        if (level != null) {
            ArcadeNetworking.withCabinet(level, m.cabinet, be -> be.setBusy(false, null));
            // Plays the level-up sound when there is a winner and the bass note for a draw or
            // cancel.
            level.playSound(null, m.cabinet, winner >= 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.6f, 1.2f);
        }
        boolean refund = winner == DuelMatch.DRAW || winner == CANCELLED;
        for (int s = 0; s < 2; s++) {
            if (sp[s] == null) continue;
            // Each player's end payload carries the amount paid to that player, so the winner sees
            // the pot and a refunded player sees their stake.
            ServerPlayNetworking.send(sp[s], new DuelNetworking.EndPayload(m.id, winner, reason, paid[s], refund, m.score(0), m.score(1)));
            Component other = Component.literal(m.names[1 - s]).withStyle(ChatFormatting.AQUA);
            // Picks the chat line from the winner value: cancelled, draw, won (with the payout) or
            // lost, naming the opponent.
            Component msg = winner == CANCELLED ? Component.translatable("minigamesarcade.duel.cancelled").withStyle(ChatFormatting.GRAY)
                    : winner == DuelMatch.DRAW ? Component.translatable("minigamesarcade.duel.draw", other).withStyle(ChatFormatting.YELLOW)
                    : winner == s ? Component.translatable("minigamesarcade.duel.won", other, paid[s]).withStyle(ChatFormatting.GOLD)
                    : Component.translatable("minigamesarcade.duel.lost", other).withStyle(ChatFormatting.RED);
            sp[s].sendSystemMessage(msg);
        }
        MiniGamesArcade.LOGGER.info("Duel {} ended: winner={} reason={}", m.id, winner, reason);
    }

    /**
     * One summary line per running match with its id, game, both names and tick count.
     */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (DuelMatch m : MATCHES.values()) out.add("#" + m.id + " " + m.game + " " + m.names[0] + " vs " + m.names[1] + " t=" + m.ticks);
        return out;
    }

    /** The game offered in the player's pending challenge, if any. */
    public static @Nullable String pendingFrom(ServerPlayer to) {
        // Returns null when the player has no offer waiting.
        Pending p = PENDING.get(to.getUUID());
        return p == null ? null : p.game();
    }
}
