package com.example.hamster;

/** The race itself — a pure function of its seed. The server rolls one and every screen replays
 *  it identically, so nothing is sent per frame.
 *
 *  The tick each finishing place crosses the line is worked out from the seed too, and each lane
 *  is simply given the place it finishes in. */
public final class HamsterRace {
    private HamsterRace() {}

    public static final int LANES = 4;
    /** What an entry costs, every racer alike. */
    public static final int[] STAKES = {1, 2, 5};
    /** Paid to the win and the place, in stakes. */
    public static final int WIN_PAYS = 3;
    public static final int PLACE_PAYS = 1;

    /** The lobby starts the race once every lane is taken, or after this many ticks. */
    public static final int LOBBY_TICKS = 20 * 5;
    /** Held still behind the starting doors before the run. */
    public static final int COUNTDOWN_TICKS = 30;
    /** A while on the podium before the track clears for the next race. */
    public static final int RESULT_TICKS = 30 * 5;

    /** What a shop hamster costs in tickets. */
    public static final int HAMSTER_PRICE = 80;
    /** And what dressing one costs. */
    public static final int HAT_PRICE = 20;
    public static final int OUTFIT_PRICE = 30;
    public static final int BRUSH_PRICE = 40;

    /** Win counts at which a hamster earns a medal and a gold star. */
    public static final int MEDAL_WINS = 5;
    public static final int STAR_WINS = 25;

    public static final int PHASE_IDLE = 0;
    public static final int PHASE_LOBBY = 1;
    public static final int PHASE_RACING = 2;
    public static final int PHASE_RESULT = 3;

    // ── The randomness: a splitmix hash per salt, so the same seed replays anywhere ──
    private static long mix(long seed, int salt) {
        // Splitmix64 constants and shifts: every screen replays the race from these, so changing
        // any of them changes every race.
        long z = seed + (long) salt * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A value in [-1, 1) fixed by the seed and salt. */
    private static float unit(long seed, int salt) {
        // The top 24 bits over 2^24 give [0, 1), which float holds exactly, then *2-1 maps it to
        // [-1, 1).
        return (mix(seed, salt) >>> 40) / (float)(1 << 24) * 2f - 1f;
    }

    /** The tick at which the hamster finishing in {@code place} crosses the line: 185-210 ticks
     *  for the winner, plus a short gap for each place behind. */
    public static int finishTick(long seed, int place) {
        // floorMod by 26 gives 0..25, so the winner lands on 185..210.
        int t = 185 + (int) Math.floorMod(mix(seed, 99), 26L);
        for (int p = 1; p <= place; p++) {
            // Each place behind adds 5..13 ticks. Salts 101..103 stay clear of 99 and of the lane
            // salts 1..12.
            t += 5 + (int) Math.floorMod(mix(seed, 100 + p), 9L);
        }
        return t;
    }

    /** When this race ends: the tick the last hamster crosses the line. */
    public static int raceTicks(long seed) {
        // With four lanes the last place is 3, so the race lasts 200..249 ticks.
        return finishTick(seed, LANES - 1);
    }

    /** Fraction of the track lane {@code lane} has covered at {@code tick} — wobbled and stopped
     *  on the tick its finishing place crosses the line. */
    public static float progress(long seed, int lane, int place, float tick) {
        // Clamping u holds a finished lane at exactly 1, since every sine term is 0 at u = 0 and u
        // = 1. Only those ends are pinned; f itself is not clamped.
        float total = finishTick(seed, place);
        float u = Math.max(0f, Math.min(1f, tick / total));
        // Small per-lane wobbles that vanish at the start and the finish, so lanes swap the lead
        // along the way but still arrive in their rolled order.
        float f = (float) (u + unit(seed, lane * 3 + 1) * 0.11f * Math.sin(Math.PI * u)
                + unit(seed, lane * 3 + 2) * 0.06f * Math.sin(2.0 * Math.PI * u)
                + unit(seed, lane * 3 + 3) * 0.025f * Math.sin(3.0 * Math.PI * u));
        return f;
    }

    /** Forward speed at {@code tick}, relative to the lane's average pace — for the dust and the stride. */
    public static float pace(long seed, int lane, int place, float tick) {
        // Central difference over two ticks, scaled by the lane's finish tick: 1.0 is average
        // pace, and 0 after the lane finishes.
        return (progress(seed, lane, place, tick + 1f) - progress(seed, lane, place, tick - 1f))
                * 0.5f * finishTick(seed, place);
    }

    /**
     * Sixteen names against four lanes, so houseName always has names left to pick from.
     */
    public static final String[] HOUSE_NAMES = {
            "Nibbles", "Peanut", "Biscuit", "Whiskers", "Turbo", "Mochi",
            "Pickle", "Gizmo", "Waffles", "Nugget", "Sprout", "Zoom",
            "Pudding", "Rocket", "Button", "Cheddar",
    };
}
