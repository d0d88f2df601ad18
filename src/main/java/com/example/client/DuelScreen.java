/*
 * Shows a duel the server runs and sends this player's controls back. StartPayload fixes the game,
 * match id, both names and this player's side. Each onState call replaces the whole int state
 * array and the countdown, and onEnd stores the result; once a result is stored, keys no longer
 * send moves and closing the screen sends nothing. Drawing picks the field size by game, reads
 * both scores from the state, draws the field for that game, then overlays the result or the
 * countdown.
 */
package com.example.client;

import com.example.arcade.PongRules;
import com.example.arcade.SnakeRules;
import com.example.duel.DuelManager;
import com.example.duel.DuelMatch;
import com.example.duel.DuelRules;
import com.example.network.DuelNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

import org.jspecify.annotations.Nullable;

/**
 * A running duel: draws the server's match from its state and sends this player's controls.
 * Pearl Pong: W/S or the arrows, held, move the paddle (side 0 left, side 1 right). Snake: W/A/S/D or
 * the arrows turn the snake. Esc leaves, forfeiting once play has started.
 */
public class DuelScreen extends Screen {
    /**
     * Indexed by side number, 0 then 1; start.side() also indexes it for the label under the
     * field.
     */
    private static final int[] SIDE_COLOR = {0xFF39FF6A, 0xFFFF3EC8};
    private static final int CELL = 8;

    private final DuelNetworking.StartPayload start;
    /**
     * Empty until the first state arrives; every read checks the length, so an empty state draws
     * scores of 0 and no pieces.
     */
    private int[] state = new int[0];
    private int countdown = DuelRules.COUNTDOWN_TICKS;
    private DuelNetworking.@Nullable EndPayload end;
    private boolean up, down;
    /**
     * Last paddle direction sent to the server: -1 up, 0 still, 1 down; it starts at 0, matching
     * no key held.
     */
    private int sentDir;

    public DuelScreen(DuelNetworking.StartPayload start) {
        super(Component.translatable("minigamesarcade.duel.title", Component.translatable(DuelRules.titleKey(start.game()))));
        this.start = start;
    }

    public int matchId() {
        return start.match();
    }

    public void onState(DuelNetworking.StatePayload payload) {
        state = payload.state();
        countdown = payload.countdown();
    }

    public void onEnd(DuelNetworking.EndPayload payload) {
        end = payload;
    }

    private boolean pong() {
        return start.game().equals(PongRules.GAME_ID);
    }

