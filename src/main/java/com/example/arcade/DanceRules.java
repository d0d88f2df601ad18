package com.example.arcade;

import org.jspecify.annotations.Nullable;

/**
 * Dance Dash judging, shared by the client (live judging) and the server (replaying a
 * submitted run). A run's results are one number per chart note, in the chart's note order:
 * the step's timing error in milliseconds (negative = early), or {@link #MISS} when the note
 * went by unstepped. A run that ran out of life stops there, so its results may be shorter
 * than the chart.
 */
public final class DanceRules {

    /** The result of a note nobody stepped on. */
    public static final int MISS = 1000;

    /** Judgements, as the renderer and the payloads number them. */
    public static final int PERFECT = 0;
    public static final int GREAT = 1;
    public static final int GOOD = 2;
    public static final int MISSED = 3;

    /** The grade label of a failed run. */
    public static final String FAIL_LABEL = "F";

    private DanceRules() {}

    /** The judgement of one result: {@link #PERFECT} .. {@link #MISSED}. */
    public static int judge(int offsetMs) {
        int a = Math.abs(offsetMs);
        if (a <= ArcadeEconomy.DDR_PERFECT_MS) return PERFECT;
        if (a <= ArcadeEconomy.DDR_GREAT_MS) return GREAT;
        if (a <= ArcadeEconomy.DDR_GOOD_MS) return GOOD;
        return MISSED;
    }

    /** Life after a judgement on this difficulty, kept within 0 .. DDR_LIFE_MAX. */
    public static int life(int life, int judge, DanceChart.Difficulty difficulty) {
        int change = switch (judge) {
            case PERFECT -> ArcadeEconomy.DDR_LIFE_PERFECT;
            case GREAT -> ArcadeEconomy.DDR_LIFE_GREAT;
            case GOOD -> ArcadeEconomy.DDR_LIFE_GOOD;
            default -> -ArcadeEconomy.DDR_LIFE_MISS[difficulty.ordinal()];
        };
        return Math.max(0, Math.min(ArcadeEconomy.DDR_LIFE_MAX, life + change));
    }

    /** Weight of a judgement toward the score. */
    public static int weight(int judge) {
        return switch (judge) {
            case PERFECT -> ArcadeEconomy.DDR_WEIGHT_PERFECT;
            case GREAT -> ArcadeEconomy.DDR_WEIGHT_GREAT;
            case GOOD -> ArcadeEconomy.DDR_WEIGHT_GOOD;
            default -> 0;
        };
    }

    /** Score for a weight total over a chart of {@code notes} notes: all perfect = DDR_MAX_SCORE. */
    public static int score(long weights, int notes) {
        if (notes <= 0) return 0;
        return (int) (weights * ArcadeEconomy.DDR_MAX_SCORE / ((long) notes * ArcadeEconomy.DDR_WEIGHT_PERFECT));
    }

    /** Grade index of a score: 0 (S) .. 4 (D). */
    public static int gradeIndex(int score) {
        int[] bars = ArcadeEconomy.DDR_GRADE_SCORES;
        for (int i = 0; i < bars.length; i++) {
            if (score >= bars[i]) return i;
        }
        return bars.length;
    }

    /** A grade index as its label, "S" .. "D"; a negative index is a failed run. */
    public static String grade(int gradeIndex) {
        String[] g = ArcadeEconomy.DDR_GRADES;
        return gradeIndex < 0 ? FAIL_LABEL : g[Math.min(gradeIndex, g.length - 1)];
    }

    /** The outcome of a replayed run. */
    public static final class Tally {
        public int perfect, great, good, miss;
        public int combo, maxCombo;
        public int life = ArcadeEconomy.DDR_LIFE_START;
        public boolean failed;
        long weights;
        final int notes;

        public Tally(int notes) {
            this.notes = notes;
        }

