package com.example.duel;

import com.example.arcade.PongRules;
import com.example.arcade.SnakeRules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * One running duel, simulated on the server from its seed and both sides' inputs, one step per
 * server tick after the countdown. {@link DuelManager} fills in the players and settles the result.
 *
 * <p>Inputs: {@link #ACTION_MOVE} with a value that depends on the game — Pearl Pong: the held
 * paddle direction (-1 up, 0 still, 1 down); Snake: the new heading (0 up, 1 right, 2 down, 3 left).
 */
public abstract class DuelMatch {
    /** The one input action: move (see the class comment for the value). */
    public static final int ACTION_MOVE = 0;
    /** {@link #result()} while the match runs, and on a draw. */
    public static final int RUNNING = -2, DRAW = -1;

    public final int id;
    public final String game;
    public final UUID[] players = new UUID[2];
    public final String[] names = new String[2];
    public final boolean[] free = new boolean[2];
    public final ResourceKey<Level> dimension;
    public final BlockPos cabinet;
    /** Ticks left before play starts. */
    public int countdown = DuelRules.COUNTDOWN_TICKS;
    /** Ticks played. */
    public int ticks;
    protected final Random random;

    protected DuelMatch(int id, String game, ResourceKey<Level> dimension, BlockPos cabinet, long seed) {
        this.id = id;
        this.game = game;
        this.dimension = dimension;
        this.cabinet = cabinet;
        this.random = new Random(seed);
    }

    /** A new match of {@code game}, or null if it is not a duel game. */
    public static @Nullable DuelMatch create(int id, String game, ResourceKey<Level> dimension, BlockPos cabinet, long seed) {
        if (game.equals(PongRules.GAME_ID)) return new Pong(id, dimension, cabinet, seed);
        if (game.equals(SnakeRules.GAME_ID)) return new Snake(id, dimension, cabinet, seed);
        return null;
    }

    /** The side (0 or 1) of a player, or -1 if they are not in this match. */
    public int side(UUID player) {
        for (int s = 0; s < 2; s++) if (player.equals(players[s])) return s;
        return -1;
    }

    /** One side's control. */
    public abstract void input(int side, int action, int value);

    /** Starts a played tick: counts it and takes up the inputs that came in since the last one. */
    public void beginTick() {
        ticks++;
    }

    /** Advances the match by one tick. */
    public abstract void step();

    /** {@link #RUNNING}, {@link #DRAW}, or the winning side. */
    public int result() {
        int decided = decided();
        if (decided != RUNNING || !timedOut()) return decided;
        int a = score(0), b = score(1);
        return a == b ? DRAW : a > b ? 0 : 1;
    }

    /** Whether the match ran out of time without being decided by play. */
    public boolean timedOut() {
        return ticks >= DuelRules.MAX_TICKS && decided() == RUNNING;
    }

    /** The result from play alone: {@link #RUNNING}, {@link #DRAW} or the winning side. */
    protected abstract int decided();

    /** The state sent to both clients; {@code [ticks, score0, score1, ...]} then the game's own fields. */
    public abstract int[] encode();

    /** A side's score: goals in Pearl Pong, apples in Snake. */
    public abstract int score(int side);

    // ------------------------------------------------------------------ Pearl Pong

    /**
     * Pearl Pong: side 0's paddle guards the left goal, side 1's the right; first to
     * {@link PongRules#WIN_GOALS} goals wins. Physics from {@link PongRules}, in substeps of 1/120 s.
     * State after the common head: paddle tops, pearl x and y, each times ten.
     */
    static final class Pong extends DuelMatch {
        private static final int SUBSTEPS = 6;
        private static final float DT = 1f / 20f / SUBSTEPS;

        final float[] paddle = new float[2];
        final int[] held = new int[2];
        final int[] goals = new int[2];
        float ballX, ballY, vx, vy, speed;
        float serveIn;
        int serveDir;

        Pong(int id, ResourceKey<Level> dimension, BlockPos cabinet, long seed) {
            super(id, PongRules.GAME_ID, dimension, cabinet, seed);
            paddle[0] = paddle[1] = PongRules.clampPaddle((PongRules.FIELD_H - PongRules.PADDLE_H) / 2f);
            serveDir = random.nextBoolean() ? 1 : -1;
            centre();
        }

        private void centre() {
            ballX = PongRules.FIELD_W / 2f;
            ballY = PongRules.FIELD_H / 2f;
            vx = vy = 0;
            speed = PongRules.BALL_START_SPEED;
            serveIn = PongRules.SERVE_MS / 1000f;
        }

        @Override
        public void input(int side, int action, int value) {
            if (action == ACTION_MOVE) held[side] = Integer.signum(value);
        }

        @Override
        public void step() {
            if (decided() != RUNNING) return;
            for (int i = 0; i < SUBSTEPS && decided() == RUNNING; i++) substep();
        }

        private void substep() {
            for (int s = 0; s < 2; s++) paddle[s] = PongRules.clampPaddle(paddle[s] + held[s] * PongRules.PADDLE_SPEED * DT);
            if (serveIn > 0) {
                serveIn -= DT;
                if (serveIn <= 0) {
                    float angle = (random.nextFloat() - 0.5f) * PongRules.MAX_ANGLE;
                    vx = serveDir * speed * (float) Math.cos(angle);
                    vy = speed * (float) Math.sin(angle);
                }
                return;
            }
            ballX += vx * DT;
            ballY += vy * DT;
            float r = PongRules.BALL / 2f;
            if (ballY < r) { ballY = r; vy = -vy; }
            if (ballY > PongRules.FIELD_H - r) { ballY = PongRules.FIELD_H - r; vy = -vy; }
            float lx = PongRules.paddleX(0), rx = PongRules.paddleX(1);
            if (vx < 0 && ballX - r <= lx + PongRules.PADDLE_W && ballX + r >= lx && over(paddle[0])) {
                rebound(paddle[0], 1, lx + PongRules.PADDLE_W + r);
            } else if (vx > 0 && ballX + r >= rx && ballX - r <= rx + PongRules.PADDLE_W && over(paddle[1])) {
                rebound(paddle[1], -1, rx - r);
            }
            if (ballX < -r) goal(1);
            else if (ballX > PongRules.FIELD_W + r) goal(0);
        }

        private boolean over(float top) {
            float r = PongRules.BALL / 2f;
            return ballY + r >= top && ballY - r <= top + PongRules.PADDLE_H;
        }

        private void rebound(float top, int dir, float x) {
            float angle = PongRules.reboundAngle(ballY, top);
            speed = PongRules.nextSpeed(speed);
            vx = dir * speed * (float) Math.cos(angle);
            vy = speed * (float) Math.sin(angle);
            ballX = x;
        }

        /** A goal for {@code side}; the next serve goes to the side that conceded. */
        private void goal(int side) {
            goals[side]++;
            serveDir = side == 0 ? 1 : -1;
            centre();
        }

        @Override
        protected int decided() {
            if (goals[0] >= PongRules.WIN_GOALS) return 0;
            if (goals[1] >= PongRules.WIN_GOALS) return 1;
            return RUNNING;
        }

        @Override
        public int score(int side) {
            return goals[side];
        }

        @Override
        public int[] encode() {
            return new int[] {ticks, goals[0], goals[1],
                    Math.round(paddle[0] * 10), Math.round(paddle[1] * 10),
                    Math.round(ballX * 10), Math.round(ballY * 10)};
        }
    }

    // ------------------------------------------------------------------ Snake

    /**
     * Snake: two snakes on one {@link SnakeRules} board, side 0 from the left, side 1 from the
     * right, one apple at a time. A snake that runs into a wall or any body is out; the other wins,
     * both out at once is a draw. State after the common head: the apple cell, each snake's alive
     * flag, length and cells (x + y * width, head first).
     */
    static final class Snake extends DuelMatch {
        /** Ticks between snake moves (0.1 s). */
        private static final int MOVE_TICKS = 2;
        private static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};

        @SuppressWarnings("unchecked")
        final Deque<Integer>[] body = new Deque[] {new ArrayDeque<Integer>(), new ArrayDeque<Integer>()};
        final int[] heading = {1, 3};
        final List<Deque<Integer>> turns = List.of(new ArrayDeque<>(), new ArrayDeque<>());
        final boolean[] alive = {true, true};
        final int[] apples = new int[2];
        int apple;

        Snake(int id, ResourceKey<Level> dimension, BlockPos cabinet, long seed) {
            super(id, SnakeRules.GAME_ID, dimension, cabinet, seed);
            int y0 = SnakeRules.BOARD_H / 3, y1 = SnakeRules.BOARD_H - 1 - SnakeRules.BOARD_H / 3;
            for (int i = 0; i < SnakeRules.START_LENGTH; i++) {
                body[0].addFirst(cell(2 + i, y0));
                body[1].addFirst(cell(SnakeRules.BOARD_W - 3 - i, y1));
            }
            placeApple();
        }

        private static int cell(int x, int y) {
            return x + y * SnakeRules.BOARD_W;
        }

        private boolean occupied(int c) {
            return body[0].contains(c) || body[1].contains(c);
        }

        private void placeApple() {
            List<Integer> free = new ArrayList<>();
            for (int c = 0; c < SnakeRules.BOARD_W * SnakeRules.BOARD_H; c++) if (!occupied(c)) free.add(c);
            apple = free.isEmpty() ? -1 : free.get(random.nextInt(free.size()));
        }

        /** Queues a turn (at most two ahead); reversing onto the snake's own neck is ignored. */
        @Override
        public void input(int side, int action, int value) {
            if (action != ACTION_MOVE || value < 0 || value > 3) return;
            Deque<Integer> queue = turns.get(side);
            int last = queue.isEmpty() ? heading[side] : queue.peekLast();
            if (queue.size() < 2 && value != last && value != (last + 2) % 4) queue.addLast(value);
        }

        @Override
        public void step() {
            if (decided() != RUNNING || ticks % MOVE_TICKS != 0) return;
            int[] next = new int[2];
            for (int s = 0; s < 2; s++) {
                Integer turn = turns.get(s).pollFirst();
                if (turn != null) heading[s] = turn;
                int head = body[s].peekFirst();
                int x = head % SnakeRules.BOARD_W + DX[heading[s]], y = head / SnakeRules.BOARD_W + DY[heading[s]];
                next[s] = x < 0 || y < 0 || x >= SnakeRules.BOARD_W || y >= SnakeRules.BOARD_H ? -1 : cell(x, y);
            }
            boolean[] eats = {next[0] == apple, next[1] == apple};
            // Tails move out of the way first, unless that snake grows this move.
            for (int s = 0; s < 2; s++) if (!eats[s] || next[0] == next[1]) body[s].pollLast();
            boolean[] crash = new boolean[2];
            for (int s = 0; s < 2; s++) crash[s] = next[s] < 0 || occupied(next[s]) || next[0] == next[1];
            for (int s = 0; s < 2; s++) {
                if (crash[s]) alive[s] = false;
                else body[s].addFirst(next[s]);
            }
            boolean ate = false;
            for (int s = 0; s < 2; s++) {
                if (!crash[s] && eats[s]) { apples[s]++; ate = true; }
            }
            if (ate) placeApple();
        }

        @Override
        protected int decided() {
            if (alive[0] && alive[1]) return RUNNING;
            if (!alive[0] && !alive[1]) return DRAW;
            return alive[0] ? 0 : 1;
        }

        @Override
        public int score(int side) {
            return apples[side];
        }

        @Override
        public int[] encode() {
            int[] out = new int[8 + body[0].size() + body[1].size()];
            int i = 0;
            out[i++] = ticks; out[i++] = apples[0]; out[i++] = apples[1];
            out[i++] = apple;
            for (int s = 0; s < 2; s++) {
                out[i++] = alive[s] ? 1 : 0;
                out[i++] = body[s].size();
                for (int c : body[s]) out[i++] = c;
            }
            return out;
        }
    }
}
