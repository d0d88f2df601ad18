/*
 * Tracks arcade activity as vanilla custom statistics and turns game events into advancement
 * criteria for the "minigamesarcade" namespace. The register method runs once to create the
 * statistics. After that, each machine calls its hooks: start hooks charge the play through
 * onPaidPlay, and finish hooks add tickets, grant score or feat criteria, and then call
 * checkTickets. All state lives in the player's server-side stat counter, their advancement
 * progress and the ticket balance held by ArcadeNetworking. Advancements are looked up by path at
 * each grant, so any one that isn't loaded is skipped.
 */
package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatFormatter;
import net.minecraft.stats.Stats;

/**
 * Custom statistics and advancement grants for arcade events.
 */
public final class ArcadeProgress {
    private ArcadeProgress() {}

    // -- custom statistics ---------------------------------------------------

    public static final Identifier GAMES_PLAYED = id("games_played");
    public static final Identifier TOKENS_SPENT = id("tokens_spent");
    public static final Identifier TICKETS_WON = id("tickets_won");
    public static final Identifier JACKPOTS_WON = id("jackpots_won");
    public static final Identifier PRIZES_BOUGHT = id("prizes_bought");
    public static final Identifier DUELS_WON = id("duels_won");
    public static final Identifier CLAW_PRIZES = id("claw_prizes");
    public static final Identifier SKEE_BALL_GAMES = id("skee_ball_games");
    public static final Identifier DAILY_CHALLENGES = id("daily_challenges");

    /**
     * The saved and translated key is the path string, not the field name, and several differ. For
     * example, RACES is stored as "pig_rush_races" and WHEEL_TICKETS as "wheel_tickets_spent".
     * Renaming a path starts a fresh counter for every player.
     */
    public static final Identifier WHEEL_SPINS = id("wheel_spins");
    public static final Identifier WHEEL_TICKETS = id("wheel_tickets_spent");
    public static final Identifier PHOTOS_TAKEN = id("photos_taken");
    public static final Identifier HOOP_GAMES = id("hoop_shot_games");
    public static final Identifier DANCE_SONGS = id("dance_dash_songs");
    public static final Identifier AIRHOCKEY_MATCHES = id("air_hockey_matches");
    public static final Identifier AIRHOCKEY_WINS = id("air_hockey_wins");
    public static final Identifier WHACK_SMASH_GAMES = id("silverfish_smash_games");
    public static final Identifier SILVERFISH_SMASHED = id("silverfish_smashed");
    public static final Identifier RACES = id("pig_rush_races");
    public static final Identifier RACE_WINS = id("pig_rush_wins");
    public static final Identifier GAMBA_CASES = id("gamba_cases_won");
    public static final Identifier BOWLING_GAMES = id("bowling_games");
    public static final Identifier BOWLING_STRIKES = id("bowling_strikes");
    public static final Identifier ARCADES_FOUND = id("village_arcades_found");
    public static final Identifier LASERTAG_MATCHES = id("laser_tag_matches");
    public static final Identifier LASERTAG_WINS = id("laser_tag_wins");
    public static final Identifier LASERTAG_TAGS = id("laser_tag_tags");

    /**
     * The same namespace serves both the statistics and the advancement lookups, so the names
     * passed to award are plain paths, such as "jackpot", resolved under "minigamesarcade".
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Registers every custom stat and gives it the default number formatter.
     */
    public static void register() {
        // This array is the only place stats get registered. A new Identifier constant must also
        // be added here, or it never enters the registry and reads of it through stat() cannot
        // find a registered entry.
        for (Identifier stat : new Identifier[]{
                GAMES_PLAYED,
                TOKENS_SPENT,
                TICKETS_WON,
                JACKPOTS_WON,
                PRIZES_BOUGHT,
                DUELS_WON,
                CLAW_PRIZES,
                SKEE_BALL_GAMES,
                DAILY_CHALLENGES,
                WHEEL_SPINS,
                WHEEL_TICKETS,
                PHOTOS_TAKEN,
                HOOP_GAMES,
                DANCE_SONGS,
                AIRHOCKEY_MATCHES,
                AIRHOCKEY_WINS,
                WHACK_SMASH_GAMES,
                SILVERFISH_SMASHED,
                RACES,
                RACE_WINS,
                GAMBA_CASES,
                BOWLING_GAMES,
                BOWLING_STRIKES,
                ARCADES_FOUND,
                LASERTAG_MATCHES,
                LASERTAG_WINS,
                LASERTAG_TAGS}) {
            // Custom stats in the vanilla registry use the identifier as both key and value. This
            // therefore has to run once, while the registry still accepts entries.
            Registry.register(BuiltInRegistries.CUSTOM_STAT, stat, stat);
            // Asking for the Stat with a formatter creates and caches its entry, so the statistics
            // screen shows a plain count. Later lookups without a formatter, as in stat(), reach
            // the same cached entry.
            Stats.CUSTOM.get(stat, StatFormatter.DEFAULT);
        }
    }