        /** Takes one note's result into the tally; a run whose life runs out is failed. */
        public void add(int offsetMs, DanceChart.Difficulty difficulty) {
            int j = judge(offsetMs);
            switch (j) {
                case PERFECT -> perfect++;
                case GREAT -> great++;
                case GOOD -> good++;
                default -> miss++;
            }
            combo = j == MISSED ? 0 : combo + 1;
            maxCombo = Math.max(maxCombo, combo);
            weights += weight(j);
            life = life(life, j, difficulty);
            if (life <= 0) {
                failed = true;
            }
        }

        public int judged() {
            return perfect + great + good + miss;
        }

        public int score() {
            return DanceRules.score(weights, notes);
        }

        /** 0 (S) .. 4 (D), or -1 for a failed run. */
        public int gradeIndex() {
            return failed ? -1 : DanceRules.gradeIndex(score());
        }

        public boolean fullCombo() {
            return !failed && miss == 0 && judged() == notes && notes > 0;
        }

        public boolean cleared() {
            return !failed && judged() == notes;
        }

        public boolean allPerfect() {
            return fullCombo() && perfect == notes;
        }
    }

    /** Whether a replay holds up, why not, and its tally. */
    public record Verdict(boolean valid, @Nullable String reason, Tally tally) {}

    /**
     * Replays a run's results against the chart. The run is refused when it has more results
     * than notes, a result out of range, or stops before the end of the chart without having
     * run out of life.
     */
    public static Verdict replay(DanceChart.@Nullable Chart chart, DanceChart.Difficulty difficulty, int[] results) {
        int notes = chart == null ? 0 : chart.size();
        Tally t = new Tally(notes);
        if (chart == null || notes == 0) {
            return new Verdict(false, "no chart", t);
        }
        if (results.length > notes) {
            return new Verdict(false, results.length + " results for " + notes + " notes", t);
        }
        for (int r : results) {
            if (r != MISS && Math.abs(r) > ArcadeEconomy.DDR_GOOD_MS) {
                return new Verdict(false, "result out of range (" + r + ")", t);
            }
            if (t.failed) {
                return new Verdict(false, "results after the run failed", t);
            }
            t.add(r, difficulty);
        }
        if (!t.failed && results.length < notes) {
            return new Verdict(false, "stopped at note " + results.length + " of " + notes, t);
        }
        return new Verdict(true, null, t);
    }

    /** How many results are hits (not misses). */
    public static int hits(int[] results) {
        int n = 0;
        for (int r : results) {
            if (judge(r) != MISSED) n++;
        }
        return n;
    }

    /**
     * The least time a run judging {@code n} notes can take from its start: the lead-in and the
     * time of its last judged note, less the network slack.
     */
    public static long minElapsedMs(DanceChart.@Nullable Chart chart, int n) {
        if (chart == null || n <= 0) return 0;
        int last = chart.notes().get(Math.min(n, chart.size()) - 1).timeMs();
        return Math.max(0, ArcadeEconomy.DDR_LEAD_IN_MS + last - ArcadeEconomy.DDR_TIMING_SLACK_MS);
    }

    /** The most time a run of this song may take: the lead-in, the song and the late allowance. */
    public static long maxElapsedMs(DanceChart.Song song) {
        return ArcadeEconomy.DDR_LEAD_IN_MS + song.lengthMs() + ArcadeEconomy.DDR_MAX_LATE_MS;
    }

    /**
     * True when a run with at least DDR_UNIFORM_CHECK_HITS hits put every hit at the very same
     * timing error — a script, not feet.
     */
    public static boolean uniformTiming(int[] results) {
        int hits = 0;
        Integer first = null;
        for (int r : results) {
            if (judge(r) == MISSED) continue;
            hits++;
            if (first == null) {
                first = r;
            } else if (r != first) {
                return false;
            }
        }
        return hits >= ArcadeEconomy.DDR_UNIFORM_CHECK_HITS;
    }
}
