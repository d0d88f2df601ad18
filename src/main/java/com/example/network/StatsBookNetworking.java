/*
 * Collects one player's arcade statistics on the server into a single BookPayload and sends it.
 * The payload holds a fixed overview array indexed by the O_ constants and one leaderboard row
 * each for every ArcadeGame, every MACHINES entry and every EXTRA_ROWS entry, in that order. It
 * also carries a 64-bit plush mask read from the plush_collector criteria and the namespace's
 * advancements that have display info. build reads saved data, inventory and advancement progress,
 * and open just sends its result. The codec is hand-written: each section is prefixed by its
 * count, and the reader clamps those counts.
 */
package com.example.network;

import com.example.ModBlocks;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GardenProgressSavedData;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Builds and sends the Stats Book contents: overview counters, leaderboard
 * rows, the plush collection mask and the mod's advancements, all assembled
 * server-side.
 */
public final class StatsBookNetworking {
    // Overview slots — fixed order.
    public static final int O_TOKENS       = 0, O_TICKETS = 1, O_LIFETIME_TICKETS = 2;
    /**
     * Slot indices into BookPayload.overview; build fills each one and the client reads the values
     * back by these indices.
     */
    public static final int O_GAMES        = 3, O_JACKPOTS = 4, O_STREAK = 5;
    public static final int O_TOKENS_SPENT = 6, O_PRIZES = 7, O_CLAW = 8;
    public static final int O_DUELS        = 9, O_PHOTOS = 10, O_GAMBA_ACTIVE = 11;
    public static final int O_GAMBA_CASES  = 12, O_DAILY_DONE = 13;
    /**
     * Length of the overview array; the decoder allocates at least this many slots, so every O_
     * index stays in bounds.
     */
    public static final int O_COUNT        = 14;

    /** Row render styles — how a row's numbers display. */
    public static final int K_SCORE = 0, K_LAP = 1, K_WINS = 2, K_GARDEN = 3, K_DANCE = 4, K_BOWLING = 5;

    /** One board row: identity + how to render + the player's best and rank. */
    public record Row(String board, String titleKey, int kind, int best, int rank, int extra1, int extra2, int extra3) {
        // ranks/extras are sent +1 so "none" (-1) encodes as 0.
        static void write(RegistryFriendlyByteBuf buf, Row r) {
            // Strings use the same 64/128 limits as read(), so a board id or title key longer than
            // these fails on encode.
            buf.writeUtf(r.board, 64);
            buf.writeUtf(r.titleKey, 128);
            buf.writeVarInt(r.kind);
            buf.writeVarInt(r.best);
            // best is written unshifted, while rank and the extras gain 1. A rank of -1 becomes 0
            // and rank 2 becomes 3.
            buf.writeVarInt(r.rank + 1);
            buf.writeVarInt(r.extra1 + 1);
            buf.writeVarInt(r.extra2 + 1);
            buf.writeVarInt(r.extra3 + 1);
        }
        static Row read(RegistryFriendlyByteBuf buf) {
            // Arguments are evaluated left to right, which matches the write order; subtracting 1
            // restores the -1 sentinels.
            return new Row(buf.readUtf(64), buf.readUtf(128), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readVarInt() - 1);
        }
    }

    /** One advancements entry, display data baked server-side. */
    public record Adv(Component title, Component description, int frame, boolean done, boolean hidden) {}

