/*
 * Plays eight arcade cabinet games end to end on a host started per test: open places a cabinet
 * and picks the game from its menu, start spends a token, and each test then steers the game by
 * keys or clicks while real-clock frames run. assertPaid waits for the round to end and checks the
 * server's ScoresPayload and the prize tickets against the game's payout for the score. Game state
 * is read through peek, which walks up the class chain so fields declared on ArcadeGameScreen are
 * found too. open must run first because it creates h and c, and start must run before assertPaid
 * because it sets mark.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeGame;
import com.example.arcade.DuckHuntRules;
import com.example.arcade.FlappyRules;
import com.example.arcade.PongRules;
import com.example.network.ArcadeNetworking.ScoresPayload;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The eight cabinet games of issues 5 and 6, each bought from the cabinet menu, played by keys, clicks and frames on
 * the real clock to a scored end, paid by its tier.
 * The test reads the play field as the player sees it (the screen's own state).
 */
class CabinetGamesJobsTest {
    private static final BlockPos CABINET = new BlockPos(0, 64, 0);
    private static final int SPACE = GLFW.GLFW_KEY_SPACE;

    private Host h;
    private Connection c;
    /**
     * Size of c.received() just before the token is spent, so scoresAfter only looks at payloads
     * that came after it.
     */
    private int mark;

    @AfterEach
    void stop() {
        // h stays null if a test fails before open has run.
        if (h != null) h.stop();
    }

    @Test
    void blockDropClearsLinesToTheFirstTierThenTopsOut() {
        BlockDropScreen s = open(ArcadeGame.BLOCK_DROP, BlockDropScreen.class);
        start(s);
        // Read before the presses and asserted above zero, so the check that px is 0 afterwards
        // shows the piece really slid to the wall.
        int px = (int) peek(s, "px");
        for (int i = 0; i < 12; i++) c.pressKey(GLFW.GLFW_KEY_LEFT); // into the wall: refused, no harm
        assertTrue(px > 0);
        assertEquals(0, (int) peek(s, "px"));
        // Stops at whichever comes first: 2000 points, the round ending, or 400 pieces.
        for (int i = 0; i < 400 && s.score < 2000 && s.state == ArcadeGameScreen.State.PLAYING; i++) dropBest(s);
        assertTrue((int) peek(s, "lines") > 0, "no line cleared");
        // Unsteered hard drops pile pieces up until the well tops out and the round ends.
        for (int i = 0; i < 200 && s.state == ArcadeGameScreen.State.PLAYING; i++) c.pressKey(SPACE);
        // The short 20 ms budget is enough only because the hard drops above are expected to have
        // ended the round already.
        ScoresPayload p = assertPaid(s, 20);
        assertTrue(p.payout() > 0, "first tier reached: " + s.score);
    }

    @Test
    void reactionRushScoresFourFastReactionsAfterAFalseStart() {
        ReactionRushScreen s = open(ArcadeGame.REACTION_RUSH, ReactionRushScreen.class);
        start(s);
        c.pressKey(SPACE); // before green: a false start, the round scores nothing
        // Rounds 1 to 4 are the four scored rounds after the false start; each waits up to 5 s for
        // the phase to read GO before pressing.
        for (int round = 1; round < 5; round++) {
            assertTrue(frames(5000, () -> peek(s, "phase").toString().equals("GO")));
            c.pressKey(SPACE);
        }
        ScoresPayload p = assertPaid(s, 5000);
        assertTrue(s.score >= 720, "four quick reactions reach the top tier: " + s.score);
        // Four quick reactions are expected to reach the top tier, which pays 80.
        assertEquals(80, p.payout());
    }

