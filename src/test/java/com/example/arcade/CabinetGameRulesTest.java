/*
 * Pins the scoring curves and score plausibility bounds of eight cabinet games, each with its own
 * rules class. A test first checks the level, timing or points curve at its ends and clamps. It
 * then probes plausible(score, elapsed ms) on both sides of its limit, with a negative score, with
 * a score over MAX_SCORE however long the run, and with the game's top-tier minimum score at the
 * shortest time a real run could take. Most of the bounds are a flat allowance at zero time plus a
 * rate cap, so each is tested at 0 ms and at one later time.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The scoring helpers and plausibility bounds of the eight cabinet games of issues 5 and 6. */
class CabinetGameRulesTest {
    @Test
    void blockDropLevelsLinesGravityAndAFlatAllowancePlusARateCap() {
        // A level is gained every ten lines starting from 1, capped at MAX_LEVEL.
        assertEquals(1, BlockDropRules.level(9));
        assertEquals(2, BlockDropRules.level(10));
        assertEquals(BlockDropRules.MAX_LEVEL, BlockDropRules.level(1000));
        // Four lines at level 2 pay 1600, twice the 800 they pay at level 1, and seven lines at
        // level 1 pay the same 800, so the line count is capped.
        assertEquals(1600, BlockDropRules.lineScore(4, 2));
        assertEquals(800, BlockDropRules.lineScore(7, 1));
        // Gravity falls from 800 ms a row at level 1 to a 100 ms floor by level 20.
        assertEquals(800, BlockDropRules.gravityMs(1));
        assertEquals(100, BlockDropRules.gravityMs(20));
        // 5000 points are allowed at no time at all; at 10 s the limit is 23 000, so on top of the
        // flat 5000 the cap is 18 000 over 10 000 ms, 1.8 points a millisecond.
        assertTrue(BlockDropRules.plausible(5000, 0));
        assertFalse(BlockDropRules.plausible(5001, 0));
        assertTrue(BlockDropRules.plausible(23_000, 10_000));
        assertFalse(BlockDropRules.plausible(23_001, 10_000));
        assertFalse(BlockDropRules.plausible(-1, 10_000));
        assertFalse(BlockDropRules.plausible(BlockDropRules.MAX_SCORE + 1, Long.MAX_VALUE / 2));
        // A top-tier block-drop score has to be reachable within 9 s of play.
        assertTrue(BlockDropRules.plausible(ArcadeGame.BLOCK_DROP.topTier().minScore(), 9_000));
    }

    @Test
    void reactionRushPointsWaitsAndAMinimumRunTime() {
        // Points fall from 200 by one for every 5 ms of reaction and floor at zero, so 100 ms
        // gives 180 and 2000 ms gives 0.
        assertEquals(200, ReactionRules.points(0));
        assertEquals(180, ReactionRules.points(100));
        assertEquals(0, ReactionRules.points(2000));
        // The wait is 800 ms plus 1400 ms times the argument, capped at 2200: 0.5 gives 1500 and 3
        // is clamped.
        assertEquals(800, ReactionRules.waitMs(0));
        assertEquals(1500, ReactionRules.waitMs(0.5));
        assertEquals(2200, ReactionRules.waitMs(3));
        // 720 points need at least 4000 ms, and 1001 is over the five-round maximum of 5 × 200
        // however long the run.
        assertTrue(ReactionRules.plausible(720, 4000));
        assertFalse(ReactionRules.plausible(720, 3999));
        assertFalse(ReactionRules.plausible(1001, 60_000));
        assertFalse(ReactionRules.plausible(-1, 60_000));
        // The top tier needs an average reaction of 280 ms over five rounds.
        assertTrue(ReactionRules.plausible(5 * ReactionRules.points(280), 5 * (ReactionRules.MAX_WAIT_MS + 280)));
        // points(280) is 200 - 56 = 144, and five of them are exactly the top tier's 720.
        assertEquals(ArcadeGame.REACTION_RUSH.topTier().minScore(), 5 * ReactionRules.points(280));
    }

