/*
 * Holds the arcade's balance settings as static constants and turns them into prizes, claw rolls
 * and ticket payouts. Score boards pay through Tier lists kept in rising minScore order, and
 * skeeTickets, pinballTickets, hoopTickets, bowlTickets and whackSmashTickets walk their list and
 * keep the tickets of the last threshold the score reaches. The prize counter list and the claw
 * table are built on first call from the plush blocks, fixed entries, novelties, hamster gear,
 * arcade discs and available crates, then cached as unmodifiable lists. rollClawPrize and
 * clawPrizeIndex return positions in that claw list. Building the claw list also records where its
 * disc entries start, so it must be built before a roll reads that index.
 */
package com.example.arcade;

import com.example.ModBlocks;
import com.example.ModItems;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * Arcade balance data: play costs, score tiers, prize prices and machine tuning
 * shared by the machines and the prize counter.
 */
public final class ArcadeEconomy {
    /**
     * Plays are paid in the item playItem returns and wins in the one prizeItem returns; each call
     * reads the ModItems field again rather than caching it.
     */
    public static Item playItem() { return ModItems.ARCADE_TOKEN; }
    public static Item prizeItem() { return ModItems.PRIZE_TICKET; }

    // Changer: tokens -> emeralds
    public static final int TOKENS_PER_EMERALD = 4;
    /** Max tokens converted per click. */
    public static final int MAX_CHANGE_PER_CLICK = 16;
    public static final boolean EMERALD_FALLBACK = false;
    /** Free plays for creative players. */
    public static final boolean CREATIVE_FREE_PLAY = true;
    /** In creative the prize is still paid. */
    public static final boolean CREATIVE_PAYS_OUT = true;
    /**
     * This cooldown is in milliseconds, unlike the tick-based settings further down; 750 ms is 15
     * ticks at the standard 20 ticks per second.
     */
    public static final long START_COOLDOWN_MS = 750;

    public static final double MAX_REACH = 8.0;
    public static final double SESSION_LEAVE_DIST = 8.0;

    // ---- play costs ----
    public static final int SNAKE_COST = 1;
    public static final int BLOCK_DROP_COST = 1;
    public static final int REACTION_COST = 1;
    public static final int WHACK_COST = 1;

    public static final int DUCK_HUNT_COST = 1;
    public static final int DEFUSE_COST = 1;
    public static final int RUSH_COST = 1;
    public static final int PONG_COST = 1;
    public static final int GARDEN_COST = 1;
    public static final int FLAPPY_COST = 1;
    /**
     * Block Slayer and Bear Snip are the only games in this block that cost more than one token,
     * at 2 and 3.
     */
    public static final int BLOCK_SLAYER_COST = 2;
    public static final int BEAR_SNIP_COST = 3;
    public static final int BEELINE_COST = 1;

    /** Tickets paid out per tier. */
    public static final int TIER1_TICKETS = 5;
    /**
     * Every board built with tiers() shares these four payouts of 5, 12, 30 and 80 tickets, so
     * changing one rebalances all of those games at once.
     */
    public static final int TIER2_TICKETS = 12;
    public static final int TIER3_TICKETS = 30;
    public static final int TIER4_TICKETS = 80;
    /** A score threshold, the tickets it pays and its label. */
    public record Tier(int minScore, int tickets, String label) {}

    /** Builds the NICE / GREAT / SUPER / JACKPOT tiers for a board. */
    private static List<Tier> tiers(int nice, int great, int superScore, int jackpot) {
        // Thresholds are taken as given and paired in order with TIER1 to TIER4; nothing sorts or
        // checks them, so callers pass them rising, as every board below does.
        return List.of(new Tier(nice, TIER1_TICKETS, "NICE"), new Tier(great, TIER2_TICKETS, "GREAT"),
                new Tier(superScore, TIER3_TICKETS, "SUPER"), new Tier(jackpot, TIER4_TICKETS, "JACKPOT"));
    }

    /**
     * Example: a Snake score of 350 reaches SUPER (30 tickets) but not JACKPOT, which needs 500.
     */
    public static final List<Tier> SNAKE_TIERS       = tiers(100, 200,  350,  500);
    public static final List<Tier> BLOCK_DROP_TIERS  = tiers(2000, 5000, 10000, 20000);
    public static final List<Tier> REACTION_TIERS    = tiers(450,  550,  640,  720);
    public static final List<Tier> WHACK_TIERS       = tiers(250,  450,  700,  1000);

    public static final List<Tier> DUCK_HUNT_TIERS = tiers(800, 1400, 2000, 2600);
    public static final List<Tier> DEFUSE_TIERS    = tiers(1000, 2400, 4000, 6000);
    public static final List<Tier> RUSH_TIERS      = tiers(300, 800, 1500, 2500);
    public static final List<Tier> PONG_TIERS      = tiers(300, 600, 1000, 1350);
    public static final List<Tier> GARDEN_TIERS    = tiers(4000, 7000, 10000, 15000);
    public static final List<Tier> FLAPPY_TIERS       = tiers(10, 25, 50, 100);
    public static final List<Tier> BLOCK_SLAYER_TIERS = tiers(2500, 8000, 18000, 32000);
    /**
     * Bear Snip thresholds top out at 100, and its SUPER threshold of 95 is the same value as
     * BEAR_SO_CLOSE_SCORE.
     */
    public static final List<Tier> BEAR_SNIP_TIERS    = tiers(70, 85, 95, 100);
    public static final List<Tier> BEELINE_TIERS      = tiers(2000, 6000, 15000, 30000);

    public static final int JACKPOT_SEED = 100;
    public static final int JACKPOT_PER_TOKEN = 2;
    /** The pot stops growing here. */
    public static final int JACKPOT_CAP = 5000;
    public static final int JACKPOT_ODDS = 400;
    public static final boolean JACKPOT_ON_TOP_TIER = true;

    public static final boolean FREE_RUNS_USE_JACKPOT = false;

    // ---- achievements ----
    public static final int HIGH_ROLLER_TOKENS = 100;
    public static final int TICKET_HOARDER_TICKETS = 500;
    /**
     * Several achievement scores equal a board threshold: 500 is the Snake JACKPOT score and 10000
     * (next line) the Block Drop SUPER score.
     */
    public static final int SNAKE_CHARMER_SCORE = 500;
    public static final int STACK_ATTACK_SCORE = 10000;

    /**
     * 750 sits above the Reaction JACKPOT threshold of 720, while 1000 and 2600 equal the Whack
     * and Duck Hunt JACKPOT thresholds.
     */
    public static final int LIGHTNING_REFLEXES_SCORE = 750;
    public static final int WHACK_MASTER_SCORE = 1000;
    public static final int SHARPSHOOTER_SCORE = 2600;
    /**
     * 2400 equals the Defuse GREAT threshold and 1500 the Rush SUPER one.
     */
    public static final int DEFUSED_SCORE = 2400;
    public static final int RAIL_RIDER_SCORE = 1500;

    /**
     * The three Flappy achievement scores, 10, 50 and 100, equal the NICE, SUPER and JACKPOT
     * thresholds of FLAPPY_TIERS.
     */
    public static final int FLAPPY_INSOMNIAC_SCORE = 10;
    public static final int FLAPPY_NIGHT_OWL_SCORE = 50;
    public static final int FLAPPY_MENACE_SCORE = 100;
    /**
     * 8000 and 32000 equal the Block Slayer GREAT and JACKPOT thresholds.
     */
    public static final int SLAYER_RIP_SCORE = 8000;
    public static final int SLAYER_CONQUERED_SCORE = 32000;
    public static final int BEAR_SO_CLOSE_SCORE = 95;
    /**
     * 2500 falls between the Beeline NICE (2000) and GREAT (6000) thresholds, and 20000 between
     * SUPER (15000) and JACKPOT (30000).
     */
    public static final int BEELINE_BUSY_SCORE = 2500;
    public static final int BEELINE_QUEEN_SCORE = 20000;
    /**
     * 1350 equals the Pong JACKPOT threshold.
     */
    public static final int PEARL_PERFECT_SCORE = 1350;
    /**
     * Level 5 is also GARDEN_LATE_FROM, the first level charged the late Garden cost.
     */
    public static final int CROP_PROTECTOR_LEVEL = 5;

    /** Fallback price for a plush not listed in {@link #PLUSH_PRICES}. */
    public static final int PLUSH_PRICE = 60;

    /** A counter prize. The rewards supplier builds the delivered stacks on each call.
     *
     *  @param id stable key
     *  @param price ticket cost
     *  @param rewards builds the delivered stacks
     *  @param category browse category
     *  @param stock remaining supply, or -1 for unlimited
     *  @param custom the displayed name comes from the item itself, not a translation key */
    public record Prize(String id, int price, java.util.function.Supplier<java.util.List<ItemStack>> rewards,
            String category, int stock, boolean custom) {
        /** A fixed prize: lang-keyed, classified by its id. */
        public Prize(String id, int price, java.util.function.Supplier<java.util.List<ItemStack>> rewards) {
            // Built-in prizes get unlimited stock (-1), a translated name and a category worked
            // out once here by builtinCategory from the id.
            this(id, price, rewards, builtinCategory(id), -1, false);
        }
        /** The representative item (the first reward stack). */
        public ItemStack icon() { return rewards.get().get(0); }
        /**
         * The key is the fixed prefix plus the id; for example, id glow_ink gives
         * minigamesarcade.prize_counter.item.glow_ink. displayName does not use it for custom
         * prizes.
         */
        public String nameKey() { return "minigamesarcade.prize_counter.item." + id; }
        /** What the counter shows: the item's own name for a custom prize. */
        public net.minecraft.network.chat.Component displayName() {
            // icon() runs the rewards supplier again and reads element 0, so each custom name
            // builds fresh stacks, and a supplier that returns an empty list makes icon() and this
            // call throw IndexOutOfBoundsException.
            return custom ? icon().getHoverName()
                    : net.minecraft.network.chat.Component.translatable(nameKey());
        }
        /** Sold out when the stock is zero; -1 means unlimited. */
        public boolean soldOut() { return stock == 0; }
    }

