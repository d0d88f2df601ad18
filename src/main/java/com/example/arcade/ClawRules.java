package com.example.arcade;

/**
 * Rules for the claw crane: pit geometry, drop plausibility and grab odds.
 */
public final class ClawRules {

    // Pit travel coordinates (0..100 wide, 0..60 deep).
    public static final float PIT_W = 100f;
    public static final float PIT_D = 60f;
    public static final float START_X = 50f;
    public static final float START_Z = 30f;
    /** Carriage speed in travel units per second. */
    public static final float SPEED = 32f;

    /** How long the player may steer before dropping. */
    public static final long STEER_MS = 15_000L;
    /** A drop earlier than this is not plausible. */
    public static final long MIN_DROP_MS = 250L;
    /** Extra slack on top of STEER_MS when checking a drop. */
    public static final long GRACE_MS = 2_000L;

    public static final int PRIZES = 7;
    public static final float CHUTE = 16f;

    /** Claw half-spread in travel units: prizes within this radius of the
     *  stopping point go up (times grip and roll). */
    public static final float GRAB_RADIUS = 9f;

    // Grab animation phase lengths and start times, in ms.
    public static final long DESCEND_MS = 750L;
    public static final long CLOSE_MS = 300L;
    public static final long RISE_MS = 750L;
    public static final long MOVE_MS = 900L;
    public static final long RELEASE_MS = 350L;
    public static final long BOTTOM_AT = 750L;
    public static final long GRAB_AT = 1_050L;
    public static final long SLIP_AT = 1_500L;
    public static final long RELEASE_AT = 2_700L;
    /** Total animation length: RELEASE_AT + RELEASE_MS. */
    public static final long ANIM_MS = 3_050L;
    public static final long PAYOUT_AT = 3_300L;
    /** Travel point where the claw carries the prize before release. */
    public static final float CHUTE_X = 7f, CHUTE_Z = 7f;

    private ClawRules() {
    }

    /** Claw half-spread for a machine's grip scale (grip 1.0 = base). */
    public static float grabRadius(float gripScale) {
        // Grip is floored at 0.3, so the radius is never below 2.7 units.
        return GRAB_RADIUS * Math.max(0.3f, gripScale);
    }

    /** Physical plausibility of a drop: inside the pit, after a real
     *  aiming window (with travel slack), inside the steer clock. */
    public static boolean plausible(float x, float z, long msSinceArm) {
        if (x < 0 || z < 0 || x > PIT_W || z > PIT_D) return false;
        if (msSinceArm < MIN_DROP_MS || msSinceArm > STEER_MS + GRACE_MS) return false;
        // Distance is taken as the larger axis offset, as if the carriage moves on both axes at
        // once and the longer axis sets the time.
        float traveled = Math.max(Math.abs(x - START_X), Math.abs(z - START_Z));
        // Adds 4 units of slack. For example, a drop at 1000 ms may be up to 36 units from the
        // start.
        return traveled <= SPEED * (msSinceArm / 1000f) + 4f;
    }

    /** Grab chance for a prize at {@code dist} from the stopping point:
     *  grip widens the claw, luck is the machine's odds. */
    public static float grabChance(float dist, float gripScale, float luck) {
        float radius = grabRadius(gripScale);
        // A prize at or beyond the radius is never grabbed.
        if (dist >= radius) return 0f;
        // Centering runs from 1 at the stopping point down to 0 at the radius.
        float centering = 1f - dist / radius;
        // Luck is scaled from 35% at the edge to 100% at the centre, then by a grip factor that
        // reaches 1 at grip 0.75. The result is clamped to 0..0.97, so a grab is never certain.
        return Math.max(0f, Math.min(0.97f,
                luck * (0.35f + 0.65f * centering) * Math.min(1f, gripScale + 0.25f)));
    }
}
