package com.example.client;

import com.example.arcade.SnakeRules;

import host.Connection;
import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collection;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Plays an open {@link SnakeScreen} as a player at the keys would: it looks at the board (the snake and the
 * apple, read off the screen), steers to the apple with the arrow keys, and once the score reaches the target
 * lets the snake run into the wall. Frames run on the real clock, so a run takes real seconds.
 */
public final class SnakePilot {
    /**
     * Cells are numbered y * W + x, for the snake's body and for the apple alike.
     */
    private static final int W = SnakeRules.BOARD_W, H = SnakeRules.BOARD_H;

    private SnakePilot() {
    }

    /** Presses an arrow to start the run and lets the server answer (the start and its reply). */
    public static void start(Host h, Connection c) {
        // The first arrow starts the run; two ticks carry the start to the server and its answer
        // back.
        c.pressKey(GLFW.GLFW_KEY_RIGHT);
        h.tick(2);
    }

    /** Plays until the score reaches {@code target}, then crashes; returns the score the run ended with. */
    public static int playTo(Host h, Connection c, int target) {
        Screen screen = c.screen();
        long deadline = System.currentTimeMillis() + 60_000;
        while (!"OVER".equals(get(screen, "state").toString())) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the snake run never ended");
            c.onClient(c.client()::extractFrame);
            Collection<?> queue = (Collection<?>) get(screen, "inputQueue");
            // Presses a key only when no turn is queued, so turns do not pile up before the snake
            // moves.
            if (queue.isEmpty()) {
                if ((int) get(screen, "score") < target) steer(c, screen);
                else dodgeApple(c, screen);
            }
            // Polls the real clock every 4 ms.
            sleep(4);
        }
        h.tick(3);
        return (int) get(screen, "score");
    }

    /** Past the target the snake runs on to a wall: it turns aside when the apple lies straight ahead. */
    private static void dodgeApple(Connection c, Screen screen) {
        @SuppressWarnings("unchecked")
        ArrayDeque<Integer> snake = (ArrayDeque<Integer>) get(screen, "snake");
        int apple = (int) get(screen, "apple");
        int dx = (int) get(screen, "dirX"), dy = (int) get(screen, "dirY");
        int head = snake.peekFirst();
        int x = head % W, y = head / W;
        boolean ahead = false;
        // Scans the whole line ahead up to the wall, not only the next cell.
        for (int nx = x + dx, ny = y + dy; nx >= 0 && ny >= 0 && nx < W && ny < H; nx += dx, ny += dy) {
            if (ny * W + nx == apple) ahead = true;
        }
        if (!ahead) return;
        // The two sides are at right angles to the heading: a snake moving sideways can turn down
        // or up.
        int[][] sides = dx != 0 ? new int[][] {{0, 1}, {0, -1}} : new int[][] {{1, 0}, {-1, 0}};
        for (int[] d : sides) {
            int nx = x + d[0], ny = y + d[1];
            // Skips a side that is off the board or on the body; if both are blocked, no key is
            // pressed.
            if (nx < 0 || ny < 0 || nx >= W || ny >= H || snake.contains(ny * W + nx)) continue;
            c.pressKey(d[0] == 1 ? GLFW.GLFW_KEY_RIGHT : d[0] == -1 ? GLFW.GLFW_KEY_LEFT
                    : d[1] == 1 ? GLFW.GLFW_KEY_DOWN : GLFW.GLFW_KEY_UP);
            return;
        }
    }

    /** One turn towards the apple (shortest path round the body), when the heading must change. */
    private static void steer(Connection c, Screen screen) {
        @SuppressWarnings("unchecked")
        ArrayDeque<Integer> snake = (ArrayDeque<Integer>) get(screen, "snake");
        int apple = (int) get(screen, "apple");
        int dx = (int) get(screen, "dirX"), dy = (int) get(screen, "dirY");
        boolean[] body = new boolean[W * H];
        for (int cell : snake) body[cell] = true;
        // The tail cell counts as free, since the tail moves off it as the head moves on.
        body[snake.peekLast()] = false;
        int head = snake.peekFirst();
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Breadth-first from the apple back to the head's neighbours.
        int[] dist = new int[W * H];
        java.util.Arrays.fill(dist, -1);
        ArrayDeque<Integer> open = new ArrayDeque<>();
        // With no apple (index below 0) every distance stays -1, every move costs the same, and
        // the heading is kept.
        if (apple >= 0) {
            dist[apple] = 0;
            open.add(apple);
        }
        while (!open.isEmpty()) {
            int at = open.poll();
            for (int[] d : dirs) {
                int nx = at % W + d[0], ny = at / W + d[1];
                if (nx < 0 || ny < 0 || nx >= W || ny >= H) continue;
                int n = ny * W + nx;
                if (dist[n] < 0 && !body[n]) {
                    dist[n] = dist[at] + 1;
                    open.add(n);
                }
            }
        }
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int[] d : dirs) {
            // A turn back onto the neck is never picked.
            if (d[0] == -dx && d[1] == -dy) continue;
            int nx = head % W + d[0], ny = head / W + d[1];
            if (nx < 0 || ny < 0 || nx >= W || ny >= H || body[ny * W + nx]) continue;
            // An unreachable cell costs 10,000, so any move that can reach the apple wins, yet a
            // free dead end still beats no move.
            int to = dist[ny * W + nx] < 0 ? 10_000 : dist[ny * W + nx];
            if (d[0] == dx && d[1] == dy) to -= 0; // ties keep the heading (checked first below)
            // On a tie the current heading wins, so no key needs pressing.
            if (to < bestDist || (to == bestDist && d[0] == dx && d[1] == dy)) {
                best = d;
                bestDist = to;
            }
        }
        // No key when the best move is the current heading or no neighbour is free.
        if (best == null || (best[0] == dx && best[1] == dy)) return;
        c.pressKey(best[0] == 1 ? GLFW.GLFW_KEY_RIGHT : best[0] == -1 ? GLFW.GLFW_KEY_LEFT
                : best[1] == 1 ? GLFW.GLFW_KEY_DOWN : GLFW.GLFW_KEY_UP);
    }

    /** A field of the screen, as the player sees it drawn. */
    public static Object get(Screen screen, String name) {
        try {
            // Reads a private field of SnakeScreen; an unknown name throws IllegalStateException.
            Field f = SnakeScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