    public record BookPayload(int[] overview, List<Row> rows, long plushMask, List<Adv> advancements)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BookPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stats_book"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BookPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.overview.length);
                    // Negative overview values are clamped to 0, so the client never sees a
                    // negative counter.
                    for (int v : p.overview) buf.writeVarInt(Math.max(0, v));
                    buf.writeVarInt(p.rows.size());
                    for (Row r : p.rows) Row.write(buf, r);
                    buf.writeLong(p.plushMask);
                    buf.writeVarInt(p.advancements.size());
                    for (Adv a : p.advancements) {
                        // Titles and descriptions go through the component stream codec, so
                        // styling and translation keys survive intact.
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, a.title);
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, a.description);
                        // frame fits a byte because frame() only returns 0, 1 or 2.
                        buf.writeByte(a.frame);
                        buf.writeBoolean(a.done);
                        buf.writeBoolean(a.hidden);
                    }
                },
                buf -> {
                    // At most 64 overview values are read, into an array of at least O_COUNT
                    // slots. If n is 10, the array has 14 slots and slots 10–13 stay 0.
                    int n = Math.min(64, buf.readVarInt());
                    int[] o = new int[Math.max(O_COUNT, n)];
                    for (int i = 0; i < n; i++) o[i] = buf.readVarInt();
                    // Row and advancement counts are capped at 256 before the list is allocated,
                    // which limits the size a single count can request.
                    int rn = Math.min(256, buf.readVarInt());
                    List<Row> rows = new ArrayList<>(rn);
                    for (int i = 0; i < rn; i++) rows.add(Row.read(buf));
                    long mask = buf.readLong();
                    int an = Math.min(256, buf.readVarInt());
                    List<Adv> advs = new ArrayList<>(an);
                    for (int i = 0; i < an; i++) {
                        Component title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                        Component desc = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                        // Constructor arguments are evaluated left to right, so frame, done and
                        // hidden are read in the order the encoder wrote them.
                        advs.add(new Adv(title, desc, buf.readByte(), buf.readBoolean(), buf.readBoolean()));
                    }
                    return new BookPayload(o, rows, mask, advs);
                });
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private StatsBookNetworking() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(BookPayload.TYPE, BookPayload.CODEC);
    }

    /** Machine boards: board id, title key, row kind — in the book's display order. */
    private static final String[][] MACHINES = {
            {"skee_ball", "minigamesarcade.stats.game.skee_ball", "0"},
            {"hoop_shot", "minigamesarcade.game.hoop_shot", "0"},
            {"pinball", "minigamesarcade.stats.game.pinball", "0"},
            {"plinko", "minigamesarcade.stats.game.plinko", "0"},
            {"dance_dash", "minigamesarcade.game.dance_dash", "4"},
            {"silverfish_smash", "minigamesarcade.game.silverfish_smash", "0"},
            {"air_hockey", "minigamesarcade.game.air_hockey", "2"},
            {"laser_tag", "minigamesarcade.game.laser_tag", "2"},
            {"pig_rush", "minigamesarcade.stats.game.pig_rush", "1"},
            {"pig_rush_lava", "minigamesarcade.stats.game.pig_rush_lava", "1"},
    };

    /** Assemble + send the book contents to one player. */
    public static void open(net.minecraft.server.level.ServerPlayer player) {
        // The payload is rebuilt on every call, so the book always shows current values.
        ServerPlayNetworking.send(player, build(player));
    }

    /** Build the payload contents (server-side). */
    public static BookPayload build(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        // Leaderboards and bests are keyed by this plain-text name, while the daily and garden
        // data use the UUID.
        String name = player.getPlainTextName();
        int[] o = new int[O_COUNT];
        // The token count is the number of play items in the player's inventory, not a stored
        // stat.
        o[O_TOKENS] = ArcadeNetworking.countItems(player, com.example.arcade.ArcadeEconomy.playItem());
        o[O_TICKETS] = ArcadeNetworking.ticketBalance(player);
        o[O_LIFETIME_TICKETS] = ArcadeProgress.stat(player, ArcadeProgress.TICKETS_WON);
        o[O_GAMES] = ArcadeProgress.stat(player, ArcadeProgress.GAMES_PLAYED);
        o[O_JACKPOTS] = ArcadeProgress.stat(player, ArcadeProgress.JACKPOTS_WON);
        com.example.arcade.ArcadeDailySavedData daily =
                com.example.arcade.ArcadeDailySavedData.get(server);
        o[O_STREAK] = daily.currentStreak(player.getUUID());
        // Boolean slots are encoded as 1 or 0, since the overview is an int array.
        o[O_DAILY_DONE] = daily.status(server, player.getUUID()).done() ? 1 : 0;
        o[O_TOKENS_SPENT] = ArcadeProgress.stat(player, ArcadeProgress.TOKENS_SPENT);
        o[O_PRIZES] = ArcadeProgress.stat(player, ArcadeProgress.PRIZES_BOUGHT);
        o[O_CLAW] = ArcadeProgress.stat(player, ArcadeProgress.CLAW_PRIZES);
        o[O_DUELS] = ArcadeProgress.stat(player, ArcadeProgress.DUELS_WON);
        o[O_PHOTOS] = ArcadeProgress.stat(player, ArcadeProgress.PHOTOS_TAKEN);
        // 1 when GambaCompat reports active, so the client can tell whether the case count
        // applies.
        o[O_GAMBA_ACTIVE] = com.example.arcade.GambaCompat.active() ? 1 : 0;
        o[O_GAMBA_CASES] = ArcadeProgress.stat(player, ArcadeProgress.GAMBA_CASES);

        com.example.arcade.ArcadeGlobalScoresSavedData global =
                com.example.arcade.ArcadeGlobalScoresSavedData.get(server);
        com.example.arcade.ArcadePlayerBestsSavedData bests =
                com.example.arcade.ArcadePlayerBestsSavedData.get(server);

        List<Row> rows = new ArrayList<>();
        for (ArcadeGame game : ArcadeGame.values()) {
            // For the garden row, extra1 is unlocked + 1 capped at LEVEL_COUNT, and extra2 is the
            // number of set bits in beaten. With unlocked 3 and beaten 0b1011, and LEVEL_COUNT at
            // least 4, extra1 is 4 and extra2 is 3.
            if (game == ArcadeGame.GARDEN_DEFENSE) {
                GardenProgressSavedData.Progress gp = GardenProgressSavedData.get(server).of(player.getUUID());
                Row gr = row(global, bests, name, game.id(), game.titleKey(), K_GARDEN,
                        Math.min(com.example.arcade.GardenSim.LEVEL_COUNT, gp.unlocked + 1),
                        Integer.bitCount(gp.beaten), -1);
                rows.add(gr);
            } else {
                // Every other game gets a plain score row with no extras.
                rows.add(row(global, bests, name, game.id(), game.titleKey(), K_SCORE, -1, -1, -1));
            }
        }
        for (String[] m : MACHINES) {
            // The kind is stored as a string in MACHINES and parsed here; "4" is K_DANCE, "2"
            // K_WINS and "1" K_LAP.
            int kind = Integer.parseInt(m[2]);
            if (kind == K_DANCE) {
                int[] grades = new int[3];
                for (int i = 0; i < 3; i++) {
                    int v = bests.best(name, "dance_dash.grade." + i);
                    // A stored value v above 0 becomes 100 - v, so v = 15 gives 85. A value of 0
                    // or less becomes -1 and goes over the wire as 0.
                    grades[i] = v > 0 ? 100 - v : -1;
                }
                rows.add(row(global, bests, name, m[0], m[1], kind, grades[0], grades[1], grades[2]));
            } else {
                rows.add(row(global, bests, name, m[0], m[1], kind, -1, -1, -1));
            }
        }
        // Extra board rows; bowling rows also carry the best strike count.
        for (Row extra : EXTRA_ROWS) {
            // Bowling rows put the best stored under board + ".strikes" in extra1; other extra
            // rows leave it at -1.
            rows.add(row(global, bests, name, extra.board(), extra.titleKey(), extra.kind(),
                    extra.kind() == K_BOWLING ? bests.best(name, extra.board() + ".strikes") : -1, -1, -1));
        }

        // Gallery progress rides the plush-collector advancement criteria.
        long mask = 0L;
        // If the plush_collector advancement is not loaded, the mask stays 0.
        AdvancementHolder collector = server.getAdvancements()
                .get(id("plush_collector"));
        if (collector != null) {
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(collector);
            List<Block> plushies = ModBlocks.PLUSHIES;
            // Bit i stands for plush i and is set when the criterion named after that block's
            // registry path is done. The index stops at 64 because the mask is a long.
            for (int i = 0; i < plushies.size() && i < 64; i++) {
                String crit = BuiltInRegistries.BLOCK.getKey(plushies.get(i)).getPath();
                CriterionProgress c = progress.getCriterion(crit);
                // The 1L literal matters, because with an int 1 the shift would wrap past bit 31.
                if (c != null && c.isDone()) mask |= (1L << i);
            }
        }

        // Achievements: all display-having advancements in our namespace.
        List<net.minecraft.advancements.AdvancementHolder> ours = new ArrayList<>();
        for (net.minecraft.advancements.AdvancementHolder h
                : server.getAdvancements().getAllAdvancements()) {
            // Only advancements in this namespace that have display info are kept, since the book
            // needs a title and a frame.
            if (h.id().getNamespace().equals("minigamesarcade")
                    && h.value().display().isPresent()) {
                ours.add(h);
            }
        }
        // Roots first, then by frame type, then by id path.
        java.util.Collections.sort(ours, java.util.Comparator
                .comparingInt((net.minecraft.advancements.AdvancementHolder h) ->
                        h.value().parent().isEmpty() ? 0 : 1)
                .thenComparingInt(h -> frame(h.value().display().get()))
                .thenComparing(h -> h.id().getPath()));
        // The sorted list is cut at 256, the same cap the decoder applies.
        List<Adv> advs = new ArrayList<>();
        for (net.minecraft.advancements.AdvancementHolder h : ours) {
            if (advs.size() >= 256) break;
            net.minecraft.advancements.DisplayInfo d = h.value().display().get();
            // getOrStartProgress always yields a progress object, even for advancements the player
            // has never touched.
            boolean done = player.getAdvancements().getOrStartProgress(h).isDone();
            advs.add(new Adv(d.getTitle(), d.getDescription(), frame(d), done, d.isHidden()));
        }

        return new BookPayload(o, rows, mask, advs);
    }

    /** Additional board rows, appended after the built-in ones by {@link #build}. */
    public static final List<Row> EXTRA_ROWS = new ArrayList<>();

    /** 0=task, 1=goal, 2=challenge. */
    private static int frame(net.minecraft.advancements.DisplayInfo d) {
        // Challenge maps to 2, goal to 1, and any other type to 0.
        net.minecraft.advancements.AdvancementType t = d.getType();
        return t == net.minecraft.advancements.AdvancementType.CHALLENGE ? 2
                : t == net.minecraft.advancements.AdvancementType.GOAL ? 1 : 0;
    }

    private static Row row(com.example.arcade.ArcadeGlobalScoresSavedData global,
                           com.example.arcade.ArcadePlayerBestsSavedData bests,
                           String name, String board, String titleKey, int kind, int e1, int e2, int e3) {
        // best starts from the per-player bests store. rank is the zero-based position of the
        // first entry in the global top list with this name, or -1 if none matches. When the name
        // is found, best is raised to that entry's score if higher, so a player third on the board
        // gets rank 2.
        int best = bests.best(name, board);
        int rank = -1;
        List<com.example.arcade.ScoreEntry> top = global.top(board);
        for (int i = 0; i < top.size(); i++) {
            if (top.get(i).name().equals(name)) { rank = i; best = Math.max(best, top.get(i).score()); break; }
        }
        return new Row(board, titleKey, kind, best, rank, e1, e2, e3);
    }
}