    @Test
    void mobWhackWhacksEveryMobForThirtySeconds() {
        MobWhackScreen s = open(ArcadeGame.MOB_WHACK, MobWhackScreen.class);
        start(s);
        // Digit keys map to slots as GLFW_KEY_1 + i, so key 5 aims at slot 4.
        c.pressKey(GLFW.GLFW_KEY_5); // nothing up yet: a miss
        assertEquals(1, (int) peek(s, "misses"));
        // The arrays are fetched once and read on every frame, so the test sees updates only while
        // the screen keeps changing these same arrays in place.
        int[] mob = (int[]) peek(s, "mob");
        boolean[] whacked = (boolean[]) peek(s, "whacked");
        // Each frame presses the key of every slot with a mob up (mob[i] >= 0) that is not yet
        // whacked; the 32 s budget covers the thirty-second round.
        frames(32_000, () -> {
            for (int i = 0; i < mob.length; i++) if (mob[i] >= 0 && !whacked[i]) c.pressKey(GLFW.GLFW_KEY_1 + i);
            return s.state == ArcadeGameScreen.State.OVER;
        });
        ScoresPayload p = assertPaid(s, 5000);
        assertTrue(p.payout() > 0, "every mob whacked reaches a tier: " + s.score);
    }

    @Test
    void duckHuntShootsEveryDuckAfterOneMiss() {
        DuckHuntScreen s = open(ArcadeGame.DUCK_HUNT, DuckHuntScreen.class);
        start(s);
        List<?> ducks = (List<?>) peek(s, "ducks");
        // Shooting before a duck is out and the intro countdown has run down would not test a real
        // miss.
        assertTrue(frames(2000, () -> !ducks.isEmpty() && (double) peek(s, "introLeftMs") <= 0));
        // A point 2 pixels in from the field's top-right corner, given in screen coordinates
        // through the gx0/gy0 offset.
        c.click(s.gx0 + s.fw - 2, s.gy0 + 2); // empty sky: a shell spent
        assertEquals(2, (int) peek(s, "shells"));
        frames(25_000, () -> {
            // toArray takes a snapshot, so clicks that change the list do not disturb the loop.
            for (Object d : ducks.toArray()) {
                if (peek(d, "stage").toString().equals("FLYING")) {
                    // Duck x and y are field coordinates; adding gx0 and gy0 turns them into the
                    // screen point that is clicked.
                    c.click(s.gx0 + (double) peek(d, "x"), s.gy0 + (double) peek(d, "y"));
                }
            }
            return s.state == ArcadeGameScreen.State.OVER;
        });
        ScoresPayload p = assertPaid(s, 5000);
        // Full marks despite the spent shell.
        assertEquals(DuckHuntRules.MAX_SCORE, s.score);
        assertEquals(80, p.payout());
    }

    @Test
    void creeperDefuseSnipsTwoCreepersThenLetsThreeBlow() {
        CreeperDefuseScreen s = open(ArcadeGame.CREEPER_DEFUSE, CreeperDefuseScreen.class);
        start(s);
        c.pressKey(GLFW.GLFW_KEY_5); // an empty pad: costs a little (never below zero)
        Object[] pads = (Object[]) peek(s, "pads");
        for (int n = 0; n < 2; n++) {
            // A one-element array lets the lambda hand back the pad index it found.
            int[] live = {-1};
            assertTrue(frames(3000, () -> (live[0] = livePad(pads)) >= 0));
            c.pressKey(GLFW.GLFW_KEY_1 + live[0]);
        }
        assertEquals(2, (int) peek(s, "defused"));
        // After two snips nothing more is pressed, so the remaining creepers go off and end the
        // round.
        assertPaid(s, 15_000);
        assertTrue(s.score >= 150, "two early snips: " + s.score);
    }

    @Test
    void minecartRushDodgesTwoRowsThenCrashes() {
        MinecartRushScreen s = open(ArcadeGame.MINECART_RUSH, MinecartRushScreen.class);
        start(s);
        c.pressKey(GLFW.GLFW_KEY_A);
        c.pressKey(GLFW.GLFW_KEY_A); // no rail further left: the cart only rocks
        // Two presses to the left from the start lane are expected to leave the cart in lane 0.
        assertEquals(0, (int) peek(s, "lane"));
        List<?> rows = (List<?>) peek(s, "rows");
        for (int n = 0; n < 3; n++) {
            assertTrue(frames(4000, () -> !rows.isEmpty()));
            Object row = rows.get(0);
            boolean[] blocked = (boolean[]) peek(row, "blocked");
            int open = 0;
            while (blocked[open] == (n < 2)) open++; // two rows dodged, then straight into the third
            int lane = (int) peek(s, "lane");
            // One D or A press per lane of distance moves the cart into the chosen lane.
            for (int k = lane; k < open; k++) c.pressKey(GLFW.GLFW_KEY_D);
            for (int k = lane; k > open; k--) c.pressKey(GLFW.GLFW_KEY_A);
            // Waits until the row has left the list so the next pass reads a new front row; the
            // third row gets no wait because the crash ends the round.
            if (n < 2) assertTrue(frames(4000, () -> !rows.contains(row)));
        }
        assertPaid(s, 10_000);
        assertTrue(s.score >= 20, "two rows passed: " + s.score);
    }