    /** Browse category of a built-in prize, derived from its id. */
    public static String builtinCategory(String id) {
        // Tests run in order and the first match wins, so a novelty id counts as novelty even if
        // it ends in _plush, and an id such as hamster_hat_x is filed under hamster before the
        // later tests run.
        if (com.example.prize.ModPrizes.isNovelty(id)) return "novelty";
        if (id.startsWith("hamster")) return "hamster";
        if (id.endsWith("_plush")) return "plush";
        if (id.startsWith("skin_")) return "skins";
        // arcade_disc_ ids and mini_jukebox go to music; warden_plush goes to plush; ids such as
        // rare_dyes or laser_gun match nothing and fall through to misc.
        if (id.startsWith("disc_") || id.startsWith("arcade_disc") || id.equals("mini_jukebox")) return "music";
        if (id.startsWith("gamba_")) return "gamba";
        return "misc";
    }

    /**
     * Cache for prizes(): null until the first call, then the unmodifiable list that every later
     * call returns.
     */
    private static java.util.List<Prize> prizes;
    public static java.util.List<Prize> prizes() {
        // The first call fixes the contents: whatever the plush list, novelty and disc lists and
        // crate availability hold at that moment is what all later calls get.
        if (prizes == null) {
            var list = new java.util.ArrayList<Prize>();
            // Plush prizes come first, in ModBlocks.PLUSHIES order, each priced from its registry
            // path; a block at path warden_plush costs 150, while one not in PLUSH_PRICES costs
            // 60.
            for (Block plush : ModBlocks.PLUSHIES) {
                var id = plushId(plush);
                list.add(one(id, plushPrice(id), plush, 1));
            }
            // Fixed entries. rare_dyes is the only one delivering several stacks (2 each of six
            // dyes); glow_ink and emerald_bundle give 4 items for one price; spectator_tablet
            // takes TABLET_PRICE, 60.
            list.addAll(java.util.List.of(
                    one("skin_classic", 40, ModItems.SKIN_CLASSIC, 1),
                    one("skin_neon", 150, ModItems.SKIN_NEON, 1),
                    one("skin_creeper", 150, ModItems.SKIN_CREEPER, 1),
                    one("skin_ruby", 200, ModItems.SKIN_RUBY, 1),
                    one("skin_gold", 250, ModItems.SKIN_GOLD, 1),
                    one("mini_jukebox", 200, ModBlocks.MINI_JUKEBOX, 1),
                    one("arcade_guide", 5, ModItems.ARCADE_GUIDE, 1),
                    one("sound_tuner", 15, ModItems.SOUND_TUNER, 1),
                    one("spectator_tablet", TABLET_PRICE, ModItems.SPECTATOR_TABLET, 1),
                    one("disc_cat", 120, Items.MUSIC_DISC_CAT, 1),
                    one("disc_pigstep", 300, Items.MUSIC_DISC_PIGSTEP, 1),
                    new Prize("rare_dyes", 30, () -> java.util.List.of(
                            new ItemStack(Items.DYE.magenta(), 2), new ItemStack(Items.DYE.cyan(), 2),
                            new ItemStack(Items.DYE.purple(), 2), new ItemStack(Items.DYE.lightBlue(), 2),
                            new ItemStack(Items.DYE.lime(), 2), new ItemStack(Items.DYE.pink(), 2))),
                    one("glow_ink", 25, Items.GLOW_INK_SAC, 4),
                    one("emerald_bundle", 150, Items.EMERALD, 4),
                    one("laser_gun", 120, com.example.ModLaserTag.LASER_GUN, 1),
                    one("laser_vest", 150, com.example.ModLaserTag.LASER_VEST, 1),
                    one("arcade_cabinet", 400, ModBlocks.ARCADE_CABINET, 1)
            ));
            // ---- novelties ----
            for (var n : com.example.prize.ModPrizes.NOVELTIES) {
                // Price and item come from each novelty entry; only fortune_cookie delivers a
                // stack of 3, every other novelty delivers 1.
                list.add(one(n.id(), n.price(), n.item(), n.id().equals("fortune_cookie") ? 3 : 1));
            }
            list.add(one("hamster", 80, com.example.hamster.ModHamsters.HAMSTER_ITEM, 1));
            list.add(one("hamster_brush", 40, com.example.hamster.ModHamsters.BRUSH, 1));
            // Both loops start at 1, so entry 0 of HATS and OUTFITS never becomes a prize. Each id
            // takes the HamsterLook name at the same index, so those arrays have to line up with
            // the item arrays. Hats cost 20 and outfits 30.
            for (int i = 1; i < com.example.hamster.ModHamsters.HATS.length; i++) {
                list.add(one("hamster_hat_" + com.example.hamster.HamsterLook.HATS[i], 20,
                        com.example.hamster.ModHamsters.HATS[i], 1));
            }
            for (int i = 1; i < com.example.hamster.ModHamsters.OUTFITS.length; i++) {
                list.add(one("hamster_outfit_" + com.example.hamster.HamsterLook.OUTFITS[i], 30,
                        com.example.hamster.ModHamsters.OUTFITS[i], 1));
            }
            // ---- arcade music discs ----
            for (int i = 0; i < ArcadeDiscs.DISCS.size(); i++) {
                var disc = ArcadeDiscs.DISCS.get(i);
                // Disc prizes are named arcade_disc_ plus the disc id, which builtinCategory files
                // under music, and take their price from the disc entry.
                list.add(one("arcade_disc_" + disc.id(), disc.price(), ArcadeDiscs.item(i), 1));
            }
            // ---- Gamba crates, only when the crate is available ----
            for (var crate : GambaCompat.Crate.values()) {
                // A crate whose available() is false here stays out of the cached list for the
                // rest of the run, because the list is built only once.
                if (crate.available()) {
                    list.add(new Prize(crate.prizeId(), gambaPrice(crate), () -> java.util.List.of(crate.stack(1))));
                }
            }
            // List.copyOf returns an unmodifiable list and throws NullPointerException if any
            // entry is null, so callers cannot add or remove prizes through the result.
            prizes = java.util.List.copyOf(list);
        }
        return prizes;
    }

    /** Individual plush prices by plush id; unlisted plushies cost {@link #PLUSH_PRICE}. */
    public static final java.util.Map<String, Integer> PLUSH_PRICES = java.util.Map.ofEntries(
            java.util.Map.entry("allay_plush", 90),
            java.util.Map.entry("ghast_plush", 90),
            java.util.Map.entry("enderman_plush", 90),
            java.util.Map.entry("strider_plush", 90),
            java.util.Map.entry("sniffer_plush", 100),
            java.util.Map.entry("yuzu_capybara_plush", 80),
            java.util.Map.entry("armadillo_plush", 80),
            java.util.Map.entry("raccoon_plush", 75),
            java.util.Map.entry("polar_bear_plush", 75),
            java.util.Map.entry("trash_plush", 120),
            java.util.Map.entry("warden_plush", 150),
            java.util.Map.entry("golden_capybara_plush", 250)
    );

    public static int plushPrice(String id) { return PLUSH_PRICES.getOrDefault(id, PLUSH_PRICE); }
    /**
     * Only the registry path is kept, without the namespace, so the id matches the PLUSH_PRICES
     * keys; a block registered under any namespace with path warden_plush yields warden_plush.
     */
    public static String plushId(Block plush) { return BuiltInRegistries.BLOCK.getKey(plush).getPath(); }

    /**
     * The lambda captures item and count and makes a new ItemStack on every supplier call, so each
     * delivery and each icon gets its own stack.
     */
    private static Prize one(String id, int price, ItemLike item, int count) {
        return new Prize(id, price, () -> java.util.List.of(new ItemStack(item, count)));
    }

    public static Prize prize(String id) {
        // A linear scan, which also triggers the first build; an unknown id returns null, so
        // callers must check the result before using it.
        for (var prize : prizes()) if (prize.id().equals(id)) return prize;
        return null;
    }

    // ---- PhotoBooth ----
    public static final int PHOTO_COST = 1;
    /**
     * A strip costs 3 tokens for 4 shots, against 1 token for a single photo.
     */
    public static final int PHOTO_STRIP_COST = 3;
    public static final int PHOTO_STRIP_SHOTS = 4;
    public static final boolean PHOTO_STRIP_COLLAGE = true;
    public static final int PHOTO_COUNTDOWN_SECONDS = 3;
    public static final int PHOTO_STRIP_GAP_MS = 1800;
    public static final int PHOTO_SIZE = 128;
    /**
     * PHOTO_BYTES equals PHOTO_SIZE squared: 128 × 128 = 16384.
     */
    public static final int PHOTO_BYTES = 16384;
    public static final long PHOTO_SESSION_COOLDOWN_MS = 3000;
    public static final long PHOTO_MIN_UPLOAD_GAP_MS = 1500;
    /**
     * 12 uploads per minute averages one every 5 seconds, a tighter limit over a full minute than
     * the 1.5-second minimum gap alone.
     */
    public static final int PHOTO_MAX_PER_MINUTE = 12;
    public static final long PHOTO_SESSION_TIMEOUT_MS = 60_000;
    public static final boolean PHOTO_SELFIE_CAMERA = true;
    public static final float PHOTO_CROP = 0.85f;
    public static final float PHOTO_DITHER = 0.75f;
    public static final float PHOTO_BRIGHTNESS = 1.12f;

