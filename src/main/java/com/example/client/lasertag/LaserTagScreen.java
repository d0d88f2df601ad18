/*
 * Client lobby screen for one laser tag arena, identified by the position in its lobby payload.
 * The server drives it: clicks only send action codes, and each incoming payload replaces the
 * lobby and rebuilds every widget. Until that reply arrives, the displayed state stays as it was.
 * Drawing reads the current payload every frame. tick() sends a refresh request at a fixed
 * interval, so the screen keeps updating even without clicks.
 */
package com.example.client.lasertag;

import com.example.arcade.ArcadeEconomy;
import com.example.client.ArcadeFrame;
import com.example.client.ClientArcadeState;
import com.example.client.NeonButton;
import com.example.network.LaserTagNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The Laser Tag lobby screen: mode and option controls, the team rosters (or a
 * single free-for-all roster) and the join/leave/start/stop buttons. Every click
 * sends an {@code ActionPayload}; {@link #update} rebuilds the widgets from each
 * new lobby payload.
 */
public class LaserTagScreen extends Screen {

    /**
     * Width of the cabinet's inner screen; all widget and text x positions are offsets from x0
     * inside it.
     */
    private static final int SCREEN_W = 300;
    private static final int SCREEN_H = 152;
    /**
     * Height passed to the cabinet frame for its marquee panel; it also counts toward the vertical
     * centring in init().
     */
    private static final int PANEL_H = 24;
    /**
     * Roster rows per column: team mode shows 8 per team, free-for-all shows two columns of 8.
     */
    private static final int ROWS = 8;

    /**
     * Replaced wholesale by update(); every button and every drawn value reads from here.
     */
    private LaserTagNetworking.LobbyPayload lobby;
    private int x0;
    private int y0;
    /**
     * Tick counter used only to space out refresh requests.
     */
    private int refresh;

    /**
     * The initial payload must already be present, because pos() and init() read it immediately.
     */
    public LaserTagScreen(LaserTagNetworking.LobbyPayload lobby) {
        super(Component.translatable("minigamesarcade.laser_tag.screen.title"));
        this.lobby = lobby;
    }

    public BlockPos pos() {
        return lobby.pos();
    }

    /**
     * The minecraft field is null until the screen has been initialised, and init() calls
     * rebuild() itself, so an early payload is just stored.
     */
    public void update(LaserTagNetworking.LobbyPayload payload) {
        this.lobby = payload;
        if (minecraft != null) rebuild();
    }

    @Override
    protected void init() {
        // Total height is the marquee panel, the screen body and 34 for the footer below it: 24 +
        // 152 + 34 = 210.
        int totalH = PANEL_H + SCREEN_H + 34;
        x0 = this.width / 2 - SCREEN_W / 2;
        // Centres that 210-high block, clamps it to at least 4 from the top, then moves down 28 to
        // the screen body. Example: height 240 gives max(4, 120 - 105) + 28 = 43.
        y0 = Math.max(4, this.height / 2 - totalH / 2) + 22 + 6;
        rebuild();
    }

    /**
     * Each action carries the lobby's position, so the server can tell which arena it applies to.
     */
    private void send(int action, int value) {
        ClientPlayNetworking.send(new LaserTagNetworking.ActionPayload(lobby.pos(), action, value));
    }

    /**
     * Lobby, ended and no-game phases all count as editable: settings and join buttons are enabled
     * and the Start button is shown.
     */
    private boolean inLobby() {
        return lobby.phase() == LaserTagNetworking.P_LOBBY
                || lobby.phase() == LaserTagNetworking.P_ENDED
                || lobby.phase() == LaserTagNetworking.P_NONE;
    }

    /**
     * Finds the local player's roster entry by plain-text name; the first match wins, and null
     * means not joined or no player.
     */
    private LaserTagNetworking.Entry me() {
        if (minecraft == null || minecraft.player == null) return null;
        String name = minecraft.player.getPlainTextName();
        for (LaserTagNetworking.Entry e : lobby.entries()) if (e.name().equals(name)) return e;
        return null;
    }

    private void rebuild() {
        // Clearing first is required because rebuild() runs again for every payload; otherwise
        // buttons would pile up on top of each other.
        clearWidgets();
        boolean lobbyPhase = inLobby();

        // Mode + options row: one mode toggle, three numbers with +/-.
        int y = y0 + 17;
        NeonButton mode = addRenderableWidget(new NeonButton(x0 + 6, y, 78, 14,
                Component.translatable(lobby.ffa()
                        ? "minigamesarcade.laser_tag.screen.mode_ffa"
                        : "minigamesarcade.laser_tag.screen.mode_teams"),
                lobby.ffa() ? 0xFFFFC23B : 0xFFFF3EC8, () -> send(LaserTagNetworking.A_MODE, lobby.ffa() ? 0 : 1)));
        mode.active = lobbyPhase;

        int[] actions = {LaserTagNetworking.A_LIVES, LaserTagNetworking.A_TIME, LaserTagNetworking.A_RADIUS};
        for (int i = 0; i < 3; i++) {
            // Three 70-wide option groups start at x0 + 92. Each stepper sits beside the value
            // that extractRenderState centres at gx + 49, midway between minus (gx+30..42) and
            // plus (gx+56..68).
            int gx = x0 + 92 + i * 70;
            int act = actions[i];
            // The action code is copied into act before the lambda captures it, because the loop
            // index itself cannot be captured.
            MiniButton minus = addRenderableWidget(
                    new MiniButton(gx + 30, y, 12, 14, "-", () -> send(act, -1)));
            MiniButton plus = addRenderableWidget(
                    new MiniButton(gx + 56, y, 12, 14, "+", () -> send(act, 1)));
            minus.active = lobbyPhase;
            plus.active = lobbyPhase;
        }

        // Action row.
        int by = y0 + SCREEN_H - 32;
        LaserTagNetworking.Entry me = me();
        List<NeonButton> row = new ArrayList<>();
        if (lobby.ffa()) {
            // Action-row buttons start at x 0 and width 0; the layout loop below positions and
            // sizes them.
            row.add(new NeonButton(0, by, 0, 16,
                    Component.translatable("minigamesarcade.laser_tag.screen.join"),
                    0xFFFFC23B, () -> send(LaserTagNetworking.A_JOIN_FFA, 0)));
        } else {
            row.add(new NeonButton(0, by, 0, 16,
                    Component.translatable("minigamesarcade.laser_tag.screen.join_red"),
                    ArcadeEconomy.LASERTAG_RED, () -> send(LaserTagNetworking.A_JOIN_RED, 0)));
            row.add(new NeonButton(0, by, 0, 16,
                    Component.translatable("minigamesarcade.laser_tag.screen.join_blue"),
                    ArcadeEconomy.LASERTAG_BLUE, () -> send(LaserTagNetworking.A_JOIN_BLUE, 0)));
        }
        NeonButton leave = new NeonButton(0, by, 0, 16,
                Component.translatable("minigamesarcade.laser_tag.screen.leave"),
                0xFF8A93A8, () -> send(LaserTagNetworking.A_LEAVE, 0));
        // Leave is allowed whenever the player is on the roster, even mid-game, whereas the join
        // buttons depend only on the phase.
        leave.active = me != null;
        for (NeonButton b : row) b.active = lobbyPhase;
        row.add(leave);
        NeonButton go;
        if (lobbyPhase) {
            go = new NeonButton(0, by, 0, 16,
                    Component.translatable("minigamesarcade.laser_tag.screen.start"),
                    0xFF39FF6A, () -> send(LaserTagNetworking.A_START, 0));
            // Start is enabled as soon as anyone has joined.
            go.active = !lobby.entries().isEmpty();
        } else {
            // During countdown and running, Stop replaces Start and is always enabled.
            go = new NeonButton(0, by, 0, 16,
                    Component.translatable("minigamesarcade.laser_tag.screen.stop"),
                    0xFFFF5252, () -> send(LaserTagNetworking.A_STOP, 0));
        }
        row.add(go);

        int gap = 6;
        // Splits the 288 px inner width evenly with 6 px gaps. Free-for-all has 3 buttons: (288 -
        // 12) / 3 = 92. Teams have 4: (288 - 18) / 4 = 67, with the remainder left at the right
        // edge.
        int bw = (SCREEN_W - 12 - gap * (row.size() - 1)) / row.size();
        for (int i = 0; i < row.size(); i++) {
            NeonButton b = row.get(i);
            b.setX(x0 + 6 + i * (bw + gap));
            b.setWidth(bw);
            addRenderableWidget(b);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Sends a refresh request on every 40th tick after opening; the reply comes back through
        // update().
        if (++refresh % 40 == 0) send(LaserTagNetworking.A_REFRESH, 0); // periodic lobby refresh request
    }

    /**
     * Minutes and zero-padded seconds, e.g. 125 becomes "2:05".
     */
    private static String time(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = ArcadeFrame.now();
        int x1 = x0 + SCREEN_W;
        int y1 = y0 + SCREEN_H;
        // Draw order matters: the frame first, then labels and rosters, then the widgets via
        // super, then the CRT overlay on top of everything inside the frame.
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1,
                Component.translatable("minigamesarcade.laser_tag.screen.marquee").getString(), PANEL_H);
        int cx = x0 + SCREEN_W / 2;
        ArcadeFrame.glowTextCentered(g, font,
                Component.translatable("minigamesarcade.laser_tag.screen.title").getString(), cx, y0 + 5, 0xFF3BF0FF, 64);

        // Options strip
        String[] labels = {"minigamesarcade.laser_tag.screen.lives",
                "minigamesarcade.laser_tag.screen.time",
                "minigamesarcade.laser_tag.screen.radius"};
        String[] values = {String.valueOf(lobby.lives()), time(lobby.seconds()), lobby.radius() + "m"};
        for (int i = 0; i < 3; i++) {
            int gx = x0 + 92 + i * 70;
            small(g, Component.translatable(labels[i]).getString(), gx, y0 + 21, 0xFF8A93A8);
            String v = values[i];
            // Value centred between the stepper buttons laid out in rebuild().
            g.centeredText(font, v, gx + 49, y0 + 20, 0xFFE6ECFF);
        }

        // The rosters
        int ry = y0 + 36;
        // 8 rows of 10 px give an 80 px roster box; entries themselves are spaced 9 px apart,
        // starting 13 px below the box top under the header strip.
        int rh = ROWS * 10;
        LaserTagNetworking.Entry me = me();
        if (lobby.ffa()) {
            List<LaserTagNetworking.Entry> all = new ArrayList<>(lobby.entries());
            box(g, x0 + 6, ry, x1 - 6, ry + rh, 0xFFFFC23B);
            small(g, Component.translatable("minigamesarcade.laser_tag.screen.ffa_players", all.size()).getString(),
                    x0 + 10, ry + 3, 0xFFFFC23B);
            int colW = (SCREEN_W - 12) / 2;
            for (int i = 0; i < Math.min(all.size(), ROWS * 2); i++) {
                int col = i / ROWS;
                int line = i % ROWS;
                entry(g, all.get(i), x0 + 10 + col * colW, ry + 13 + line * 9, colW - 8, me);
            }
            if (all.isEmpty()) {
                g.centeredText(font, Component.translatable("minigamesarcade.laser_tag.screen.empty").getString(),
                        cx, ry + rh / 2 - 4, 0xFF8A93A8);
            }
        } else {
            // Two team boxes of (288 - 6) / 2 = 141 px with a 6 px gap; team 1 (red) goes on the
            // left and team 2 (blue) on the right.
            int colW = (SCREEN_W - 12 - 6) / 2;
            for (int team = 1; team <= 2; team++) {
                int bx = x0 + 6 + (team - 1) * (colW + 6);
                int color = team == 1 ? ArcadeEconomy.LASERTAG_RED : ArcadeEconomy.LASERTAG_BLUE;
                List<LaserTagNetworking.Entry> list = new ArrayList<>();
                // Only entries with team 1 or 2 appear in team mode.
                for (LaserTagNetworking.Entry e : lobby.entries()) if (e.team() == team) list.add(e);
                box(g, bx, ry, bx + colW, ry + rh, color);
                small(g, Component.translatable(team == 1
                        ? "minigamesarcade.laser_tag.screen.red_team"
                        : "minigamesarcade.laser_tag.screen.blue_team", list.size()).getString(),
                        bx + 4, ry + 3, color);
                int shown = Math.min(list.size(), ROWS);
                for (int i = 0; i < shown; i++) entry(g, list.get(i), bx + 4, ry + 13 + i * 9, colW - 8, me);
                // When more than 8 are on a team, the header shows how many are hidden, e.g. 11
                // players gives 3.
                if (list.size() > ROWS) {
                    small(g, Component.translatable("minigamesarcade.laser_tag.screen.more",
                            list.size() - ROWS).getString(), bx + colW - 34, ry + 3, 0xFF8A93A8);
                }
                if (list.isEmpty()) {
                    g.centeredText(font, Component.translatable("minigamesarcade.laser_tag.screen.empty").getString(),
                            bx + colW / 2, ry + rh / 2 - 4, 0xFF8A93A8);
                }
            }
        }

        // Status line
        String status;
        int statusColor;
        switch (lobby.phase()) {
            case LaserTagNetworking.P_COUNTDOWN -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_countdown",
                        lobby.remaining()).getString();
                statusColor = 0xFFFFB74D;
            }
            case LaserTagNetworking.P_RUNNING -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_running",
                        time(lobby.remaining())).getString();
                // Running status alternates between two greens each time now() / 400 changes
                // parity.
                statusColor = (now / 400) % 2 == 0 ? 0xFF39FF6A : 0xFF20A040;
            }
            case LaserTagNetworking.P_ENDED -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_ended").getString();
                statusColor = 0xFFFFD54F;
            }
            default -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_lobby").getString();
                statusColor = 0xFF3EF0FF;
            }
        }
        int sy = y1 - 12;
        small(g, status, x0 + 8, sy, statusColor);
        String bases = lobby.bases() > 0
                ? Component.translatable("minigamesarcade.laser_tag.screen.bases", lobby.bases()).getString()
                : Component.translatable("minigamesarcade.laser_tag.screen.no_bases").getString();
        // Zero bases is drawn in a blinking amber, switching at each 500-step of now(); otherwise
        // it is drawn in steady grey.
        int bc = lobby.bases() > 0 ? 0xFF8A93A8 : (now / 500) % 2 == 0 ? 0xFFFFB74D : 0xFFB07A30;
        // Right-aligns to 8 px inside the frame, using the width scaled by 0.75 because small()
        // draws at that scale.
        small(g, bases, x1 - 8 - (int) (font.width(bases) * 0.75f), sy, bc);

        super.extractRenderState(g, mouseX, mouseY, a);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);

        // The footer sits 6 px below the frame, outside the CRT overlay.
        int pTop = y1 + 6;
        ArcadeFrame.drawWallet(g, font, x0, pTop + 2, 58, ClientArcadeState.wallet(),
                ClientArcadeState.freePlay());
        String hint = Component.translatable("minigamesarcade.laser_tag.screen.hint").getString();
        small(g, hint, x0 + 66, pTop + 4, 0xFF8A93A8);
        String cost = Component.translatable("minigamesarcade.laser_tag.screen.cost", ArcadeEconomy.LASERTAG_COST, ArcadeEconomy.LASERTAG_PARTICIPATION_TICKETS, ArcadeEconomy.LASERTAG_WIN_TICKETS).getString();
        small(g, cost, x0 + 66, pTop + 13, 0xFFFFD54F);
    }

    private void entry(GuiGraphicsExtractor g, LaserTagNetworking.Entry e, int x, int y, int w,
                       LaserTagNetworking.Entry me) {
        // Highlights the local player's own row by matching names, the same way me() finds it.
        boolean mine = me != null && me.name().equals(e.name());
        String gear = e.ready() ? "✔" : "✘";
        g.text(font, gear, x, y, e.ready() ? 0xFF39FF6A : 0xFFFF5252, false);
        // Out players are greyed even on the local player's own row, since the out check comes
        // first.
        int nameColor = e.out() ? 0xFF6A6A7A : mine ? 0xFFFFD54F : 0xFFE6ECFF;
        String name = e.name();
        // Leaves 9 px for the ready mark on the left and room for the lives/tags text on the
        // right. Example: in a team column w = 133, so names must fit 81 px.
        int maxName = w - 52;
        while (font.width(name) > maxName && name.length() > 3) name = name.substring(0, name.length() - 1);
        g.text(font, name, x + 9, y, nameColor, false);
        // Blank in the lobby and no-game phases. During countdown, running and ended it reads like
        // "♥3 ⌖5", or the short out label followed by the tag count.
        String right = inLobby() && lobby.phase() != LaserTagNetworking.P_ENDED
                ? ""
                : (e.out() ? Component.translatable("minigamesarcade.laser_tag.hud.out_short").getString()
                : "♥" + e.lives()) + " ⌖" + e.tags();
        if (!right.isEmpty()) {
            small(g, right, x + w - (int) (font.width(right) * 0.75f), y + 1,
                    e.out() ? 0xFF6A6A7A : 0xFF8A93A8);
        }
    }

    private void small(GuiGraphicsExtractor g, String s, int x, int y, int color) {
        // Translating before scaling keeps (x, y) in unscaled screen coordinates; push and pop
        // keep the scale from leaking into later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, s, 0, 0, color, true);
        g.pose().popMatrix();
    }

    private static void box(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // A faint body fill, a stronger 11 px header strip behind the roster title, then an
        // outline.
        g.fill(x0, y0, x1, y1, ArcadeFrame.withAlpha(color, 20));
        g.fill(x0, y0, x1, y0 + 11, ArcadeFrame.withAlpha(color, 38));
        g.outline(x0, y0, x1 - x0, y1 - y0, ArcadeFrame.withAlpha(color, 0xB0));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while the lobby is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /** +/- stepper: same cabinet look, just a callback. */
    private static final class MiniButton extends AbstractButton {
        private final Runnable action;

        /**
         * Label is a fixed literal, here "-" or "+", not a translation key.
         */
        MiniButton(int x, int y, int w, int h, String label, Runnable action) {
            super(x, y, w, h, Component.literal(label));
            this.action = action;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            action.run();
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            // Replaces the default click sound with a note-block bit sound, so the steppers sound
            // different from the other buttons.
            soundManager.play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_BIT.value(), 1.8f, 0.6f));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
            // Hover highlighting only applies to enabled buttons; disabled ones stay grey.
            boolean hot = active && isHoveredOrFocused();
            int col = active ? 0xFF3BF0FF : 0xFF4A4A5A;
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            g.fill(x, y, x + w, y + h, hot ? ArcadeFrame.withAlpha(col, 80) : 0xFF0C0C14);
            g.outline(x, y, w, h, col);
            // Centres the label vertically for 8 px font height: (14 - 8) / 2 = 3 px from the top.
            g.centeredText(Minecraft.getInstance().font, getMessage().getString(),
                    x + w / 2, y + (h - 8) / 2, hot ? 0xFFFFFFFF : col);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
