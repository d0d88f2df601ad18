package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.item.TicketVoucherItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * What the client knows of the arcade: each cabinet's score boards, the jackpot pot and today's
 * challenge (all as the server last sent them), and the player's wallet read from the inventory.
 */
public final class ClientArcadeState {
    /** Per cabinet, one board per {@link ArcadeGame}, by ordinal. */
    private static final Map<BlockPos, List<List<ScoreEntry>>> BOARDS = new HashMap<>();
    private static int pot;
    private static String dailyGame = "";
    private static int dailyTarget;
    private static boolean dailyDone;
    private static int dailyStreak;
    private static int dailyBonus;

    private ClientArcadeState() {}

    // ---- score boards ----------------------------------------------------

    /** Every board of a cabinet, indexed by {@link ArcadeGame} ordinal (as the menu opens). */
    public static void setBoards(BlockPos pos, List<List<ScoreEntry>> boards) {
        List<List<ScoreEntry>> cabinet = cabinet(pos);
        for (int i = 0; i < cabinet.size(); i++) {
            cabinet.set(i, i < boards.size() ? List.copyOf(boards.get(i)) : List.of());
        }
    }

    /** One board of a cabinet, as a submitted score's answer brings it. */
    public static void setScores(BlockPos pos, ArcadeGame game, List<ScoreEntry> scores) {
        cabinet(pos).set(game.ordinal(), List.copyOf(scores));
    }

    /** A cabinet's board for {@code game}, best first; empty when none is known. */
    public static List<ScoreEntry> scores(BlockPos pos, ArcadeGame game) {
        List<List<ScoreEntry>> cabinet = BOARDS.get(pos);
        return cabinet == null ? List.of() : cabinet.get(game.ordinal());
    }

    /** The best score on a cabinet's board for {@code game}, 0 when the board is empty. */
    public static int best(BlockPos pos, ArcadeGame game) {
        List<ScoreEntry> board = scores(pos, game);
        return board.isEmpty() ? 0 : board.get(0).score();
    }

    /** Snake's best on a cabinet. */
    public static int best(BlockPos pos) {
        return best(pos, ArcadeGame.SNAKE);
    }

    /** Snake's board on a cabinet. */
    public static List<ScoreEntry> snakeScores(BlockPos pos) {
        return scores(pos, ArcadeGame.SNAKE);
    }

    private static List<List<ScoreEntry>> cabinet(BlockPos pos) {
        return BOARDS.computeIfAbsent(pos.immutable(), p -> {
            List<List<ScoreEntry>> boards = new ArrayList<>();
            for (int i = 0; i < ArcadeGame.values().length; i++) boards.add(List.of());
            return boards;
        });
    }

    // ---- jackpot and daily challenge -------------------------------------

    public static void setPot(int pot) {
        ClientArcadeState.pot = pot;
    }

    public static int pot() {
        return pot;
    }

    public static void setDaily(String game, int target, boolean done, int streak, int bonus) {
        dailyGame = game;
        dailyTarget = target;
        dailyDone = done;
        dailyStreak = streak;
        dailyBonus = bonus;
    }

    /** Today's challenge game, or null before the server has sent one. */
    public static @Nullable ArcadeGame dailyGame() {
        return ArcadeGame.byId(dailyGame);
    }

    public static int dailyTarget() {
        return dailyTarget;
    }

    public static boolean dailyDone() {
        return dailyDone;
    }

    public static int dailyStreak() {
        return dailyStreak;
    }

    public static int dailyBonus() {
        return dailyBonus;
    }

    // ---- the player's wallet ---------------------------------------------

    /** Free play (infinite materials), or enough play items for one run of {@code game}. */
    public static boolean canPlay(ArcadeGame game) {
        return freePlay() || wallet() >= game.cost();
    }

    /** Whether the player plays for free: creative, or otherwise infinite materials. */
    public static boolean freePlay() {
        LocalPlayer player = player();
        return player != null && (player.hasInfiniteMaterials() || player.getAbilities().instabuild);
    }

    /** Play items (tokens) in the inventory. */
    public static int wallet() {
        return count(ArcadeEconomy.playItem());
    }

    /** The wallet, by the name the Snake screen uses. */
    public static int emeralds() {
        return wallet();
    }

    /** Ticket value in the inventory: loose prize tickets plus vouchers. */
    public static int prizes() {
        return looseTickets() + voucherTotal();
    }

    /** Loose prize tickets in the inventory. */
    public static int looseTickets() {
        return count(ArcadeEconomy.prizeItem());
    }

    /** The tickets all the inventory's vouchers are worth. */
    public static int voucherTotal() {
        LocalPlayer player = player();
        if (player == null) return 0;
        Inventory inv = player.getInventory();
        long total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ModItems.TICKET_VOUCHER)) total += (long) TicketVoucherItem.amount(s) * s.getCount();
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** How many of {@code item} the inventory holds. */
    public static int count(Item item) {
        LocalPlayer player = player();
        if (player == null) return 0;
        Inventory inv = player.getInventory();
        int have = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) have += s.getCount();
        }
        return have;
    }

    private static @Nullable LocalPlayer player() {
        return Minecraft.getInstance().player;
    }
}