    public static final String[] PHOTO_STYLES = {"neon", "film", "creeper"};

    // ---- BlockStacker ----
    public static final int STACKER_COST = 1;
    public static final String STACKER_ID = "block_stacker";

    /**
     * The grid is 7 columns by 15 rows; STACKER_ONE_WIDE_ROW and STACKER_MINOR_ROW share the value
     * 10.
     */
    public static final int STACKER_COLS = 7;
    public static final int STACKER_ROWS = 15;
    public static final int STACKER_MINOR_ROW = 10;
    public static final int STACKER_START_WIDTH = 3;
    public static final int STACKER_TWO_WIDE_ROW = 5;
    public static final int STACKER_ONE_WIDE_ROW = 10;
    public static final int STACKER_START_STEP_MS = 230;
    public static final double STACKER_STEP_DECAY = 0.91;
    /**
     * The step time starts at 230 ms and is floored at 55 ms, so STACKER_STEP_DECAY can never
     * drive it below that floor.
     */
    public static final int STACKER_MIN_STEP_MS = 55;
    public static final int STACKER_ROW_GAP_MS = 450;
    public static final int STACKER_START_DELAY_MS = 900;

    /**
     * Timing tolerance is uneven: a press may be up to 110 ms late but only 40 ms early.
     */
    public static final int STACKER_LATE_TOLERANCE_MS = 110;
    public static final int STACKER_EARLY_TOLERANCE_MS = 40;

    public static final long STACKER_IDLE_TIMEOUT_MS = 60_000;
    public static final long STACKER_DECISION_TIMEOUT_MS = 60_000;

    public static final int STACKER_MINOR_TICKETS = 40;
    /**
     * A common plush costs at most 79 and a rare one at least 90 (next block), so the plushies
     * priced 80 in PLUSH_PRICES fall into neither band.
     */
    public static final int STACKER_COMMON_PLUSH_MAX_PRICE = 79;

    public static final int STACKER_MAJOR_TICKETS = 250;
    public static final int STACKER_RARE_PLUSH_MIN_PRICE = 90;
    public static final int STACKER_MAJOR_DIAMONDS = 2;
    public static final double STACKER_MAJOR_RARE_PLUSH_CHANCE = 0.50;
    public static final double STACKER_MAJOR_JACKPOT_CHANCE = 0.25;

    public static final int STACKER_PERFECT_BONUS_TICKETS = 1;
    public static final int STACKER_PERFECT_BONUS_FROM_ROW = 5;

    /**
     * Listed by hand rather than through tiers(): ROW 5 and ROW 8 pay 0 tickets, MINOR pays
     * STACKER_MINOR_TICKETS (40) and MAJOR STACKER_MAJOR_TICKETS (250), with minScore rising from
     * 5000 to 15000.
     */
    public static final java.util.List<Tier> STACKER_TIERS = java.util.List.of(
            new Tier(5000, 0, "ROW 5"), new Tier(8000, 0, "ROW 8"),
            new Tier(10000, STACKER_MINOR_TICKETS, "MINOR"),
            new Tier(15000, STACKER_MAJOR_TICKETS, "MAJOR"));

    // ---- prize wheel ----

    /** Cost per spin tier, low to high stake. */
    public static final int[] WHEEL_COSTS = {50, 150, 400};
    /**
     * Indexed like WHEEL_COSTS. Each stake costs 50 tickets per unit of multiplier (50/1, 150/3,
     * 400/8), while the jackpot weight multiplier only doubles per step.
     */
    public static final int[] WHEEL_TIER_MULT = {1, 3, 8};
    public static final int[] WHEEL_JACKPOT_WEIGHT_MULT = {1, 2, 4};

    /** Spin length in ticks. */
    public static final int WHEEL_SPIN_MIN_TICKS = 140;
    /**
     * 140 to 180 ticks is 7 to 9 seconds at 20 ticks per second.
     */
    public static final int WHEEL_SPIN_MAX_TICKS = 180;
    public static final int WHEEL_MIN_TURNS = 3;
    public static final int WHEEL_MAX_TURNS = 5;
    public static final long WHEEL_COOLDOWN_MS = 1500;
    /**
     * 120000 ms is two minutes.
     */
    public static final long WHEEL_FREE_SPIN_MS = 120_000;
    public static final int WHEEL_ANNOUNCE_TICKETS = 300;
    public static final int WHEEL_JACKPOT_BONUS_TICKETS = 100;

    /**
     * What amount means depends on the kind: a ticket or token count for TICKETS and TOKENS, 1 for
     * single-item kinds, 0 for BANKRUPT and SPIN_AGAIN. Of the 1000 total weight, TICKETS wedges
     * hold 466 (46.6%), the two BANKRUPT wedges 110 (11%) and JACKPOT 4 (0.4%).
     */
    public enum WheelKind { TICKETS, TOKENS, PLUSH, SKIN, DIAMOND, JACKPOT, SPIN_AGAIN, BANKRUPT, NOVELTY }

    /** One wedge of the wheel; color is ARGB. */
    public record WheelSegment(String id, WheelKind kind, int amount, int weight, int color) {
        /**
         * Ids repeat on the wheel (two bankrupt and two plush wedges), so those wedges share a
         * name key; the two bankrupt wedges also share a color and differ only by position.
         */
        public String nameKey() { return "minigamesarcade.wheel.seg." + id; }
    }

    /** The wheel's wedges in order; the weights sum to 1000. */
    public static final java.util.List<WheelSegment> WHEEL_SEGMENTS = java.util.List.of(
            new WheelSegment("jackpot", WheelKind.JACKPOT, 1, 4, 0xFFFFC107),
            new WheelSegment("tickets_20", WheelKind.TICKETS, 20, 151, 0xFFE53935),
            new WheelSegment("plush", WheelKind.PLUSH, 1, 60, 0xFFFF80AB),
            new WheelSegment("tokens_5", WheelKind.TOKENS, 5, 100, 0xFF43A047),
            new WheelSegment("bankrupt", WheelKind.BANKRUPT, 0, 55, 0xFF26222E),
            new WheelSegment("tickets_40", WheelKind.TICKETS, 40, 110, 0xFF1E88E5),
            new WheelSegment("skin", WheelKind.SKIN, 1, 25, 0xFF8E24AA),
            new WheelSegment("spin_again", WheelKind.SPIN_AGAIN, 0, 50, 0xFF00ACC1),
            new WheelSegment("tickets_75", WheelKind.TICKETS, 75, 50, 0xFFFB8C00),
            new WheelSegment("diamond", WheelKind.DIAMOND, 1, 25, 0xFF26C6DA),
            new WheelSegment("tickets_25", WheelKind.TICKETS, 25, 130, 0xFF7CB342),
            new WheelSegment("bankrupt", WheelKind.BANKRUPT, 0, 55, 0xFF26222E),
            new WheelSegment("tokens_10", WheelKind.TOKENS, 10, 50, 0xFFD81B60),
            new WheelSegment("plush", WheelKind.PLUSH, 1, 60, 0xFFF06292),
            new WheelSegment("tickets_100", WheelKind.TICKETS, 100, 25, 0xFF3949AB),
            new WheelSegment("novelty", WheelKind.NOVELTY, 1, 50, 0xFF26A69A));

    public static final int BIG_SPENDER_TICKETS = 2000;

    // ---- duels ----
    public static final int DUEL_COST = 1;

    public static final boolean DUEL_PAYOUT_TOKENS = false;
    public static final int DUEL_TICKETS_PER_TOKEN = 6;

    /**
     * The duel leash of 16 blocks is twice the 8-block duel range.
     */
    public static final double DUEL_RANGE = 8.0;
    public static final double DUEL_LEASH = 16.0;
    /** How long a standing challenge stays open before it lapses. */
    public static final long DUEL_CHALLENGE_TIMEOUT_MS = 30_000;
    public static final long DUEL_CHALLENGE_COOLDOWN_MS = 3_000;

    // ---- claw machine ----
    public static final int CLAW_COST = 2;
    public static final float CLAW_LUCK = 0.75f;
    public static final float CLAW_SLIP_CHANCE = 0.18f;
    public static final float CLAW_LUCK_EFFECT_BONUS = 0.10f;
    public static final int CLAW_STOCK_MAX = 8;
    /**
     * 24000 ticks is one in-game day; the sold-out interval of 6000 ticks is a quarter of that,
     * five minutes at 20 ticks per second.
     */
    public static final long CLAW_RESTOCK_INTERVAL_TICKS = 24_000;
    public static final long CLAW_RESTOCK_SOLD_OUT_TICKS = 6_000;
    public static final boolean CLAW_RESTOCK_FILL_TO_FULL = true;
    /** Slice size when {@link #CLAW_RESTOCK_FILL_TO_FULL} is off. */
    public static final int CLAW_RESTOCK_ADD = 3;
    public static final int CLAW_RESTOCK_REROLL = 2;
    public static final double CLAW_RESTOCK_NOTIFY_RADIUS = 16.0;
    public static final int CLAW_RENDER_DISTANCE = 32;

