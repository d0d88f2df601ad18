package com.example.arcade;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The playable arcade titles, each with an accent colour, a play cost and an
 * {@link ArcadeEconomy} payout ladder.
 */
public enum ArcadeGame {
    /**
     * Accents are packed ARGB with full alpha.
     */
    SNAKE("snake", 0xFF39FF6A, ArcadeEconomy.SNAKE_COST, ArcadeEconomy.SNAKE_TIERS),
    BLOCK_DROP("block_drop", 0xFF3EF0FF, ArcadeEconomy.BLOCK_DROP_COST, ArcadeEconomy.BLOCK_DROP_TIERS),
    REACTION_RUSH("reaction_rush", 0xFFFF3EC8, ArcadeEconomy.REACTION_COST, ArcadeEconomy.REACTION_TIERS),
    MOB_WHACK("mob_whack", 0xFFFFB74D, ArcadeEconomy.WHACK_COST, ArcadeEconomy.WHACK_TIERS),
    DUCK_HUNT("duck_hunt", 0xFFB388FF, ArcadeEconomy.DUCK_HUNT_COST, ArcadeEconomy.DUCK_HUNT_TIERS),
    CREEPER_DEFUSE("creeper_defuse", 0xFF6BCB3C, ArcadeEconomy.DEFUSE_COST, ArcadeEconomy.DEFUSE_TIERS),
    MINECART_RUSH("minecart_rush", 0xFFFF8A3D, ArcadeEconomy.RUSH_COST, ArcadeEconomy.RUSH_TIERS),
    PEARL_PONG("pearl_pong", 0xFF2EC4B6, ArcadeEconomy.PONG_COST, ArcadeEconomy.PONG_TIERS),
    GARDEN_DEFENSE("garden_defense", 0xFF8BC34A, ArcadeEconomy.GARDEN_COST, ArcadeEconomy.GARDEN_TIERS),
    BLOCK_STACKER("block_stacker", 0xFFFFD54F, ArcadeEconomy.STACKER_COST, ArcadeEconomy.STACKER_TIERS),
    FLAPPY_PHANTOM("flappy_phantom", 0xFF6FA8FF, ArcadeEconomy.FLAPPY_COST, ArcadeEconomy.FLAPPY_TIERS),
    BLOCK_SLAYER("block_slayer", 0xFFFF4A1A, ArcadeEconomy.BLOCK_SLAYER_COST, ArcadeEconomy.BLOCK_SLAYER_TIERS),
    BEAR_SNIP("bear_snip", 0xFFC8844A, ArcadeEconomy.BEAR_SNIP_COST, ArcadeEconomy.BEAR_SNIP_TIERS),
    BEELINE("beeline", 0xFFFFC23A, ArcadeEconomy.BEELINE_COST, ArcadeEconomy.BEELINE_TIERS);

    /**
     * The id drives byId() lookups and the title key, so renaming it breaks both.
     */
    private final String id;
    private final int accent;
    private final int cost;
    private final List<ArcadeEconomy.Tier> tiers;

    /** The titles that play on a regular arcade cabinet (see {@link #onCabinet}), in declaration order. */
    private static final ArcadeGame[] CABINET = Arrays.stream(values()).filter(ArcadeGame::onCabinet)
            .toArray(ArcadeGame[]::new);

    ArcadeGame(String id, int accent, int cost, List<ArcadeEconomy.Tier> tiers) {
        this.id = id;
        this.accent = accent;
        this.cost = cost;
        this.tiers = tiers;
    }

    public String id() {
        return id;
    }

    public int accent() {
        return accent;
    }

    public int cost() {
        return cost;
    }

    /** The payout ladder. */
    public List<ArcadeEconomy.Tier> tiers() {
        return tiers;
    }

    /** Whether this title plays on a regular arcade cabinet. Garden Defense, Block Slayer,
     *  Bear Snip and Beeline don't. */
    public boolean onCabinet() {
        // CABINET is built from this in declaration order after all constants exist.
        return this != GARDEN_DEFENSE && this != BLOCK_SLAYER && this != BEAR_SNIP && this != BEELINE;
    }