    // -- granting -------------------------------------------------------------

    /** Grants a criterion of one of the mod's advancements; unknown advancements are ignored. */
    public static void award(ServerPlayer player, String advancement, String criterion) {
        // Looks up the advancement by id in the server's loaded advancements. A data pack that
        // lacks the id yields null, and the grant is then dropped without error.
        AdvancementHolder holder =
                player.level().getServer().getAdvancements().get(id(advancement));
        if (holder == null) {
            return;
        }
        // A criterion that is already complete gives no new progress. That lets the hooks grant
        // the same criterion on every event without tracking whether they granted it before.
        player.getAdvancements().award(holder, criterion);
    }

    /** Each decor family is a tracker criterion; ten distinct families grant the decorator advancement. */
    public static void onDecorPlaced(ServerPlayer player, String family) {
        // The family name itself is used as the criterion of the tracker advancement. Each
        // distinct family therefore becomes one completed criterion, and repeat placements of a
        // family add nothing.
        AdvancementHolder tracker =
                player.level().getServer().getAdvancements().get(id("decor_tracker"));
        if (tracker == null) {
            return;
        }
        // The family is granted before counting so that this placement is included in the total
        // below.
        player.getAdvancements().award(tracker, family);

        int distinct = 0;
        // The completed criteria come back as an Iterable with no size, so they are counted by
        // walking them. For example, placing a sixth new family raises the count from five to six,
        // while placing a known family again leaves it at five.
        for (String ignored : player.getAdvancements().getOrStartProgress(tracker).getCompletedCriteria()) {
            distinct++;
        }
        // This is checked on every placement once the threshold is reached. The repeat grants that
        // follow change nothing.
        if (distinct >= ArcadeEconomy.DECORATOR_TYPES) {
            award(player, "decorator", "placed");
        }
    }

    /**
     * Reads the lifetime value from the player's server stat counter. A stat never awarded to this
     * player reads as zero.
     */
    public static int stat(ServerPlayer player, Identifier stat) {
        return player.getStats().getValue(Stats.CUSTOM.get(stat));
    }

    // -- hooks -----------------------------------------------------------------