    // ---- ambient arcade audio ----
    public static final boolean AMBIENT_ENABLED = true;
    public static final float AMBIENT_VOLUME = 0.45f;
    public static final int AMBIENT_RANGE = 10;
    public static final float AMBIENT_FULL_VOLUME_DISTANCE = 2.5f;
    public static final int AMBIENT_MAX_SOURCES = 2;
    public static final float AMBIENT_SECONDARY_GAIN = 0.45f;
    public static final String AMBIENT_CATEGORY = "records";
    /** Fade in/out in ticks. */
    public static final int AMBIENT_FADE_IN_TICKS = 30;
    /**
     * Fading out takes 20 ticks (1 second), shorter than the 30-tick (1.5-second) fade-in.
     */
    public static final int AMBIENT_FADE_OUT_TICKS = 20;
    public static final int AMBIENT_SCAN_INTERVAL = 10;
    public static final float AMBIENT_SCREEN_DUCK = 0f;
    public static final float AMBIENT_PLAY_DUCK = 0.25f;
    public static final int AMBIENT_MAX_MUTED = 4096;

    /** One claw prize: a stable id, its roll weight, its grip, whether it is rare,
     *  and the stacks it delivers. */
    public record ClawPrize(String id, int weight, float grip, boolean rare,
            java.util.function.Supplier<java.util.List<ItemStack>> rewards) {
        /** The first reward stack. */
        public ItemStack icon() { return rewards.get().get(0); }
        /**
         * Claw keys use their own prefix, so a prize offered both at the counter and in the claw,
         * such as skin_neon, needs a translation under each key.
         */
        public String nameKey() { return "minigamesarcade.claw.prize." + id; }
    }

    /**
     * Null until clawPrizes() first runs; that same run also sets clawDiscStart.
     */
    private static java.util.List<ClawPrize> clawPrizes;
    /** Combined roll weight shared by all arcade discs in {@link #rollClawPrize}. */
    public static final int DISC_CLAW_WEIGHT = 2;

    /** Index of a claw prize by id, or -1. */
    public static int clawPrizeIndex(String id) {
        // Builds the table if needed and returns the first matching position. Plush ids here are
        // registry paths and crate ids come from prizeId().
        var list = clawPrizes();
        for (int i = 0; i < list.size(); i++) if (list.get(i).id().equals(id)) return i;
        return -1;
    }

    /** The claw drop table. Weight sets how often a prize rolls; grip sets its pick-up chance. */
    public static java.util.List<ClawPrize> clawPrizes() {
        // Built once, like prizes(). Entry order fixes the indices returned by rollClawPrize and
        // clawPrizeIndex, so inserting or reordering entries changes which prize a stored index
        // means.
        if (clawPrizes == null) {
            var list = new java.util.ArrayList<ClawPrize>();
            for (Block plush : ModBlocks.PLUSHIES) {
                var id = plushId(plush);
                int price = plushPrice(id);
                // Example: a 250 plush gets weight 1, grip 0.60 and is rare; a 90 plush gets
                // weight 2 and grip 0.85; a 75 or unlisted 60 plush gets weight 3 and grip 1.00.
                int weight = price >= 150 ? 1 : price >= 80 ? 2 : 3; // dearer plush = rarer roll
                float grip = price >= 150 ? 0.60f : price >= 80 ? 0.85f : 1.00f;
                list.add(claw(id, weight, grip, price >= 150, plush, 1));
            }
            // Non-plush prizes.
            list.addAll(java.util.List.of(
                    claw("tickets_10", 18, 1.00f, false, ModItems.PRIZE_TICKET, 10),
                    claw("tickets_25", 10, 0.85f, false, ModItems.PRIZE_TICKET, 25),
                    claw("tickets_50", 4, 0.70f, false, ModItems.PRIZE_TICKET, 50),
                    claw("golden_apple", 3, 0.70f, false, Items.GOLDEN_APPLE, 1),
                    claw("diamond", 2, 0.55f, true, Items.DIAMOND, 1),
                    claw("skin_neon", 2, 0.60f, true, ModItems.SKIN_NEON, 1),
                    claw("disc_otherside", 1, 0.50f, true, Items.MUSIC_DISC_OTHERSIDE, 1),
                    claw("enchanted_apple", 1, 0.45f, true, Items.ENCHANTED_GOLDEN_APPLE, 1)
            ));
            // Gamba crates join only when available and given a positive claw weight.
            for (var crate : GambaCompat.Crate.values()) {
                // The ordinal indexes the weight and grip arrays; a crate beyond the weight array,
                // or with weight 0, is left out.
                int i = crate.ordinal();
                if (crate.available() && i < GAMBA_CLAW_WEIGHTS.length && GAMBA_CLAW_WEIGHTS[i] > 0) {
                    // The grip index is clamped to the array's last entry, so a crate beyond
                    // GAMBA_CLAW_GRIP's length reuses the final grip.
                    list.add(new ClawPrize(crate.prizeId(), GAMBA_CLAW_WEIGHTS[i],
                            GAMBA_CLAW_GRIP[Math.min(i, GAMBA_CLAW_GRIP.length - 1)], true, () -> java.util.List.of(crate.stack(1))));
                }
            }
            // Records where the disc entries start. rollClawPrize adds an offset below the disc
            // count to it, so the discs must stay contiguous and in ArcadeDiscs.DISCS order
            // directly after this point.
            clawDiscStart = list.size();
            for (int i = 0; i < ArcadeDiscs.DISCS.size(); i++) {
                // weight 0 = reachable only via the shared disc roll in rollClawPrize.
                list.add(claw("arcade_disc_" + ArcadeDiscs.DISCS.get(i).id(), 0, 0.50f, true, ArcadeDiscs.item(i), 1));
            }
            for (var n : com.example.prize.ModPrizes.NOVELTIES) {
                // Weight, grip and rarity come from each novelty entry; fortune_cookie again
                // delivers 3.
                list.add(claw(n.id(), n.clawWeight(), n.grip(), n.rare(), n.item(), n.id().equals("fortune_cookie") ? 3 : 1));
            }
            // Unmodifiable, as with the prize list.
            clawPrizes = java.util.List.copyOf(list);
        }
        return clawPrizes;
    }

    /** Start index of the arcade disc entries in {@link #clawPrizes()}; -1 until built. */
    private static int clawDiscStart = -1;

    /**
     * Same pattern as one(): every supplier call makes a new ItemStack from the captured item and
     * count.
     */
    private static ClawPrize claw(String id, int weight, float grip, boolean rare, ItemLike item, int count) {
        return new ClawPrize(id, weight, grip, rare, () -> java.util.List.of(new ItemStack(item, count)));
    }

    /** Rolls a claw prize index: the shared disc weight first, the regular table otherwise. */
    public static int rollClawPrize(java.util.Random random) {
        // Sums every weight; disc entries add 0, so the total covers only the regular table.
        int total = 0;
        // Calling clawPrizes() here also builds the table, which sets clawDiscStart before the
        // check below reads it.
        for (var p : clawPrizes()) total += p.weight();
        var discs = ArcadeDiscs.DISCS.size();
        if (clawDiscStart >= 0 && discs > 0) {
            // One draw over total + 2, where values 0 and 1 pick a disc, so discs win with chance
            // 2/(total + 2); a total of 98 would give 2%. The disc is then chosen evenly among all
            // discs.
            int r = random.nextInt(Math.max(1, total + DISC_CLAW_WEIGHT));
            if (r < DISC_CLAW_WEIGHT) return clawDiscStart + random.nextInt(discs);
        }
        // A second, separate draw over the regular weights; Math.max keeps nextInt's bound
        // positive when every weight is 0.
        int roll = random.nextInt(Math.max(1, total));
        var list = clawPrizes();
        for (int i = 0; i < list.size(); i++) {
            // Weights are subtracted until the roll goes negative, so index i is picked with
            // chance weight/total, and weight-0 entries such as the discs can never be where it
            // crosses zero. Example: weights 3 then 18 with a roll of 10 pass the first (10 - 3 =
            // 7) and stop on the second (7 - 18 < 0).
            roll -= list.get(i).weight();
            if (roll < 0) return i;
        }
        // Reached only when no entry takes the roll below zero, as when every weight is 0 and
        // nextInt(1) returned 0.
        return 0;
    }

    // ---- AirHockey ----

    public static final int AIRHOCKEY_COST = 2;
    public static final String AIRHOCKEY_ID = "air_hockey";
    /** First to this many goals wins the match. */
    public static final int AIRHOCKEY_WIN_SCORE = 7;
    /**
     * 160 ticks is 8 seconds and the countdown of 60 is 3 seconds at 20 ticks per second; the
     * match cap of 9600 ticks is 8 minutes.
     */
    public static final int AIRHOCKEY_JOIN_WAIT_TICKS = 160;
    public static final int AIRHOCKEY_COUNTDOWN_TICKS = 60;
    public static final int AIRHOCKEY_GOAL_PAUSE_TICKS = 30;
    public static final int AIRHOCKEY_OVER_TICKS = 120;
    public static final int AIRHOCKEY_STALL_TICKS = 200;
    public static final int AIRHOCKEY_MAX_MATCH_TICKS = 9600;
    public static final double AIRHOCKEY_LEASH = 6.0;

    public static final AirHockeySim.Params AIRHOCKEY_PHYSICS =
            new AirHockeySim.Params(0.996, 0.42, 0.88, 0.85, 0.03);
    public static final double AIRHOCKEY_PLAYER_MALLET_SPEED = 0.45;
    /** Per-difficulty opponent tuning. Index 0 = easy. */
    public static final AirHockeySim.AiParams[] AIRHOCKEY_AI = {
            new AirHockeySim.AiParams(0.045, 7, 0.14, 0.18, 0.34, 0), // easy
            new AirHockeySim.AiParams(0.070, 4, 0.08, 0.26, 0.30, 1), // medium
            new AirHockeySim.AiParams(0.095, 3, 0.05, 0.34, 0.28, 2), // hard
    };
    /**
     * Index 1 picks the medium row of AIRHOCKEY_AI; the same 0 to 2 index picks the CPU win
     * tickets in airHockeyTickets.
     */
    public static final int AIRHOCKEY_DEFAULT_DIFFICULTY = 1;
    /** CPU-match win tickets per difficulty (easy/medium/hard). */
    public static final int[] AIRHOCKEY_WIN_TICKETS = {6, 12, 24};
    public static final int AIRHOCKEY_PVP_WIN_TICKETS = 14;
    public static final int AIRHOCKEY_SHUTOUT_BONUS = 10;
    public static final int AIRHOCKEY_LOSER_TICKETS_PER_GOAL = 0;
    public static final boolean AIRHOCKEY_RAID_HORN = true;
    public static final boolean AIRHOCKEY_HARD_SHUTOUT_JACKPOT = true;