    @Test
    void mobWhackKindsTimingAndTheFullRunLength() {
        // Going by these boundaries, a roll under 50 is a zombie, 50 starts skeletons, 80 creepers
        // and 95 piglins.
        assertEquals(WhackRules.ZOMBIE, WhackRules.kindFor(49));
        assertEquals(WhackRules.SKELETON, WhackRules.kindFor(50));
        assertEquals(WhackRules.CREEPER, WhackRules.kindFor(80));
        assertEquals(WhackRules.PIGLIN, WhackRules.kindFor(95));
        assertEquals(50, WhackRules.points(WhackRules.PIGLIN));
        // Spawns come every 550 ms at the start and reach a 300 ms floor, checked at twice the
        // game length.
        assertEquals(550, WhackRules.spawnMs(0));
        assertEquals(300, WhackRules.spawnMs(2 * WhackRules.GAME_MS));
        // A zombie stays up 1100 ms at the start and 650 ms at the end of the game; a piglin at
        // the start gets 770 ms, 70 % of the zombie's time.
        assertEquals(1100, WhackRules.upMs(0, WhackRules.ZOMBIE));
        assertEquals(770, WhackRules.upMs(0, WhackRules.PIGLIN));
        assertEquals(650, WhackRules.upMs(WhackRules.GAME_MS, WhackRules.ZOMBIE));
        // The top tier is allowed at 29.5 s, but 1000 points at 29 499 ms are refused, so a run
        // must last nearly the full game length.
        assertTrue(WhackRules.plausible(ArcadeGame.MOB_WHACK.topTier().minScore(), 29_500));
        assertFalse(WhackRules.plausible(1000, 29_499));
        assertFalse(WhackRules.plausible(2001, 30_000));
        assertFalse(WhackRules.plausible(-1, 30_000));
    }

    @Test
    void duckHuntWavePointsFlightAndAMinimumRunTime() {
        assertEquals(2900, DuckHuntRules.MAX_SCORE);
        // Each wave adds 10 points per duck to a base of 100, so wave 9 pays 190.
        assertEquals(100, DuckHuntRules.points(0));
        assertEquals(190, DuckHuntRules.points(9));
        // Flight time halves from 6000 ms at wave 0 to 3000 ms at wave 20.
        assertEquals(6000, DuckHuntRules.flyMs(0));
        assertEquals(3000, DuckHuntRules.flyMs(20));
        assertTrue(DuckHuntRules.plausible(ArcadeGame.DUCK_HUNT.topTier().minScore(), 7000));
        // Even the maximum 2900 needs only 7000 ms, and one millisecond less is refused.
        assertTrue(DuckHuntRules.plausible(2900, 7000));
        assertFalse(DuckHuntRules.plausible(2900, 6999));
        assertFalse(DuckHuntRules.plausible(2901, 60_000));
        assertFalse(DuckHuntRules.plausible(-1, 60_000));
    }

    @Test
    void creeperDefuseFusesPointsAndAFlatAllowancePlusARateCap() {
        // Over ten minutes of play the fuse shrinks from 3200 to 1200 ms and the spawn interval
        // from 1400 to 500 ms.
        assertEquals(3200, DefuseRules.fuseMs(0));
        assertEquals(1200, DefuseRules.fuseMs(600_000));
        assertEquals(1400, DefuseRules.spawnMs(0));
        assertEquals(500, DefuseRules.spawnMs(600_000));
        // Points are 50 plus 50 times the argument, and a negative argument is clamped to the 50
        // floor.
        assertEquals(100, DefuseRules.points(1f));
        assertEquals(75, DefuseRules.points(0.5f));
        assertEquals(50, DefuseRules.points(-1f));
        // The flat allowance is 500; at 4000 ms the limit is 1500, a rate cap of 1000 points over
        // 4 s.
        assertTrue(DefuseRules.plausible(500, 0));
        assertFalse(DefuseRules.plausible(501, 0));
        assertTrue(DefuseRules.plausible(1500, 4000));
        assertFalse(DefuseRules.plausible(1501, 4000));
        assertFalse(DefuseRules.plausible(DefuseRules.MAX_SCORE + 1, Long.MAX_VALUE / 2));
        assertTrue(DefuseRules.plausible(ArcadeGame.CREEPER_DEFUSE.topTier().minScore(), 60_000));
    }