    @Test
    void pearlPongReturnsTheFirstServeThenLosesTheMatch() {
        PearlPongScreen s = open(ArcadeGame.PEARL_PONG, PearlPongScreen.class);
        start(s);
        c.pressKey(GLFW.GLFW_KEY_W); // held against the top wall: the paddle stops there
        assertTrue(frames(2000, () -> (float) peek(s, "playerY") == 0f));
        // Another 100 frames with W still held prove the paddle stays pinned at 0.
        Play.frames(h, c, 100);
        assertEquals(0f, (float) peek(s, "playerY"));
        c.releaseKey(GLFW.GLFW_KEY_W);
        // Key currently held (0 for none), shared with steer so that only changes are sent.
        int[] held = {0};
        assertTrue(frames(5000, () -> { // follow the pearl until it is returned once
            // Aims the paddle's top half a paddle above the pearl, which centres the paddle on it.
            steer(s, held, (float) peek(s, "ballY") - PongRules.PADDLE_H / 2f);
            return (int) peek(s, "returns") > 0;
        }));
        float[] want = {0};
        assertPaid(s, 25_000, () -> { // then stand clear of where each pearl will cross the goal line
            float vx = (float) peek(s, "vx"), y = (float) peek(s, "ballY");
            // The target is only recomputed while the pearl moves toward the player's side;
            // otherwise the last target is kept.
            if (vx < 0) {
                // Vertical travel until the pearl reaches the player's paddle: vy times the time
                // to cover the remaining x distance at speed -vx.
                float dy = (float) peek(s, "vy") * ((float) peek(s, "ballX") - PongRules.paddleX(0)) / -vx;
                // Folds the straight-line result back into the field as if bounced off the top and
                // bottom walls. Example with field height H: y + dy = 1.5H gives at = 1.5H, which
                // is above H and so becomes 0.5H.
                float at = Math.abs((y + dy) % (2 * PongRules.FIELD_H));
                if (at > PongRules.FIELD_H) at = 2 * PongRules.FIELD_H - at;
                // Crossing in the upper half sends the paddle's top to FIELD_H, as low as it goes;
                // otherwise to 0.
                want[0] = at < PongRules.FIELD_H / 2 ? PongRules.FIELD_H : 0;
            }
            steer(s, held, want[0]);
        });
        assertTrue(s.score >= PongRules.RETURN, "one return at least: " + s.score);
    }

    @Test
    void flappyPhantomBumpsTheSkyThenFliesOneGap() {
        FlappyPhantomScreen s = open(ArcadeGame.FLAPPY_PHANTOM, FlappyPhantomScreen.class);
        start(s);
        assertTrue(frames(3000, () -> {
            // Flapping whenever vy is above -60 keeps it climbing until y is under 0.5.
            if ((float) peek(s, "vy") > -60) c.pressKey(SPACE); // flapping too hard: it bumps its head
            return (float) peek(s, "y") < 0.5f;
        }));
        List<?> pillars = (List<?>) peek(s, "pillars");
        assertTrue(frames(6000, () -> {
            Object p = pillars.get(0);
            float top = (float) peek(p, "gapTop");
            // Flaps once y passes gapTop + GAP - PHANTOM_H - 12, that is once it comes within 12
            // of the lowest y at which it still fits through the gap.
            if ((float) peek(s, "y") > top + FlappyRules.GAP - FlappyRules.PHANTOM_H - 12) c.pressKey(SPACE);
            return s.score >= 1;
        }));
        assertPaid(s, 5000); // then it falls to the ground
        // After one gap it stops flapping, so it falls and ends the round with exactly one point.
        assertEquals(1, s.score);
    }

