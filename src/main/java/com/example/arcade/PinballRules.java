package com.example.arcade;

/**
 * The score plausibility check for Creeper Pinball. The table runs on the client, so the server
 * only trusts a score that a game of that length could have reached: a base allowance, one more
 * per jackpot, and a top scoring rate for the time played.
 */
public final class PinballRules {
    /** Every flag bit a table can report. */
    public static final int KNOWN_FLAGS = ArcadeEconomy.PINBALL_FLAG_MULTIBALL
            | ArcadeEconomy.PINBALL_FLAG_SUPER_JACKPOT | ArcadeEconomy.PINBALL_FLAG_FRENZY
            | ArcadeEconomy.PINBALL_FLAG_EXTRA_BALL | ArcadeEconomy.PINBALL_FLAG_SKILL_SHOT
            | ArcadeEconomy.PINBALL_FLAG_BEACON;

    /** Quickest one jackpot can follow another (jackpots come from shots, one at a time). */
    public static final long MIN_MS_PER_JACKPOT = 1500;

    private PinballRules() {}

    /** Highest score accepted for this many jackpots in a game of this length. */
    public static long allowance(int jackpots, long elapsedMs) {
        return ArcadeEconomy.PINBALL_BASE_ALLOWANCE
                + (long) Math.max(0, jackpots) * ArcadeEconomy.PINBALL_JACKPOT_ALLOWANCE
                + Math.max(0L, elapsedMs) / 1000 * ArcadeEconomy.PINBALL_MAX_POINTS_PER_SEC;
    }

    /**
     * Whether a submitted game is believable: a game time between the minimum and the maximum,
     * a score within the cap and the allowance, a jackpot count the time allows, and only known
     * flags (jackpots and the super jackpot only come in multiball).
     */
    public static boolean plausible(int score, int jackpots, int flags, long elapsedMs) {
        if (elapsedMs < ArcadeEconomy.PINBALL_MIN_GAME_MS || elapsedMs > ArcadeEconomy.PINBALL_MAX_GAME_MS) {
            return false;
        }
        if (score < 0 || score > ArcadeEconomy.PINBALL_SCORE_CAP) {
            return false;
        }
        if (jackpots < 0 || jackpots * MIN_MS_PER_JACKPOT > elapsedMs) {
            return false;
        }
        if ((flags & ~KNOWN_FLAGS) != 0) {
            return false;
        }
        boolean multiball = (flags & ArcadeEconomy.PINBALL_FLAG_MULTIBALL) != 0;
        if (!multiball && (jackpots > 0 || (flags & ArcadeEconomy.PINBALL_FLAG_SUPER_JACKPOT) != 0)) {
            return false;
        }
        return score <= allowance(jackpots, elapsedMs);
    }
}