    @Test
    void minecartRushSpeedRowGapsAndAFlatAllowancePlusTopSpeed() {
        // Speed starts at 10 and adds 0.3 per step of its argument (13 at 10), capped at
        // MAX_SPEED.
        assertEquals(10f, RushRules.speed(0));
        assertEquals(13f, RushRules.speed(10), 1e-4);
        assertEquals(RushRules.MAX_SPEED, RushRules.speed(100));
        // The row gap is 7 at an argument of 10 and already at its MIN_ROW_GAP floor at 5.
        assertEquals(7f, RushRules.rowGap(10), 1e-4);
        assertEquals(RushRules.MIN_ROW_GAP, RushRules.rowGap(5));
        // 50 is the flat allowance; 300 at 10 s adds 250 over 10 s, the 25 a second at top speed.
        assertTrue(RushRules.plausible(50, 0));
        assertFalse(RushRules.plausible(51, 0));
        assertTrue(RushRules.plausible(300, 10_000));
        assertFalse(RushRules.plausible(301, 10_000));
        assertFalse(RushRules.plausible(RushRules.MAX_SCORE + 1, Long.MAX_VALUE / 2));
        // 875 blocks in the 50 s to top speed, then 25 a second: the top tier after 115 s.
        assertTrue(RushRules.plausible(ArcadeGame.MINECART_RUSH.topTier().minScore(), 115_000));
    }

    @Test
    void pearlPongPaddlesReboundsAndAFlatAllowancePlusARateCap() {
        // The two paddles sit at x 8 and x 188, and clampPaddle keeps a paddle's top between 0 and
        // FIELD_H - PADDLE_H.
        assertEquals(8f, PongRules.paddleX(0));
        assertEquals(188f, PongRules.paddleX(1));
        assertEquals(0f, PongRules.clampPaddle(-5));
        assertEquals(PongRules.FIELD_H - PongRules.PADDLE_H, PongRules.clampPaddle(PongRules.FIELD_H));
        // A hit at the paddle's centre rebounds straight; hits past either end clamp to plus or
        // minus MAX_ANGLE.
        assertEquals(0f, PongRules.reboundAngle(50 + PongRules.PADDLE_H / 2, 50));
        assertEquals(PongRules.MAX_ANGLE, PongRules.reboundAngle(200, 50));
        assertEquals(-PongRules.MAX_ANGLE, PongRules.reboundAngle(0, 50));
        // Each rebound multiplies the speed by 1.06, and 239 already reaches the BALL_MAX_SPEED
        // cap.
        assertEquals(106f, PongRules.nextSpeed(100), 1e-4);
        assertEquals(PongRules.BALL_MAX_SPEED, PongRules.nextSpeed(239));
        // The flat allowance is 150 points at no time at all.
        assertTrue(PongRules.plausible(150, 0));
        assertFalse(PongRules.plausible(151, 0));
        // A flawless win takes five serves of 1.8 s at least.
        assertTrue(PongRules.plausible(ArcadeGame.PEARL_PONG.topTier().minScore(), 9000));
        // 1350 is refused just short of 8 s.
        assertFalse(PongRules.plausible(1350, 7999));
        assertFalse(PongRules.plausible(PongRules.MAX_SCORE + 1, Long.MAX_VALUE / 2));
    }

    @Test
    void flappyPhantomGapsHitsAndAFlatAllowancePlusARateCap() {
        // gapTop maps 0 to 16 and 1 to 84, the two ends of the range where a gap's top can sit.
        assertEquals(16f, FlappyRules.gapTop(0));
        assertEquals(84f, FlappyRules.gapTop(1));
        assertFalse(FlappyRules.hits(50, FlappyRules.PHANTOM_X, 40)); // inside the gap
        assertTrue(FlappyRules.hits(39, FlappyRules.PHANTOM_X, 40)); // its top above the gap
        assertTrue(FlappyRules.hits(83, FlappyRules.PHANTOM_X, 40)); // its bottom below the gap
        assertFalse(FlappyRules.hits(0, FlappyRules.PHANTOM_X + FlappyRules.PHANTOM_W, 40)); // pillar not yet there
        // Two gaps are allowed at no time, and ten need a full 10 s.
        assertTrue(FlappyRules.plausible(2, 0));
        assertFalse(FlappyRules.plausible(3, 0));
        assertTrue(FlappyRules.plausible(10, 10_000));
        assertFalse(FlappyRules.plausible(10, 9999));
        assertFalse(FlappyRules.plausible(FlappyRules.MAX_SCORE + 1, Long.MAX_VALUE / 2));
        // The 100th gap comes 3.5 s + 99 spacings at scroll speed into a run.
        long at = (long) (1000 * ((FlappyRules.FIRST_PILLAR_X + FlappyRules.PILLAR_W - FlappyRules.PHANTOM_X
                + 99 * FlappyRules.PILLAR_SPACING) / FlappyRules.SCROLL_SPEED));
        assertTrue(FlappyRules.plausible(ArcadeGame.FLAPPY_PHANTOM.topTier().minScore(), at));
    }
}