    /** A copy of the cabinet titles. */
    public static ArcadeGame[] cabinetGames() {
        // The copy keeps callers from reordering the shared array.
        return CABINET.clone();
    }

    /** The localized title key ({@code minigamesarcade.game.<id>}). */
    public String titleKey() {
        return "minigamesarcade.game." + id;
    }

    /**
     * Exact, case-sensitive match; null for an unknown id.
     */
    public static @Nullable ArcadeGame byId(String id) {
        for (ArcadeGame game : values()) {
            if (game.id.equals(id)) {
                return game;
            }
        }
        return null;
    }

    /** The tier this score reaches, as an index into {@link #tiers()} (-1: no tier); scores
     *  past the top tier stay on it. */
    public int tierIndex(int score) {
        // Keeps the last tier whose minimum the score meets. With minimums 10, 50 and 100, a score
        // of 60 gives 1, 5 gives -1 and 500 gives 2. An empty ladder always gives -1.
        int index = -1;
        for (int i = 0; i < tiers.size(); i++) {
            if (score >= tiers.get(i).minScore()) {
                index = i;
            }
        }
        return index;
    }

    /** The ticket payout for this score, 0 when no tier is reached. */
    public int payoutFor(int score) {
        int index = tierIndex(score);
        return index < 0 ? 0 : tiers.get(index).tickets();
    }

    /**
     * The first tier this score hasn't reached, or null when every tier is reached.
     */
    public ArcadeEconomy.@Nullable Tier nextTier(int score) {
        // Walks the ladder in list order and returns the first minimum above the score; at or past
        // the top tier it returns null.
        for (ArcadeEconomy.Tier tier : tiers) {
            if (score < tier.minScore()) {
                return tier;
            }
        }
        return null;
    }

    /** The minimum score of the tier this score reaches, or 0 when it reaches none. */
    public int reachedThreshold(int score) {
        int index = tierIndex(score);
        return index < 0 ? 0 : tiers.get(index).minScore();
    }

    public boolean isJackpot(int tierIndex) {
        // Only the last index of the ladder counts as the jackpot.
        return tierIndex == tiers.size() - 1;
    }

    public ArcadeEconomy.Tier topTier() {
        // Needs at least one tier; an empty ladder makes get(-1) throw.
        return tiers.get(tiers.size() - 1);
    }

    /**
     * The server-side check for a reported final score: could {@code elapsedMs} of play
     * possibly produce it? Negative scores are rejected; otherwise each title delegates to
     * its rules class.
     */
    public boolean plausible(int score, long elapsedMs) {
        // Negative scores fail before any rules class sees them.
        if (score < 0) {
            return false;
        }
        // The switch is exhaustive over the enum, so a new title won't compile until it gets a
        // case here.
        return switch (this) {
            case SNAKE -> SnakeRules.plausible(score, elapsedMs);
            case BLOCK_DROP -> BlockDropRules.plausible(score, elapsedMs);
            case REACTION_RUSH -> ReactionRules.plausible(score, elapsedMs);
            case MOB_WHACK -> WhackRules.plausible(score, elapsedMs);
            case DUCK_HUNT -> DuckHuntRules.plausible(score, elapsedMs);
            case CREEPER_DEFUSE -> DefuseRules.plausible(score, elapsedMs);
            case MINECART_RUSH -> RushRules.plausible(score, elapsedMs);
            case PEARL_PONG -> PongRules.plausible(score, elapsedMs);
            // Reported scores for these two are never accepted.
            case GARDEN_DEFENSE -> false;
            case BLOCK_SLAYER -> BlockSlayerRules.plausible(score, elapsedMs);
            case BEAR_SNIP -> BearSnipRules.plausible(score, elapsedMs);
            case BLOCK_STACKER -> false;
            case FLAPPY_PHANTOM -> FlappyRules.plausible(score, elapsedMs);
            case BEELINE -> BeelineRules.plausible(score, elapsedMs);
        };
    }
}