    // ---- Gamba compat ----
    public static final boolean GAMBA_ENABLED = true;
    public static final String GAMBA_MODID = "gamba";
    public static final boolean GAMBA_FREE_RUNS = true;
    public static final double GAMBA_TOP_TIER_CHANCE = 0.35;

    public static int airHockeyTickets(boolean vsCpu, int difficulty, boolean shutout) {
        // Difficulty is clamped to 0..2, so -1 pays the easy 6 and 5 pays the hard 24; the PvP
        // payout ignores difficulty.
        int base = vsCpu ? AIRHOCKEY_WIN_TICKETS[Math.max(0, Math.min(AIRHOCKEY_WIN_TICKETS.length - 1, difficulty))]
                : AIRHOCKEY_PVP_WIN_TICKETS;
        // Example: a hard CPU shutout pays 24 + 10 = 34, and a PvP shutout 14 + 10 = 24.
        return base + (shutout ? AIRHOCKEY_SHUTOUT_BONUS : 0);
    }

    /**
     * This array and GAMBA_JACKPOT_WEIGHTS each sum to 100.
     */
    public static final int[] GAMBA_TOP_TIER_WEIGHTS = {80, 18, 2};
    public static final double GAMBA_JACKPOT_CHANCE = 1.0;
    public static final int[] GAMBA_JACKPOT_WEIGHTS = {0, 65, 35};
    public static final double[] GAMBA_WHEEL_BONUS_CHANCE = {0.02, 0.05, 0.12};
    /**
     * gambaPrice maps WOODEN, COPPER and ENDER crates to these three prices.
     */
    public static final int GAMBA_PRICE_COMMON = 120;
    public static final int GAMBA_PRICE_RARE = 350;
    public static final int GAMBA_PRICE_LEGENDARY = 900;
    public static final boolean GAMBA_IN_CLAW = true;
    /**
     * Indexed by Crate ordinal in clawPrizes(); a crate whose weight is 0 or out of range never
     * joins the claw table.
     */
    public static final int[] GAMBA_CLAW_WEIGHTS = {2, 1, 1};
    public static final float[] GAMBA_CLAW_GRIP = {0.6f, 0.5f, 0.4f};

    // ---- village arcades ----
    public static final boolean VILLAGE_ARCADES = true;
    public static final int VILLAGE_ARCADE_WEIGHT = 2;
    public static final float VILLAGE_ARCADE_EXTRA_CABINET_CHANCE = 0.5f;

    // ---- party ----
    public static final int PARTY_RANGE = 12;
    public static final float PARTY_TICKET_BONUS = 0.15f;
    public static final double PARTY_PLAYER_REACH = 4.5;
    public static final int PARTY_SCAN_INTERVAL = 40;
    public static final int PARTY_SPEED_TICKS = 60;
    public static final float PARTY_DANCE_CHANCE = 0.35f;
    public static final int PARTY_MAX_DANCERS = 24;

    // ---- mini jukebox ----
    public static final int JUKEBOX_HEAR_RANGE = 24;
    public static final float JUKEBOX_GAIN = 1.6f;
    public static final float JUKEBOX_AMBIENT_DUCK = 0.15f;
    public static final int JUKEBOX_DISC_BPM = 120;

    // ---- Skee-Ball ----
    public static final int SKEE_COST = 1;
    public static final int SKEE_BALLS = 9;
    public static final double SKEE_MIN_SPEED = 0.06;
    public static final double SKEE_MAX_SPEED = 0.24;
    public static final float SKEE_MAX_AIM_DEG = 12.0f;
    public static final double SKEE_METER_PERIOD_MIN_MS = 1500.0;
    public static final double SKEE_METER_PERIOD_MAX_MS = 2700.0;
    public static final double SKEE_METER_ACCEL = 0.1;
    public static final double SKEE_METER_MAX_SPEEDUP = 1.5;
    public static final double SKEE_WOBBLE_MIN = 0.004;
    public static final double SKEE_WOBBLE_MAX = 0.028;
    public static final double SKEE_WOBBLE_HZ_MIN = 1.2;
    public static final double SKEE_WOBBLE_HZ_MAX = 3.6;
    public static final double SKEE_SWEET_CENTER = 0.42;
    public static final double SKEE_SWEET_SHIFT = 0.1;
    public static final double SKEE_BULL_WIDTH_MIN = 0.05;
    public static final double SKEE_BULL_WIDTH_MAX = 0.085;
    public static final double SKEE_POCKET_CENTER = 0.76;
    public static final double SKEE_POCKET_SHIFT = 0.05;
    public static final double SKEE_POCKET_WIDTH_MIN = 0.05;
    public static final double SKEE_POCKET_WIDTH_MAX = 0.075;
    public static final double SKEE_BAND_DRIFT_MIN = 0.015;
    public static final double SKEE_BAND_DRIFT_MAX = 0.045;
    public static final double SKEE_BAND_DRIFT_HZ_MIN = 0.25;
    public static final double SKEE_BAND_DRIFT_HZ_MAX = 0.55;
    public static final double SKEE_POWER_NOISE = 0.004;
    public static final double SKEE_AIM_NOISE_DEG = 0.35;
    public static final double SKEE_BACKBOARD_DAMP = 0.3;
    public static final long SKEE_MIN_HOLD_MS = 60;
    /**
     * A throw hold counts only between 60 ms and 20 seconds.
     */
    public static final long SKEE_MAX_HOLD_MS = 20_000;
    public static final boolean SKEE_SPIT_TICKETS = true;
    public static final long SKEE_THROW_COOLDOWN_MS = 600;
    public static final double SKEE_REACH = 2.5;
    public static final long SKEE_IDLE_TIMEOUT_MS = 60_000;
    /**
     * 800 falls between the LEGEND (750) and JACKPOT (850) thresholds in SKEE_TIERS.
     */
    public static final int SKEE_MASTER_SCORE = 800;
    public static final String SKEE_BALL_ID = "skee_ball";

    /** Counter price of a Gamba crate. */
    private static int gambaPrice(GambaCompat.Crate crate) {
        // A switch expression over an enum must be exhaustive, so adding a Crate constant fails to
        // compile until it gets a price here.
        return switch (crate) {
            case WOODEN -> GAMBA_PRICE_COMMON;
            case COPPER -> GAMBA_PRICE_RARE;
            case ENDER -> GAMBA_PRICE_LEGENDARY;
        };
    }

    /**
     * Private and never called, so the class serves only as a holder of static members.
     */
    private ArcadeEconomy() {}

    /**
     * Eight tiers 100 points apart, from 150 to 850; skeeTickets depends on this rising order to
     * land on the highest tier reached.
     */
    public static final java.util.List<Tier> SKEE_TIERS = java.util.List.of(
            new Tier(150, 2, "OK"), new Tier(250, 4, "NICE"),
            new Tier(350, 7, "GOOD"), new Tier(450, 11, "GREAT"), new Tier(550, 16, "SUPER"),
            new Tier(650, 22, "AMAZING"), new Tier(750, 30, "LEGEND"), new Tier(850, 45, "JACKPOT"));

    // ---- Garden ----
    public static final int GARDEN_LATE_FROM = 5;
    public static final int GARDEN_COST_LATE = 2;