    private void send(int value) {
        ClientPlayNetworking.send(new DuelNetworking.InputPayload(start.match(), DuelMatch.ACTION_MOVE, value));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc is left to super.keyPressed, which closes the screen through onClose.
        if (end == null && !event.isEscape()) {
            int k = event.key();
            if (pong()) {
                if (k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_UP) { up = true; paddle(); return true; }
                if (k == GLFW.GLFW_KEY_S || k == GLFW.GLFW_KEY_DOWN) { down = true; paddle(); return true; }
            } else {
                int dir = switch (k) {
                    // Snake directions run clockwise from up: 0 up, 1 right, 2 down, 3 left; any
                    // other key gives -1 and sends nothing.
                    case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 0;
                    case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 1;
                    case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 2;
                    case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 3;
                    default -> -1;
                };
                if (dir >= 0) { send(dir); return true; }
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (end == null && pong()) {
            int k = event.key();
            if (k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_UP) { up = false; paddle(); return true; }
            if (k == GLFW.GLFW_KEY_S || k == GLFW.GLFW_KEY_DOWN) { down = false; paddle(); return true; }
        }
        return super.keyReleased(event);
    }

    /** Sends the held paddle direction when it changes. */
    private void paddle() {
        // Holding both keys or neither gives 0. For example, with W held, pressing S makes up ==
        // down, so 0 is sent and the paddle stops.
        int dir = up == down ? 0 : up ? -1 : 1;
        // Sending only on change keeps repeated key events from sending the same move again.
        if (dir != sentDir) {
            sentDir = dir;
            send(dir);
        }
    }

    /** Leaving a running duel tells the server (a forfeit, or a refund during the countdown). */
    @Override
    public void onClose() {
        // Only a duel without a result is left on the server's side; after onEnd, closing just
        // closes the screen.
        if (end == null) ClientPlayNetworking.send(new DuelNetworking.LeavePayload(start.match()));
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Pong field units are drawn one pixel each; the Snake board is BOARD_W by BOARD_H cells
        // of CELL pixels.
        int fw = pong() ? (int) PongRules.FIELD_W : SnakeRules.BOARD_W * CELL;
        int fh = pong() ? (int) PongRules.FIELD_H : SnakeRules.BOARD_H * CELL;
        int x0 = (width - fw) / 2, y0 = (height - fh) / 2 + 6;
        g.fill(x0 - 2, y0 - 2, x0 + fw + 2, y0 + fh + 2, 0xFF202030);
        g.fill(x0, y0, x0 + fw, y0 + fh, 0xFF05050C);
        g.centeredText(font, title, width / 2, y0 - 26, 0xFFFFFFFF);
        // Both state layouts keep the two scores at indices 1 and 2, so one read serves both
        // games.
        int s0 = state.length > 2 ? state[1] : 0, s1 = state.length > 2 ? state[2] : 0;
        g.text(font, start.name0() + "  " + s0, x0, y0 - 14, SIDE_COLOR[0]);
        String right = s1 + "  " + start.name1();
        g.text(font, right, x0 + fw - font.width(right), y0 - 14, SIDE_COLOR[1]);
        if (pong()) drawPong(g, x0, y0);
        else drawSnake(g, x0, y0);
        int cx = width / 2, cy = y0 + fh / 2;
        if (end != null) {
            g.centeredText(font, endLine(end), cx, cy - 4, 0xFFFFD34A);
        } else if (countdown > 0) {
            // Shows ticks as whole seconds rounded up, at 20 per second: 21 ticks gives 40 / 20 =
            // 2, 20 gives 1, and 1 gives 1.
            g.centeredText(font, String.valueOf((countdown + 19) / 20), cx, cy - 4, 0xFFFFFFFF);
        }
        g.centeredText(font, Component.translatable("minigamesarcade.duel.you_are", start.side() == 0
                ? start.name0() : start.name1()), cx, y0 + fh + 6, SIDE_COLOR[start.side()]);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Pong state: {@code [ticks, goals0, goals1, paddle0, paddle1, ballX, ballY]}, positions times ten. */
    private void drawPong(GuiGraphicsExtractor g, int x0, int y0) {
        // Fewer than seven entries is not a full Pong state, so nothing on the field is drawn.
        if (state.length < 7) return;
        for (int y = 0; y < PongRules.FIELD_H; y += 10) g.fill(x0 + (int) PongRules.FIELD_W / 2, y0 + y, x0 + (int) PongRules.FIELD_W / 2 + 1, y0 + y + 5, 0xFF303048);
        for (int s = 0; s < 2; s++) {
            // Positions arrive times ten: a paddle value of 455 is drawn 45 pixels below the
            // field's top.
            int px = x0 + (int) PongRules.paddleX(s), py = y0 + state[3 + s] / 10;
            g.fill(px, py, px + (int) PongRules.PADDLE_W, py + (int) PongRules.PADDLE_H, SIDE_COLOR[s]);
        }
        // The ball is a square of side BALL centred on its position.
        int r = (int) (PongRules.BALL / 2), bx = x0 + state[5] / 10, by = y0 + state[6] / 10;
        g.fill(bx - r, by - r, bx + r, by + r, 0xFF2EC4B6);
    }

    /** Snake state: {@code [ticks, apples0, apples1, apple, alive0, len0, cells0..., alive1, len1, cells1...]}. */
    private void drawSnake(GuiGraphicsExtractor g, int x0, int y0) {
        if (state.length < 8) return;
        int apple = state[3];
        if (apple >= 0) cell(g, x0, y0, apple, 0xFFFF4040);
        int i = 4;
        // The i + 1 guard makes sure a snake's alive flag and length can both be read; the inner
        // loop also stops at the array's end if the length runs past it.
        for (int s = 0; s < 2 && i + 1 < state.length; s++) {
            boolean alive = state[i++] == 1;
            int len = state[i++];
            for (int j = 0; j < len && i < state.length; j++, i++) {
                int color = alive ? SIDE_COLOR[s] : 0xFF505060;
                // The head, the first cell, is drawn at full colour and the body at alpha 0xB0; a
                // dead snake is drawn in grey.
                cell(g, x0, y0, state[i], j == 0 ? color : ArcadeFrame.withAlpha(color, 0xB0));
            }
        }
    }

    private static void cell(GuiGraphicsExtractor g, int x0, int y0, int c, int color) {
        // Cells are numbered by rows: c = BOARD_W + 3 is column 3 of row 1.
        int x = x0 + (c % SnakeRules.BOARD_W) * CELL, y = y0 + (c / SnakeRules.BOARD_W) * CELL;
        g.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, color);
    }

    private Component endLine(DuelNetworking.EndPayload e) {
        // A cancelled match is checked first, then a draw; any other winner is compared with this
        // player's side to choose won or lost.
        if (e.winner() == DuelManager.CANCELLED) return Component.translatable("minigamesarcade.duel.screen.cancelled");
        if (e.winner() == DuelMatch.DRAW) return Component.translatable("minigamesarcade.duel.screen.draw");
        if (e.winner() == start.side()) return Component.translatable("minigamesarcade.duel.screen.won", e.paid());
        return Component.translatable("minigamesarcade.duel.screen.lost");
    }
}