    /** Counts a started run and, unless it was free, the tokens it cost. */
    public static void onRunPaid(ServerPlayer player, ArcadeGame game, boolean free) {
        // Same bookkeeping as onPaidPlay, but the token amount comes from the game's cost and is
        // awarded without the positive-amount check.
        player.awardStat(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        if (!free) {
            // The total is read after adding this run's cost, so the run that crosses the line
            // grants the advancement. For example, with 990 already spent, a cost of 10 and a
            // threshold of 1000, the award happens on this run.
            player.awardStat(TOKENS_SPENT, game.cost());
            if (stat(player, TOKENS_SPENT) >= ArcadeEconomy.HIGH_ROLLER_TOKENS) {
                award(player, "high_roller", "spent");
            }
        }
    }

    public static void onRunFinished(
            ServerPlayer player,
            BlockPos pos,
            ArcadeGame game,
            int score,
            int rank,
            int payout,
            int jackpot,
            boolean free) {
        // The jackpot counts toward tickets won on top of the regular payout. For example, a
        // payout of 40 with a jackpot of 200 adds 240 to TICKETS_WON and 1 to JACKPOTS_WON.
        int tickets = payout + jackpot;
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (jackpot > 0) {
            player.awardStat(JACKPOTS_WON);
            award(player, "jackpot", "won");
        }
        // The criterion name is the game's id, so this advancement holds one criterion per game,
        // and placing on each board grants them one by one.
        if (rank >= 0) {
            // A non-negative rank means the score placed on the board.
            award(player, "arcade_legend", game.id());
        }

        // Each game compares its score to its own ArcadeEconomy threshold. Games that are not
        // listed fall to the default branch and grant nothing extra.
        switch (game) {
            case SNAKE -> {
                if (score >= ArcadeEconomy.SNAKE_CHARMER_SCORE) award(player, "snake_charmer", "score");
            }
            case BLOCK_DROP -> {
                if (score >= ArcadeEconomy.STACK_ATTACK_SCORE) award(player, "stack_attack", "score");
            }
            case REACTION_RUSH -> {
                if (score >= ArcadeEconomy.LIGHTNING_REFLEXES_SCORE) award(player, "lightning_reflexes", "score");
            }
            case MOB_WHACK -> {
                if (score >= ArcadeEconomy.WHACK_MASTER_SCORE) award(player, "whack_master", "score");
            }
            case DUCK_HUNT -> {
                if (score >= ArcadeEconomy.SHARPSHOOTER_SCORE) award(player, "sharpshooter", "score");
            }
            case CREEPER_DEFUSE -> {
                if (score >= ArcadeEconomy.DEFUSED_SCORE) award(player, "defused", "score");
            }
            case MINECART_RUSH -> {
                if (score >= ArcadeEconomy.RAIL_RIDER_SCORE) award(player, "rail_rider", "score");
            }
            case PEARL_PONG -> {
                if (score >= ArcadeEconomy.PEARL_PERFECT_SCORE) award(player, "pearl_perfect", "score");
            }
            // Granted on every finish, whatever the score.
            case GARDEN_DEFENSE -> award(player, "garden_defense", "played");

            // The three checks are independent ifs, so one run past the highest threshold grants
            // all three advancements at once.
            case FLAPPY_PHANTOM -> {
                if (score >= ArcadeEconomy.FLAPPY_INSOMNIAC_SCORE) award(player, "insomniac", "score");
                if (score >= ArcadeEconomy.FLAPPY_NIGHT_OWL_SCORE) award(player, "night_owl", "score");
                if (score >= ArcadeEconomy.FLAPPY_MENACE_SCORE) award(player, "phantom_menace", "score");
            }
            case BLOCK_SLAYER -> {
                if (score >= ArcadeEconomy.SLAYER_RIP_SCORE) award(player, "rip_and_tear", "score");
                if (score >= ArcadeEconomy.SLAYER_CONQUERED_SCORE) award(player, "hell_conquered", "score");
            }
            // A win grants only the win; a near miss grants the consolation.
            case BEAR_SNIP -> {
                // BearSnipRules.WIN is 100, the top of the accuracy range, so only a perfect score
                // counts as a win. Any lower score at or above the consolation threshold falls to
                // the else branch.
                if (score >= BearSnipRules.WIN) award(player, "snip_snip_hooray", "won");
                else if (score >= ArcadeEconomy.BEAR_SO_CLOSE_SCORE) award(player, "so_close", "score");
            }
            case BEELINE -> {
                // Both checks can pass in the same run, as with Flappy Phantom.
                if (score >= ArcadeEconomy.BEELINE_BUSY_SCORE) award(player, "busy_bee", "score");
                if (score >= ArcadeEconomy.BEELINE_QUEEN_SCORE) award(player, "queen_bee", "score");
            }

            default -> {
                /* no score-based trophy for this one */
            }
        }

        // Run last because the payout and jackpot above may have pushed the balance over the
        // threshold.
        checkTickets(player);
    }

    /** Grants the hoarder advancement once the ticket balance reaches 500. */
    public static void checkTickets(ServerPlayer player) {
        // Compares the current ticket balance, not the lifetime TICKETS_WON stat. Spending tickets
        // on prizes can therefore keep a player below the threshold even after winning that many.
        if (ArcadeNetworking.ticketBalance(player) >= ArcadeEconomy.TICKET_HOARDER_TICKETS) {
            award(player, "ticket_hoarder", "hoard");
        }
    }

    public static void onTokensBought(ServerPlayer player, int tokens) {
        award(player, "change_please", "changed");
    }

    public static void onPrizeBought(ServerPlayer player, ArcadeEconomy.Prize prize) {
        // Each purchase adds one to PRIZES_BOUGHT, whatever the prize.
        player.awardStat(PRIZES_BOUGHT);
        award(player, "prize_winner", "bought");
    }

    public static void onRepaint(ServerPlayer player) {
        award(player, "fresh_paint", "painted");
    }

    // -- duel machine ----------------------------------------------------------

    /**
     * Shared bookkeeping for a started play: counts the game and, unless it was free,
     * the tokens spent.
     */
    private static void onPaidPlay(ServerPlayer player, int tokens, boolean free) {
        // Shared start bookkeeping for the machine hooks. Every play counts as a game and grants
        // the two entry advancements, even when free.
        player.awardStat(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        // A free play, or a computed cost of zero or less, adds nothing to TOKENS_SPENT and skips
        // the high-roller check.
        if (!free && tokens > 0) {
            player.awardStat(TOKENS_SPENT, tokens);
            if (stat(player, TOKENS_SPENT) >= ArcadeEconomy.HIGH_ROLLER_TOKENS) {
                award(player, "high_roller", "spent");
            }
        }
    }

    public static void onDuelStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.DUEL_COST, free);
    }