    /** Tickets of the highest tier the score reaches, or 0. */
    public static int skeeTickets(int score) {
        // Starts at 0, so a score under 150 pays nothing.
        int pay = 0;
        for (Tier t : SKEE_TIERS) {
            // The last tier passed wins: a score of 500 passes 450 GREAT but not 550, paying 11.
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    /**
     * Ten entries, one per level 0 to 9; gardenTickets clamps the level into that range.
     */
    public static final int[] GARDEN_WIN_TICKETS = {4, 6, 8, 10, 14, 16, 20, 24, 30, 40};
    public static final int GARDEN_TICKETS_PER_WAVE = 1;
    public static final boolean GARDEN_BOSS_GAMBA = true;
    public static final double GARDEN_REPLAY_COIN_FRACTION = 0.5;
    public static final double GARDEN_MIN_TIME_FRACTION = 0.85;
    public static final int GARDEN_MAX_COINS = 99999;
    /**
     * Nine card prices; the first three cost 0.
     */
    public static final int[] GARDEN_CARD_PRICE = {0, 0, 0, 60, 100, 70, 120, 180, 240};
    public static final int GARDEN_START_SLOTS = 5;
    public static final int GARDEN_MAX_SLOTS = 8;
    /**
     * Starting at 5 slots, three purchasable slots reach GARDEN_MAX_SLOTS of 8.
     */
    public static final int[] GARDEN_SLOT_PRICE = {150, 250, 400};

    // ---- Pinball ----
    public static final int PINBALL_COST = 1;
    public static final String PINBALL_ID = "pinball";

    /**
     * Levels 0 to 4 cost GARDEN_COST (1); level 5 and higher cost 2.
     */
    public static int gardenCost(int level) {
        return level >= GARDEN_LATE_FROM ? GARDEN_COST_LATE : GARDEN_COST;
    }

    /** A win pays the level's ticket award; a loss pays per cleared wave, at most half of it. */
    public static int gardenTickets(int level, boolean won, int wavesCleared) {
        // The level is clamped, so level 3 pays 10 and any level past 9 pays 40.
        int win = GARDEN_WIN_TICKETS[Math.max(0, Math.min(GARDEN_WIN_TICKETS.length - 1, level))];
        // Example loss: level 3 with 7 waves cleared pays min(10 / 2, 7 × 1) = 5; with 2 waves it
        // pays 2.
        return won ? win : Math.min(win / 2, wavesCleared * GARDEN_TICKETS_PER_WAVE);
    }

    /** Price of the next slot when holding this many, or -1 if none can be bought. */
    public static int gardenSlotPrice(int slots) {
        // The index is the count of slots already bought: 5 slots gives price 150, 6 gives 250, 7
        // gives 400.
        int i = slots - GARDEN_START_SLOTS;
        // 8 or more slots, or fewer than 5, lands outside the array and returns -1.
        return i >= 0 && i < GARDEN_SLOT_PRICE.length ? GARDEN_SLOT_PRICE[i] : -1;
    }

    /**
     * PINBALL_WIZARD_SCORE (1000000) falls between the SUPER and JACKPOT thresholds here.
     */
    public static final java.util.List<Tier> PINBALL_TIERS = java.util.List.of(
            new Tier(150000, 4, "NICE"), new Tier(350000, 10, "GREAT"),
            new Tier(750000, 25, "SUPER"), new Tier(1250000, 60, "JACKPOT"));
    public static final long PINBALL_MIN_GAME_MS = 6000;
    public static final long PINBALL_MAX_GAME_MS = 7_200_000;
    public static final long PINBALL_MAX_POINTS_PER_SEC = 25000;
    public static final long PINBALL_BASE_ALLOWANCE = 300_000;
    public static final long PINBALL_JACKPOT_ALLOWANCE = 600_000;
    public static final long PINBALL_SCORE_CAP = 25_000_000;
    public static final int PINBALL_WIZARD_SCORE = 1000000;
    /**
     * The flags are distinct powers of two, so they share one int through OR; multiball plus skill
     * shot is 1 | 16 = 17, and a flag is tested with (flags & PINBALL_FLAG_SKILL_SHOT) != 0.
     */
    public static final int PINBALL_FLAG_MULTIBALL = 1;
    public static final int PINBALL_FLAG_SUPER_JACKPOT = 2;
    public static final int PINBALL_FLAG_FRENZY = 4;
    public static final int PINBALL_FLAG_EXTRA_BALL = 8;
    public static final int PINBALL_FLAG_SKILL_SHOT = 16;
    public static final int PINBALL_FLAG_BEACON = 32;

    // ---- leaderboard wall ----
    public static final int LEADERBOARD_MAX_WALL_W = 16;
    public static final int LEADERBOARD_MAX_WALL_H = 12;

    /**
     * The long score is compared with the int thresholds by widening, so scores past the int range
     * still reach JACKPOT. Example: 400000 passes NICE and GREAT and pays 10.
     */
    public static int pinballTickets(long score) {
        int pay = 0;
        for (Tier t : PINBALL_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    public static final int[] LEADERBOARD_ROW_OPTIONS = {0, 5, 10, 15, 20};
    public static final int[] LEADERBOARD_CYCLE_OPTIONS = {3, 5, 8, 12, 20};
    public static final int LEADERBOARD_DEFAULT_CYCLE = 5;
    public static final int LEADERBOARD_THEMES = 5;
    public static final double LEADERBOARD_CONFIG_RANGE = 24.0;

    // ---- coin pusher ----
    public static final int PUSHER_COST = 1;
    public static final int PUSHER_COIN_TICKETS = 1;
    public static final int PUSHER_GOLD_TICKETS = 8;
    public static final int PUSHER_GOLD_ODDS = 16;
    public static final int PUSHER_CAPSULE_EVERY = 60;
    public static final int PUSHER_SHOWER_METER = 15;
    public static final int PUSHER_SHOWER_COINS = 6;
    public static final int PUSHER_AVALANCHE = 8;
    public static final int PUSHER_AVALANCHE_TICKS = 40;
    public static final int PUSHER_INSERT_COOLDOWN = 4;
    public static final int PUSHER_IDLE_TICKS = 300;
    public static final double PUSHER_WATCH_RANGE = 40.0;

    // ---- slots ----
    public static final int SLOT_MAX_BET = 3;
    public static final int[] SLOT_LINES = {1, 3, 5};
    public static final int[] SLOT_PAYS = {0, 1, 3, 8, 10, 16, 30, 75, 200};
    public static final boolean SLOT_SEVENS_WIN_JACKPOT = true;
    /**
     * The reels stop 14 ticks apart, at 26, 40 and 54.
     */
    public static final int[] SLOT_STOP_TICKS = {26, 40, 54};
    public static final int SLOT_TEASE_TICKS = 24;
    public static final int SLOT_QUICK_STOP_TICKS = 5;
    public static final int SLOT_ANNOUNCE_TICKETS = 60;

    public static int slotCoins(int tickets) {
        // Two coins plus one per 3 tickets, clamped to 2..18: 0 tickets gives 2, 30 gives 12, 60
        // or more gives 18.
        return Math.max(2, Math.min(18, 2 + tickets / 3));
    }

    public static int slotPayoutTicks(int tickets) {
        // The payout lasts one tick per ticket, clamped to 10..60: 5 tickets take 10 ticks, 200
        // take 60.
        return Math.max(10, Math.min(60, tickets));
    }

    // ---- roulette ----
    public static final int[] ROULETTE_CHIPS = {1, 2, 5};
    /**
     * A round allows 40 chips in total, four full spots' worth at 10 per spot.
     */
    public static final int ROULETTE_MAX_PER_SPOT = 10;
    public static final int ROULETTE_MAX_PER_ROUND = 40;
    public static final int ROULETTE_PAYS_NUMBER = 36;
    public static final int ROULETTE_PAYS_DOZEN = 3;
    public static final int ROULETTE_PAYS_EVEN = 2;
    /**
     * 400 ticks of betting is 20 seconds at 20 ticks per second.
     */
    public static final int ROULETTE_BETTING_TICKS = 400;
    public static final int ROULETTE_HURRY_TICKS = 40;
    public static final int ROULETTE_SPIN_TICKS = 130;
    public static final int ROULETTE_RESULT_TICKS = 90;

    // ---- blackjack ----
    public static final int[] BLACKJACK_BETS = {2, 4, 10};
    public static final int BLACKJACK_DECKS = 6;
    public static final int BLACKJACK_DEALER_STANDS = 17;
    public static final int BLACKJACK_WIN_X2 = 4;
    public static final int BLACKJACK_NATURAL_X2 = 5;

    // ---- machine owners ----
    public static final int OWNER_MAX_PRICE_MULT = 5;
    public static final int OWNER_SHARE_PERCENT = 100;
    public static final int OWNER_MAX_MACHINES = 64;
    public static final int OWNER_TILL_CAP = 9999;

    // ---- spectator tablet ----
    public static final int TABLET_PRICE = 60;
    public static final double TABLET_RANGE = 48.0;
    public static final int CHEER_BURST = 4;
    public static final long CHEER_WINDOW_MS = 3000;
    public static final int CHEER_KINDS = 6;
    /**
     * The largest stake, 100, fits five times under BET_MAX_PER_RUN of 500.
     */
    public static final int[] BET_STAKES = {5, 25, 100};
    public static final int BET_MAX_PER_RUN = 500;
    public static final long BET_WINDOW_MS = 15_000;

    // ---- Plinko ----
    public static final int PLINKO_COST = 1;
    public static final int PLINKO_BASE_TICKETS = 2;
    /**
     * Thirteen slots laid out symmetrically around the centre slot 6 (×100); slots 0, 2, 10 and 12
     * pay nothing.
     */
    public static final int[] PLINKO_MULTIPLIERS = {0, 5, 0, 20, 2, 1, 100, 1, 2, 20, 0, 5, 0};
    public static final int[] PLINKO_DROPS = {1, 5, 10};
    public static final double PLINKO_GOLDEN_CHANCE = 0.05;
    public static final long PLINKO_DROP_COOLDOWN_MS = 400;
    public static final String PLINKO_ID = "plinko";

    // ---- daily bonus ----
    public static final int DAILY_BASE = 25;
    /**
     * With a base of 25, steps of 10 and a cap of 7 days, the bonus runs from 25 up to 85.
     */
    public static final int DAILY_STEP = 10;
    public static final int DAILY_STREAK_CAP = 7;
    public static final int DAILY_GRINDER_STREAK = 7;

    // ---- Hoop Shot ----
    public static final int HOOP_COST = 2;
    /**
     * A round of 600 ticks is 30 seconds at 20 ticks per second.
     */
    public static final int HOOP_ROUND_TICKS = 600;
    public static final int HOOP_MOVING_TICKS = 200;
    public static final int HOOP_MOVING_MULTIPLIER = 2;
    public static final int HOOP_SWISH_POINTS = 3;
    public static final int HOOP_BANK_POINTS = 2;
    public static final int HOOP_BUZZER_BEATER_TICKS = 20;
    public static final int HOOP_ON_FIRE_STREAK = 5;
    public static final int HOOP_OVERTIME_TICKS = 60;
    public static final int HOOP_CHARGE_TICKS = 24;
    public static final int HOOP_MIN_CHARGE_TICKS = 3;
    public static final double HOOP_MIN_SPEED = 0.2;
    public static final double HOOP_MAX_SPEED = 0.58;
    public static final long HOOP_THROW_COOLDOWN_MS = 500;
    public static final int HOOP_MAX_IN_FLIGHT = 3;
    public static final int HOOP_MAX_THROWS = 90;
    public static final double HOOP_THROW_RANGE = 4.0;
    public static final double HOOP_THROW_SIDE = 1.5;
    public static final double HOOP_SLIDE_AMPLITUDE = 0.2;
    public static final int HOOP_SLIDE_PERIOD_TICKS = 50;
    public static final String HOOP_ID = "hoop_shot";

    /** Tickets for a Plinko slot; a golden drop pays double. Out-of-range slots pay 0. */
    public static int plinkoTickets(int slot, boolean golden) {
        // Example: slot 6 golden pays 2 × 100 × 2 = 400; slot 3 plain pays 40; slot 13 or -1 pays
        // 0.
        if (slot >= 0 && slot < PLINKO_MULTIPLIERS.length) {
            return PLINKO_BASE_TICKETS * PLINKO_MULTIPLIERS[slot] * (golden ? 2 : 1);
        }
        return 0;
    }

    /** Daily bonus for a streak, clamped to 1..{@link #DAILY_STREAK_CAP} days. */
    public static int dailyBonus(int streak) {
        // The streak is clamped, so 0 or less pays 25, 3 pays 45, and 10 pays the same as 7, which
        // is 85.
        int s = Math.max(1, Math.min(streak, DAILY_STREAK_CAP));
        return DAILY_BASE + DAILY_STEP * (s - 1);
    }

    public static final java.util.List<Tier> HOOP_TIERS = java.util.List.of(
            new Tier(20, 3, "NICE"), new Tier(40, 8, "GREAT"),
            new Tier(65, 18, "SUPER"), new Tier(100, 50, "JACKPOT"));

    // ---- Bowling ----
    public static final int BOWL_COST = 2;
    public static final String BOWL_ID = "bowling";
    /**
     * A full charge of 30 ticks is 1.5 seconds; charges under 4 ticks fall below
     * BOWL_MIN_CHARGE_TICKS.
     */
    public static final int BOWL_CHARGE_TICKS = 30;
    public static final int BOWL_MIN_CHARGE_TICKS = 4;
    public static final double BOWL_MIN_SPEED = 2.4;
    public static final double BOWL_MAX_SPEED = 5.6;
    public static final double BOWL_MAX_AIM_DEGREES = 9.0;
    public static final double BOWL_FULL_SPIN_DEGREES = 30.0;
    public static final double BOWL_THROW_BACK = 3.0;
    public static final double BOWL_THROW_SIDE = 0.9;
    public static final int BOWL_RESULT_TICKS = 26;
    public static final int BOWL_SWEEP_TICKS = 18;
    public static final int BOWL_IDLE_TICKS = 900;
    public static final int BOWL_NO_BALL_TICKS = 300;

    /**
     * Same last-match walk as skeeTickets: 70 passes NICE, GREAT and SUPER and pays 18, and a
     * score under 20 pays 0.
     */
    public static int hoopTickets(int score) {
        int pay = 0;
        for (Tier t : HOOP_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    public static boolean hoopJackpotTier(int score) {
        // Reads the threshold from the list's last tier instead of a copy, so editing HOOP_TIERS
        // keeps this check in step as long as the list stays in rising order.
        return score >= HOOP_TIERS.get(HOOP_TIERS.size() - 1).minScore();
    }

    public static final java.util.List<Tier> BOWL_TIERS = java.util.List.of(
            new Tier(60, 2, "OK"), new Tier(90, 4, "NICE"),
            new Tier(120, 7, "GOOD"), new Tier(150, 11, "GREAT"), new Tier(180, 16, "SUPER"),
            new Tier(210, 22, "AMAZING"), new Tier(250, 30, "LEGEND"), new Tier(300, 60, "PERFECT"));
    /**
     * Equals the minScore of the PERFECT tier that ends BOWL_TIERS.
     */
    public static final int BOWL_JACKPOT_SCORE = 300;

    // ---- DanceDash ----
    public static final int DDR_COST = 2;
    public static final String DDR_ID = "dance_dash";
    /** Hit windows in ms. */
    public static final int DDR_PERFECT_MS = 50;
    /**
     * The windows nest: within 50 ms is perfect, 100 great, 150 good.
     */
    public static final int DDR_GREAT_MS = 100;
    public static final int DDR_GOOD_MS = 150;
    public static final int DDR_WEIGHT_PERFECT = 10;
    public static final int DDR_WEIGHT_GREAT = 7;
    public static final int DDR_WEIGHT_GOOD = 3;
    public static final int DDR_MAX_SCORE = 1000000;
    public static final int DDR_LIFE_MAX = 1000;
    /**
     * Life starts at 500, half of DDR_LIFE_MAX.
     */
    public static final int DDR_LIFE_START = 500;
    public static final int DDR_LIFE_PERFECT = 15;
    public static final int DDR_LIFE_GREAT = 8;
    public static final int DDR_LIFE_GOOD = 0;

    /**
     * Example: 200 passes SUPER at 180 but not AMAZING at 210 and pays 16; 300 pays the PERFECT
     * 60.
     */
    public static int bowlTickets(int score) {
        int pay = 0;
        for (Tier t : BOWL_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    /**
     * Three entries, one per difficulty, the same count as the rows of DDR_TICKETS and the entries
     * of DDR_FULL_COMBO_BONUS.
     */
    public static final int[] DDR_LIFE_MISS = {40, 70, 100};
    /**
     * Four score thresholds for five grade letters, so D has no threshold of its own.
     */
    public static final int[] DDR_GRADE_SCORES = {950000, 880000, 780000, 650000};
    public static final String[] DDR_GRADES = {"S", "A", "B", "C", "D"};
    /** Tickets per difficulty (rows) and grade (columns, S first). */
    public static final int[][] DDR_TICKETS = {{10, 7, 5, 3, 2}, {20, 14, 9, 6, 3}, {40, 28, 18, 10, 5}};
    public static final int[] DDR_FULL_COMBO_BONUS = {3, 6, 12};
    public static final int DDR_FAIL_TICKETS = 0;
    /**
     * Difficulty 2 is the last row of DDR_TICKETS, so after clamping only the top difficulty can
     * reach the jackpot.
     */
    public static final int DDR_JACKPOT_MIN_DIFFICULTY = 2;
    public static final int DDR_LEAD_IN_MS = 3000;
    public static final long DDR_TIMING_SLACK_MS = 1500;
    public static final long DDR_MAX_LATE_MS = 120_000;
    public static final int DDR_MAX_STEPS_PER_SEC = 30;
    public static final double DDR_MIN_STEP_RATIO = 0.6;
    public static final int DDR_UNIFORM_CHECK_HITS = 24;
    public static final boolean DDR_DANCE_BOB = true;
    public static final int DDR_OFFSET_LIMIT = 400;

    public static final int GUMBALL_COST = 1;

    // ---- Decorator ----

    public static final int DECORATOR_TYPES = 10;
    public static final int GOLDEN_MULTIPLIER = 2;

    public static final int GOLDEN_VILLAGE_EMPTY_WEIGHT = 199;
    public static final int GOLDEN_ANCIENT_EMPTY_WEIGHT = 59;

    // ---- Silverfish Smash ----

    public static final String WHACK_SMASH_ID = "silverfish_smash";
    public static final int WHACK_SMASH_COST = 2;
    /** Round length in ticks. */
    public static final int WHACK_SMASH_ROUND_TICKS = 600;
    /**
     * 20 ticks is one second; the 600-tick round is 30 seconds.
     */
    public static final int WHACK_SMASH_READY_TICKS = 20;
    public static final int WHACK_SMASH_POINTS = 10;
    /**
     * A golden hit is worth three normal hits (30 against 10), and a decoy costs 15.
     */
    public static final int WHACK_SMASH_GOLDEN_POINTS = 30;
    public static final int WHACK_SMASH_DECOY_PENALTY = 15;
    public static final int WHACK_SMASH_COMBO_STEP = 5;
    /** Cap on the combo score multiplier. */
    public static final int WHACK_SMASH_MAX_MULTIPLIER = 4;
    public static final int WHACK_SMASH_SPAWN_START = 16;
    public static final int WHACK_SMASH_SPAWN_END = 6;
    public static final int WHACK_SMASH_UP_START = 24;
    public static final int WHACK_SMASH_UP_END = 11;
    public static final int WHACK_SMASH_MAX_UP_START = 2;
    public static final int WHACK_SMASH_MAX_UP_END = 4;
    public static final double WHACK_SMASH_GOLDEN_CHANCE = 0.08;
    public static final double WHACK_SMASH_DECOY_START = 0.12;
    public static final double WHACK_SMASH_DECOY_END = 0.18;
    public static final int WHACK_SMASH_HIT_COOLDOWN = 3;
    public static final int WHACK_SMASH_WHIFF_COOLDOWN = 6;
    public static final double WHACK_SMASH_HIT_RADIUS = 0.19;
    public static final int WHACK_SMASH_EXTERMINATOR_HITS = 25;
    public static final int WHACK_SMASH_GOLDEN_TOUCH = 3;

    /** Tickets for a DanceDash run; a failed run pays {@link #DDR_FAIL_TICKETS}. */
    public static int ddrTickets(int difficulty, int gradeIndex, boolean fullCombo, boolean failed) {
        // A failed run returns before any clamping, whatever difficulty and grade are passed.
        if (failed) return DDR_FAIL_TICKETS;
        // Both indexes are clamped to the table, so difficulty 7 uses row 2 and grade -3 uses
        // column 0.
        int d = Math.max(0, Math.min(DDR_TICKETS.length - 1, difficulty));
        int g = Math.max(0, Math.min(DDR_TICKETS[d].length - 1, gradeIndex));
        // Example: difficulty 1, grade 2 (B) with a full combo pays 9 + 6 = 15.
        return DDR_TICKETS[d][g] + (fullCombo ? DDR_FULL_COMBO_BONUS[d] : 0);
    }

    public static boolean ddrJackpotTier(int difficulty, int gradeIndex, boolean failed) {
        // Only a passed run at difficulty 2 or higher with grade index 0 (S) counts.
        return !failed && difficulty >= DDR_JACKPOT_MIN_DIFFICULTY && gradeIndex == 0;
    }

    public static final java.util.List<Tier> WHACK_SMASH_TIERS = java.util.List.of(
            new Tier(200,  3, "NICE"),
            new Tier(450,  8, "GREAT"),
            new Tier(800, 18, "SUPER"),
            new Tier(1200, 45, "JACKPOT"));

    /**
     * Example: 900 passes NICE, GREAT and SUPER and pays 18; under 200 pays 0.
     */
    public static int whackSmashTickets(int score) {
        int pay = 0;
        for (Tier t : WHACK_SMASH_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    public static boolean whackSmashJackpotTier(int score) {
        // Like hoopJackpotTier, it reads the JACKPOT threshold (1200) from the list's last entry.
        return score >= WHACK_SMASH_TIERS.get(WHACK_SMASH_TIERS.size() - 1).minScore();
    }

    /** Per-place ticket awards (1st..4th). */
    public static final int[] RACE_PLACE_TICKETS = {12, 6, 3, 0};

    // ---- Racing ----

    public static final String RACE_ID = "pig_rush";
    public static final String RACE_LAVA_ID = "pig_rush_lava";
    public static final int RACE_COST = 2;

    public static final int RACE_COUNTDOWN_MS = 3000;
    /**
     * 0.8 of a 3000 ms countdown would be 2400 ms; the fraction applies to whatever base the
     * caller passes.
     */
    public static final double RACE_MIN_TIME_FRACTION = 0.8;
    public static final boolean RACE_GHOSTS = true;

    /** Par finish times per track in centiseconds. */
    public static final int[] RACE_PAR_CS = {5500, 5850};
    /** Bonus for a finish under par. */
    public static final int RACE_PAR_BONUS = 30;
    /**
     * Each of these times is 200 centiseconds (2 seconds) under the track's par.
     */
    public static final int[] RACE_BACON_BOLT_CS = {5300, 5650};

    /** Lap score base: a lap scores this minus its time, so faster laps score higher. */
    public static final int RACE_LAP_SCORE_BASE = 100_000;

    // ---- Laser Tag ----
    public static final String LASERTAG_ID = "laser_tag";
    public static final int LASERTAG_COST = 1;
    /** Default/min/max lives. */
    public static final int LASERTAG_LIVES = 5;
    public static final int LASERTAG_MIN_LIVES = 1;
    public static final int LASERTAG_MAX_LIVES = 10;
    /** Default/min/max match duration in seconds. */
    public static final int LASERTAG_MATCH_SECONDS = 180;
    public static final int LASERTAG_MIN_SECONDS = 60;
    public static final int LASERTAG_MAX_SECONDS = 600;
    /**
     * From 60 to 600 in steps of 30 there are 19 duration settings.
     */
    public static final int LASERTAG_SECONDS_STEP = 30;
    public static final int LASERTAG_RADIUS = 40;
    public static final int LASERTAG_MIN_RADIUS = 16;
    public static final int LASERTAG_MAX_RADIUS = 64;
    /**
     * From 16 to 64 in steps of 8 there are 7 radius settings.
     */
    public static final int LASERTAG_RADIUS_STEP = 8;
    public static final int LASERTAG_LEAVE_SLACK = 8;
    public static final int LASERTAG_MAX_PLAYERS = 16;
    /**
     * 100 ticks is a 5-second countdown.
     */
    public static final int LASERTAG_COUNTDOWN_TICKS = 100;
    /** Max hitscan range. */
    public static final double LASERTAG_RANGE = 48.0;
    public static final double LASERTAG_HIT_INFLATE = 0.3;
    /** Gun: rapid hitscan, overheat replaces ammo. */
    public static final int LASERTAG_GUN_COOLDOWN_TICKS = 6;
    /**
     * One shot adds 28 heat, and at 0.35 per tick it takes 80 ticks (4 seconds) to cool off once
     * cooling begins.
     */
    public static final float LASERTAG_HEAT_PER_SHOT = 28f;
    public static final float LASERTAG_HEAT_COOL_PER_TICK = 0.35f;
    public static final int LASERTAG_HEAT_COOL_DELAY_TICKS = 20;
    public static final int LASERTAG_OVERHEAT_TICKS = 55;
    public static final int LASERTAG_HEAT_PIPS = 4;
    /**
     * A disable of 140 ticks is 7 seconds, the same length as LASERTAG_END_TICKS.
     */
    public static final int LASERTAG_DISABLE_TICKS = 140;
    public static final int LASERTAG_GLOW_TICKS = 16;
    public static final int LASERTAG_SHIELD_TICKS = 30;
    public static final int LASERTAG_END_TICKS = 140;
    public static final int LASERTAG_PARTICIPATION_TICKETS = 4;
    public static final int LASERTAG_WIN_TICKETS = 12;
    public static final int LASERTAG_TAG_TICKETS = 1;
    /**
     * At 1 ticket per tag the cap is reached after 8 tags.
     */
    public static final int LASERTAG_TAG_TICKET_CAP = 8;
    public static final double LASERTAG_SHARPSHOOTER_DIST = 30.0;

    // Team accent colours (ARGB).
    public static final int LASERTAG_RED = 0xFFFF3B3B;
    public static final int LASERTAG_BLUE = 0xFF3B8BFF;

    public static int raceTickets(int place, boolean underPar) {
        // Place is 1-based: place 1 pays 12 and place 4 pays 0, while 0 or 5 and above also pay 0
        // but still get the par bonus, so place 2 under par pays 6 + 30 = 36.
        int base = (place >= 1 && place <= RACE_PLACE_TICKETS.length) ? RACE_PLACE_TICKETS[place - 1] : 0;
        return base + (underPar ? RACE_PAR_BONUS : 0);
    }

    /** Par finish time (centiseconds) for a track, clamped. */
    public static int raceParCs(int track) {
        // The track index is clamped, so track 0 gives 5500 (55.00 s) and any track past 1 gives
        // 5850.
        return RACE_PAR_CS[Math.max(0, Math.min(RACE_PAR_CS.length - 1, track))];
    }

    /** Score for a lap time in centiseconds: faster is higher, never below 1. */
    public static int raceLapScore(int lapCs) {
        // Example: a 5500 cs lap scores 94500; a lap of 99999 cs or longer scores the floor of 1.
        return Math.max(1, RACE_LAP_SCORE_BASE - lapCs);
    }

    public static boolean isRaceBoard(String id) {
        // The constants are the receivers, so a null id returns false instead of throwing.
        return RACE_ID.equals(id) || RACE_LAVA_ID.equals(id);
    }

    /** Formats centiseconds as m:ss.cc, or s.cc under a minute. */
    public static String formatRaceTime(int cs) {
        // Negative input is treated as 0, which prints 0.00.
        cs = Math.max(0, cs);
        int min = cs / 6000;
        // Example: 12345 cs gives 2 minutes, 123 % 60 = 3 seconds and 45 centiseconds, printed
        // 2:03.45; 5500 prints 55.00.
        int sec = cs / 100 % 60;
        int c = cs % 100;
        return min > 0 ? String.format("%d:%02d.%02d", min, sec, c) : String.format("%d.%02d", sec, c);
    }

    public static String formatRaceScore(int score) {
        // Undoes raceLapScore: score 94500 turns back into 5500 cs and prints 55.00.
        return formatRaceTime(RACE_LAP_SCORE_BASE - score);
    }

    /** FFA player colours (ARGB), assigned by team index from 3 on. */
    public static final int[] LASERTAG_FFA_COLORS = {
            0xFF3BFF6A, 0xFFFFD83B,
            0xFFB45CFF, 0xFFFF8A2B,
            0xFF3BF0FF, 0xFFFF5CC8,
            0xFFB8FF3B, 0xFFFFFFFF,
    };

    public static int laserTeamColor(int team) {
        if (team == 1) return LASERTAG_RED;
        if (team == 2) return LASERTAG_BLUE;
        // Team 3 takes the first FFA colour and team 10 the eighth; team 11 wraps back to the
        // first.
        if (team >= 3) return LASERTAG_FFA_COLORS[(team - 3) % LASERTAG_FFA_COLORS.length]; // FFA
        // Team 0 and negative teams get LASERTAG_IDLE.
        return LASERTAG_IDLE; // unassigned
    }

    /** Colour for a player without a team. */
    public static final int LASERTAG_IDLE = 0xFF3BF0FF;

    /** Heat left after cooling: cooling starts {@link #LASERTAG_HEAT_COOL_DELAY_TICKS} after the last shot. */
    public static float laserTagCool(float heat, long at, long lastShot, long now) {
        // Cooling counts only ticks after both at, the tick the heat value was recorded, and the
        // end of the delay after the last shot.
        long from = Math.max(at, lastShot + LASERTAG_HEAT_COOL_DELAY_TICKS);
        // Example: heat 84 recorded at tick 100 with the last shot at 100; at tick 150 it cools
        // from 120, losing 30 × 0.35 = 10.5 to give 73.5. Before tick 121 the heat is returned
        // unchanged, and it never drops below 0.
        return now > from ? Math.max(0f, heat - LASERTAG_HEAT_COOL_PER_TICK * (now - from)) : heat;
    }
}