    // ---------- the player's steps ----------

    /** Places a cabinet, takes two tokens, right-clicks its lower half and picks the game in the menu. */
    private <S extends ArcadeGameScreen> S open(ArcadeGame game, Class<S> type) {
        h = ExampleHost.start();
        c = h.steve();
        Play.place(c, CABINET, ModBlocks.ARCADE_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 2);
        c.useOn(CABINET, Direction.SOUTH);
        assertInstanceOf(ArcadeMenuScreen.class, c.screen());
        // The button is found by the text of the game's short-title translation.
        Play.clickButton(c, Component.translatable(game.titleKey() + ".short").getString());
        // The cast fails the test if the menu opened a different screen.
        return type.cast(c.screen());
    }

    /** Space inserts a token; the server's reply starts the round. */
    private void start(ArcadeGameScreen s) {
        mark = c.received().size();
        c.pressKey(SPACE);
        // Checked straight after the press: the round must be running and one of the two tokens
        // spent.
        assertEquals(ArcadeGameScreen.State.PLAYING, s.state);
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN));
    }

    /** Frames until the round is over; its score is accepted and paid by the game's tier. */
    private ScoresPayload assertPaid(ArcadeGameScreen s, long ms) {
        return assertPaid(s, ms, () -> { });
    }

    private ScoresPayload assertPaid(ArcadeGameScreen s, long ms, Runnable eachFrame) {
        // eachFrame runs before the end check on every frame, so a game strategy such as Pong's
        // keeps steering until the round is over.
        assertTrue(frames(ms, () -> {
            eachFrame.run();
            return s.state == ArcadeGameScreen.State.OVER;
        }), "round not over");
        ScoresPayload p = scoresAfter(mark);
        assertTrue(p.accepted(), "score " + s.score + " refused");
        // The payout must match what the game's own tier table gives for the final score.
        assertEquals(s.game.payoutFor(s.score), p.payout());
        // The player starts with no prize tickets, so the count must equal the payout plus any
        // jackpot.
        assertEquals(p.payout() + p.jackpotWon(), Play.count(c, ModItems.PRIZE_TICKET));
        return p;
    }

    private ScoresPayload scoresAfter(int mark) {
        List<CustomPacketPayload> got = c.received();
        // The first ScoresPayload after mark wins; later ones are ignored.
        for (int i = mark; i < got.size(); i++) if (got.get(i) instanceof ScoresPayload p) return p;
        throw new AssertionError("no ScoresPayload came back");
    }

    private boolean frames(long ms, BooleanSupplier done) {
        return Play.framesUntil(h, c, ms, done);
    }

    /** Holds W or S (or neither) to bring the paddle's top to {@code top}. */
    private void steer(PearlPongScreen s, int[] held, float top) {
        float at = (float) peek(s, "playerY");
        // A dead band of 2 either way stops the paddle from twitching. Example: at 50, a target of
        // 47 gives W, 49 gives neither.
        int dir = top < at - 2 ? GLFW.GLFW_KEY_W : top > at + 2 ? GLFW.GLFW_KEY_S : 0;
        if (dir == held[0]) return;
        // The old key is released before the new one is pressed, so W and S are never held
        // together.
        if (held[0] != 0) c.releaseKey(held[0]);
        if (dir != 0) c.pressKey(dir);
        held[0] = dir;
    }

    private static int livePad(Object[] pads) {
        // Index of the first live pad, or -1 if there is none.
        for (int i = 0; i < pads.length; i++) if ((boolean) peek(pads[i], "live")) return i;
        return -1;
    }

    /** Turns, slides and hard-drops the piece to where it leaves the lowest, flattest well with fewest holes. */
    private void dropBest(BlockDropScreen s) {
        int[][] well = (int[][]) peek(s, "well");
        int kind = (int) peek(s, "kind");
        double best = Double.NEGATIVE_INFINITY;
        int bestRot = 0, bestX = 0;
        // Tries all four rotations and every column from -3 to 9, since a piece's cells can lie to
        // the right of its origin; the four cells come from the screen's static cell(kind, r, i).
        for (int r = 0; r < 4; r++) {
            int[][] cells = new int[4][];
            for (int i = 0; i < 4; i++) cells[i] = (int[]) call(BlockDropScreen.class, "cell", kind, r, i);
            for (int x = -3; x < 10; x++) {
                // Columns where the piece does not fit at row 0 are skipped.
                if (!fits(well, cells, x, 0)) continue;
                int y = 0;
                while (fits(well, cells, x, y + 1)) y++;
                double v = value(well, cells, x, y);
                // Strictly greater, so ties keep the first rotation and column found.
                if (v > best) { best = v; bestRot = r; bestX = x; }
            }
        }
        // One UP press per rotation step from rotation 0.
        for (int r = 0; r < bestRot; r++) c.pressKey(GLFW.GLFW_KEY_UP);
        // px is read again after every press, and at most 10 presses are made, so a refused move
        // cannot loop forever.
        for (int i = 0; i < 10 && (int) peek(s, "px") != bestX; i++) {
            c.pressKey((int) peek(s, "px") < bestX ? GLFW.GLFW_KEY_RIGHT : GLFW.GLFW_KEY_LEFT);
        }
        c.pressKey(SPACE);
    }

    private static boolean fits(int[][] well, int[][] cells, int x, int y) {
        for (int[] cell : cells) {
            int cx = x + cell[0], cy = y + cell[1];
            // Cells above the top (cy < 0) are allowed; only cells inside the well are checked
            // against occupied squares.
            if (cx < 0 || cx >= well[0].length || cy >= well.length || cy >= 0 && well[cy][cx] != 0) return false;
        }
        return true;
    }

    /** The usual weights: lines cleared, minus total height, holes and bumpiness after the drop. */
    private static double value(int[][] well, int[][] cells, int x, int y) {
        int rows = well.length, cols = well[0].length;
        boolean[][] f = new boolean[rows][cols];
        for (int r = 0; r < rows; r++) for (int k = 0; k < cols; k++) f[r][k] = well[r][k] != 0;
        // Cells still above the top are left out of the copy.
        for (int[] cell : cells) if (y + cell[1] >= 0) f[y + cell[1]][x + cell[0]] = true;
        int lines = 0, height = 0, holes = 0, bump = 0, prev = -1;
        for (boolean[] row : f) {
            boolean full = true;
            for (boolean b : row) full &= b;
            if (full) lines++;
        }
        for (int k = 0; k < cols; k++) {
            int h = 0;
            boolean roof = false;
            for (int r = 0; r < rows; r++) {
                // A column's height is counted from its highest filled cell, and each empty cell
                // under it is a hole. Example with 20 rows: top at row 17 gives height 3; an empty
                // row 18 over a filled row 19 adds one hole.
                if (f[r][k]) { if (!roof) h = rows - r; roof = true; } else if (roof) holes++;
            }
            height += h;
            // Bumpiness adds the height difference of each pair of neighbouring columns.
            if (prev >= 0) bump += Math.abs(h - prev);
            prev = h;
        }
        // Full rows are counted but stay in place, so they still add to height and bumpiness.
        return 0.76 * lines - 0.51 * height - 0.36 * holes - 0.18 * bump;
    }

    private static Object call(Class<?> type, String name, int... args) {
        // Picks the first declared method with that name, whatever its parameters, and calls it as
        // a static method (null receiver).
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            try {
                m.setAccessible(true);
                Object[] boxed = new Object[args.length];
                // Boxes each int to Integer, which invoke unboxes again for int parameters.
                for (int i = 0; i < args.length; i++) boxed[i] = args[i];
                return m.invoke(null, boxed);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Reads a field of the play field's state, as the player reads the screen. */
    static Object peek(Object o, String name) {
        // Walks up through superclasses so fields declared on ArcadeGameScreen or another base
        // class are found.
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " on " + o.getClass());
    }
}