    /** Ticket pots count towards tickets won; token pots do not. */
    public static void onDuelWon(ServerPlayer player, int pot, boolean tokens) {
        player.awardStat(DUELS_WON);
        // Token pots are skipped because this stat only tracks tickets. A ticket pot of 30 adds 30
        // to TICKETS_WON.
        if (!tokens && pot > 0) {
            player.awardStat(TICKETS_WON, pot);
        }
        award(player, "rivalry", "won");
        // A ticket pot may have raised the balance, so the hoarder threshold is checked again.
        checkTickets(player);
    }

    public static void onClawPlayed(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.CLAW_COST, free);
    }

    public static void onClawWon(ServerPlayer player, ArcadeEconomy.ClawPrize prize) {
        player.awardStat(CLAW_PRIZES);
        award(player, "claw_champion", "grabbed");
        // A rare prize grants claw_legend in addition to claw_champion, which every win grants.
        if (prize.rare()) {
            award(player, "claw_legend", "rare");
        }
        // Prizes that GambaCompat reports as its own are passed to it for its own handling.
        if (GambaCompat.isGambaPrize(prize.id())) {
            GambaCompat.onWon(player);
        }
    }

    public static void onVoucherPrinted(ServerPlayer player, int amount) {
        award(player, "paper_trail", "printed");
        // Printing a voucher may change the ticket balance, so the hoarder threshold is checked
        // again.
        checkTickets(player);
    }

    public static void onSkeeBallStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.SKEE_COST, free);
    }

    public static void onSkeeBallFinished(ServerPlayer player, int score, int tickets, boolean free) {
        // Counts every finished game, including zero-ticket ones. The start hook already counted
        // it toward GAMES_PLAYED.
        player.awardStat(SKEE_BALL_GAMES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "skee_ball", "played");
        // Compared with the raw skee-ball score, not with the tickets it paid.
        if (score >= ArcadeEconomy.SKEE_MASTER_SCORE) {
            award(player, "skee_master", "score");
        }
        checkTickets(player);
    }

    public static void onSkeePocket(ServerPlayer player) {
        award(player, "skee_pocket", "pocket");
    }

    // -- pinball -----------------------------------------------------------------

    public static void onPinballStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.PINBALL_COST, free);
    }

    /** {@code modes} bits: 1 multiball, 2 super jackpot, 4 frenzy, 8 extra ball. */
    public static void onPinballFinished(
            ServerPlayer player, int score, int jackpots, int modes, int tickets) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "pinball", "played");
        if (jackpots > 0) {
            award(player, "dragon_jackpot", "jackpot");
        }
        // Each mode flag is tested on its own. With the bit values listed above, modes 5 (1 | 4)
        // grants multiball and frenzy only.
        if ((modes & ArcadeEconomy.PINBALL_FLAG_MULTIBALL) != 0) {
            award(player, "pinball_multiball", "multiball");
        }
        if ((modes & ArcadeEconomy.PINBALL_FLAG_SUPER_JACKPOT) != 0) {
            award(player, "pinball_super_jackpot", "super");
        }
        if ((modes & ArcadeEconomy.PINBALL_FLAG_FRENZY) != 0) {
            award(player, "pinball_frenzy", "frenzy");
        }
        if ((modes & ArcadeEconomy.PINBALL_FLAG_EXTRA_BALL) != 0) {
            award(player, "pinball_extra_ball", "extra");
        }
        if (score >= ArcadeEconomy.PINBALL_WIZARD_SCORE) {
            award(player, "pinball_wizard", "score");
        }
        checkTickets(player);
    }

    // -- plinko field --------------------------------------------------------------

    /** One token per ball dropped. */
    public static void onPlinkoDropped(ServerPlayer player, int balls, boolean free,
                                       int tickets, boolean jackpot) {
        // The cost scales with the number of balls. Three balls charge three times PLINKO_COST,
        // and zero balls charge nothing because onPaidPlay ignores a zero amount.
        onPaidPlay(player, ArcadeEconomy.PLINKO_COST * balls, free);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "plinko", "played");
        if (jackpot) {
            award(player, "plinko_jackpot", "jackpot");
        }
        checkTickets(player);
    }

    // -- coin pusher ---------------------------------------------------------------

    public static void onCoinPusherInsert(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.PUSHER_COST, free);
        // Granted on insert, so a push that pays nothing still counts toward this advancement.
        award(player, "coin_pusher", "played");
    }

    /**
     * Payouts arrive separately from inserts, so tickets are counted when the pusher pays out, not
     * when a coin goes in.
     */
    public static void onCoinPusherPaid(ServerPlayer player, int tickets) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        checkTickets(player);
    }

    // -- slot machine ------------------------------------------------------------

    public static void onSlotSpin(ServerPlayer player, int bet, boolean free) {
        // The bet is charged as tokens, so a larger bet moves TOKENS_SPENT and the high-roller
        // check faster.
        onPaidPlay(player, bet, free);
        award(player, "slot_machine", "played");
    }

    public static void onSlotPaid(ServerPlayer player, int tickets, int kind) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (kind == 8) {
            award(player, "lucky_sevens", "sevens");
        }
        checkTickets(player);
    }

    // -- roulette ----------------------------------------------------------------

    public static void onRouletteBet(ServerPlayer player, int tokens, boolean free) {
        onPaidPlay(player, tokens, free);
        award(player, "roulette", "played");
    }

    /**
     * Payouts are reported apart from the bet. The straight flag grants its advancement even if
     * the ticket amount is zero.
     */
    public static void onRoulettePaid(ServerPlayer player, int tickets, boolean straight) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (straight) {
            award(player, "straight_up", "number");
        }
        checkTickets(player);
    }

    // -- blackjack ---------------------------------------------------------------

    public static void onBlackjackHand(ServerPlayer player, int bet, boolean free) {
        // The bet is charged as tokens, as with the slot machine and roulette.
        onPaidPlay(player, bet, free);
        award(player, "blackjack", "played");
    }

    public static void onBlackjackPaid(ServerPlayer player, int tickets, boolean natural) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        // The natural flag grants its advancement independently of the ticket amount.
        if (natural) {
            award(player, "natural_21", "natural");
        }
        checkTickets(player);
    }

    // -- hoop shot -----------------------------------------------------------------

    public static void onHoopStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.HOOP_COST, free);
    }

    /**
     * Every finish counts toward HOOP_GAMES. The swish, fire and buzzer hooks below are reported
     * separately during play.
     */
    public static void onHoopFinished(ServerPlayer player, int score, int tickets) {
        player.awardStat(HOOP_GAMES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "hoop_shot", "played");
        checkTickets(player);
    }

    public static void onHoopSwish(ServerPlayer player) {
        award(player, "nothing_but_net", "swish");
    }

    public static void onHoopOnFire(ServerPlayer player) {
        award(player, "on_fire", "streak");
    }

    public static void onHoopBuzzerBeater(ServerPlayer player) {
        award(player, "buzzer_beater", "buzzer");
    }

    // -- bowling -------------------------------------------------------------------

    public static void onBowlingStarted(ServerPlayer player, boolean free) {
        // Unlike most machines, bowling grants its played advancement at the start, so an
        // abandoned game still earns it.
        onPaidPlay(player, ArcadeEconomy.BOWL_COST, free);
        award(player, "bowling", "played");
    }

    /** A run of three or more strikes is a turkey. */
    public static void onBowlingStrike(ServerPlayer player, int streak) {
        // Every strike adds to BOWLING_STRIKES, whatever the streak length passed in.
        player.awardStat(BOWLING_STRIKES);
        award(player, "strike", "strike");
        if (streak >= 3) {
            award(player, "turkey", "turkey");
        }
    }

    public static void onBowlingFinished(ServerPlayer player, int score, boolean complete,
                                         boolean perfect, int tickets) {
        // Only completed games count toward BOWLING_GAMES. A quit game has already been counted
        // toward GAMES_PLAYED when it started.
        if (complete) {
            player.awardStat(BOWLING_GAMES);
        }
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        // The perfect flag is trusted as passed in. The score is not checked here.
        if (perfect) {
            award(player, "perfect_game", "perfect");
        }
        checkTickets(player);
    }

    // -- air hockey -----------------------------------------------------------------

    public static void onAirHockeyJoined(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.AIRHOCKEY_COST, free);
    }

    /** Returns the player's career win count. */
    public static int onAirHockeyWon(ServerPlayer player, boolean shutout, boolean hardShutout) {
        // Incremented before reading, so the returned count includes this win; a first win returns
        // 1.
        player.awardStat(AIRHOCKEY_WINS);
        award(player, "top_shelf", "won");
        if (shutout) {
            award(player, "clean_sheet", "shutout");
        }
        // Checked independently of shutout, so a caller can grant puck_master without clean_sheet.
        if (hardShutout) {
            award(player, "puck_master", "shutout");
        }
        return stat(player, AIRHOCKEY_WINS);
    }

    public static void onAirHockeyFinished(ServerPlayer player, int tickets) {
        // Every match counts, whether won or lost, so AIRHOCKEY_MATCHES is at least AIRHOCKEY_WINS
        // when each win is also finished.
        player.awardStat(AIRHOCKEY_MATCHES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "face_off", "played");
        checkTickets(player);
    }

    // -- dance dash -----------------------------------------------------------------

    public static void onDanceStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.DDR_COST, free);
    }

    public static void onDanceFinished(ServerPlayer player, boolean passed, boolean fullCombo,
                                       boolean perfectOnHard, int tickets) {
        // Every song counts, passed or failed. The three feat flags below each grant their own
        // advancement.
        player.awardStat(DANCE_SONGS);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "dance_dash", "played");
        if (passed) {
            award(player, "dance_dance_revelation", "cleared");
        }
        if (fullCombo) {
            award(player, "full_combo", "full_combo");
        }
        if (perfectOnHard) {
            award(player, "perfect_attack", "perfect");
        }
        checkTickets(player);
    }

    // -- photo booth ----------------------------------------------------------------

    public static void onPhotoTaken(ServerPlayer player) {
        award(player, "say_cheese", "taken");
    }

    // -- block stacker --------------------------------------------------------------

    public static void onStackerFinished(
            ServerPlayer player, int lines, boolean podium, boolean perfectWin) {
        // No stat or ticket is recorded here, only advancements.
        award(player, "block_stacker", "played");
        if (lines >= ArcadeEconomy.STACKER_MINOR_ROW) {
            award(player, "steady_hands", "minor");
        }
        // perfect_tower sits inside the podium check, so a perfect win without a podium grants
        // nothing extra.
        if (podium) {
            award(player, "sky_high", "major");
            if (perfectWin) {
                award(player, "perfect_tower", "perfect");
            }
        }
    }

    // -- wheel of fortune ----------------------------------------------------------

    public static void onWheelSpun(ServerPlayer player, int tier, int tickets) {
        // A spin counts only as a wheel spin. It grants root but not insert_coin or GAMES_PLAYED,
        // and its ticket price goes to WHEEL_TICKETS rather than TOKENS_SPENT.
        player.awardStat(WHEEL_SPINS);
        award(player, "root", "played");
        award(player, "wheel_of_fortune", "spun");
        if (tickets > 0) {
            player.awardStat(WHEEL_TICKETS, tickets);
            // The top tier grants the advancement on the spot; otherwise the lifetime total must
            // reach the threshold. For example, with three entries in WHEEL_COSTS, tier 2
            // qualifies at once. A spin with zero tickets never reaches this check.
            if (tier >= ArcadeEconomy.WHEEL_COSTS.length - 1 || stat(player, WHEEL_TICKETS) >= ArcadeEconomy.BIG_SPENDER_TICKETS) {
                award(player, "big_spender", "spent");
            }
        }
    }

    public static void onWheelWon(ServerPlayer player, ArcadeEconomy.WheelKind kind, int tickets) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        // A wheel jackpot also adds to JACKPOTS_WON, the same stat that machine-run jackpots
        // increment.
        if (kind == ArcadeEconomy.WheelKind.JACKPOT) {
            player.awardStat(JACKPOTS_WON);
            award(player, "wheel_jackpot", "jackpot");
        }
        checkTickets(player);
    }

    // -- daily challenges -------------------------------------------------------------

    public static void onDailyBeaten(ServerPlayer player, int streak, int payout) {
        player.awardStat(DAILY_CHALLENGES);
        // The payout is added without a positive check, unlike the other ticket hooks.
        player.awardStat(TICKETS_WON, payout);
        award(player, "daily_player", "beaten");
        // The streak is supplied by the caller; this class keeps no streak of its own.
        if (streak >= ArcadeEconomy.DAILY_GRINDER_STREAK) {
            award(player, "daily_grinder", "streak");
        }
        checkTickets(player);
    }

    // -- silverfish smash ----------------------------------------------------------

    public static void onWhackSmashStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.WHACK_SMASH_COST, free);
    }

    public static void onWhackSmashFinished(
            ServerPlayer player, int fish, int golden, int tickets) {
        player.awardStat(WHACK_SMASH_GAMES);
        // Smashed silverfish add up across games. exterminator, by contrast, compares only this
        // game's count with its threshold.
        if (fish > 0) {
            player.awardStat(SILVERFISH_SMASHED, fish);
        }
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "pest_control", "played");
        if (fish >= ArcadeEconomy.WHACK_SMASH_EXTERMINATOR_HITS) {
            award(player, "exterminator", "smashed");
        }
        // Golden hits are only compared with a threshold, not stored as a stat.
        if (golden >= ArcadeEconomy.WHACK_SMASH_GOLDEN_TOUCH) {
            award(player, "golden_touch", "golden");
        }
        checkTickets(player);
    }

    // -- pig rush ------------------------------------------------------------------

    public static void onRaceStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.RACE_COST, free);
    }

    public static void onRaceFinished(
            ServerPlayer player, int track, int place, int timeCs, int tickets) {
        player.awardStat(RACES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "saddle_up", "raced");

        // Only first place adds a win and can grant the win and record advancements.
        if (place == 1) {
            player.awardStat(RACE_WINS);
            award(player, "hog_wild", "won");
            if (track == 1) {
                award(player, "lava_lap", "won");
            }
            // Clamp the track into the record table; times are in centiseconds.
            int trackIndex = Math.max(0, Math.min(ArcadeEconomy.RACE_BACON_BOLT_CS.length - 1, track));
            // The track is clamped into the record table, so an out-of-range track uses the
            // nearest entry. With three entries, track 7 uses index 2 and track -1 uses index 0. A
            // time equal to the record also counts.
            if (timeCs <= ArcadeEconomy.RACE_BACON_BOLT_CS[trackIndex]) {
                award(player, "bacon_bolt", "record");
            }
        }
        checkTickets(player);
    }

    // -- laser tag -------------------------------------------------------------------

    public static void onLaserTagStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, ArcadeEconomy.LASERTAG_COST, free);
        award(player, "laser_tag", "played");
    }

    /** A tag from 30 blocks or more counts as a long shot. */
    public static void onLaserTagTag(ServerPlayer player, double distance) {
        // Each tag adds one to LASERTAG_TAGS, whatever its distance.
        player.awardStat(LASERTAG_TAGS);
        award(player, "laser_tagged", "tag");
        // The check uses >=, so a tag at exactly the threshold distance counts as a long shot.
        if (distance >= ArcadeEconomy.LASERTAG_SHARPSHOOTER_DIST) {
            award(player, "laser_sharpshooter", "long_shot");
        }
    }

    /** Returns the player's career win count. */
    public static int onLaserTagFinished(ServerPlayer player, boolean won, int tickets) {
        // Every match counts, won or lost.
        player.awardStat(LASERTAG_MATCHES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (won) {
            player.awardStat(LASERTAG_WINS);
            award(player, "last_one_standing", "won");
        }
        checkTickets(player);
        // Read after the optional increment, so a loss returns the unchanged career total and a
        // win includes itself.
        return stat(player, LASERTAG_WINS);
    }
}
