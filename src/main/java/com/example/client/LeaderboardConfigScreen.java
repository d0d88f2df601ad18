/*
 * Edits one leaderboard wall's settings on the client and sends them back in a single payload. The
 * constructor unpacks the open payload, putting the comma-separated board list into an
 * insertion-ordered set and the numeric settings into fields. init lays out a row of four cycling
 * buttons, a five-column grid of board toggles and three footer buttons, each of which writes
 * straight into those fields. save joins the set back into the same comma format, so the list
 * round-trips. The extract methods draw the themed panel behind the widgets, and the title and
 * summary on top of them.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.network.LeaderboardNetworking;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The leaderboard wall's config, for its owner: which boards it shows (none picked = every game), rows per board
 * (0 = fit the wall), scope (server, world or daily), colour theme and the cycle time between boards. Save sends it
 * to the server, which applies it to the whole wall.
 */
public class LeaderboardConfigScreen extends Screen {
    private static final int PANEL_W = 400;
    private static final int PANEL_H = 224;
    /**
     * The grid is five 74 x 14 buttons with 3 px gaps, 382 px wide in total, centred 9 px inside
     * the 400 px panel.
     */
    private static final int GAME_COLS = 5;
    private static final int GAME_W = 74;
    private static final int GAME_H = 14;
    private static final int GAP = 3;

    private final BlockPos pos;
    private final int wallW, wallH;
    /** Picked board ids, in pick order; empty = every game. */
    private final Set<String> games = new LinkedHashSet<>();
    private int rows;
    private int scope;
    private int theme;
    private int cycle;
    /**
     * The panel's top-left corner, set in init from the screen size and read by both extract
     * methods.
     */
    private int x0, y0;

    public LeaderboardConfigScreen(LeaderboardNetworking.OpenConfigPayload p) {
        super(Component.translatable("minigamesarcade.leaderboard.config.title"));
        this.pos = p.pos();
        this.wallW = p.wallW();
        this.wallH = p.wallH();
        // Empty pieces are skipped, so an empty string gives an empty set (every game) and a stray
        // comma adds nothing; a repeated id collapses in the set.
        for (String g : p.games().split(",")) {
            if (!g.isEmpty()) games.add(g);
        }
        this.rows = p.rows();
        this.scope = p.scope();
        this.theme = p.theme();
        this.cycle = p.cycle();
    }

    public BlockPos pos() { return pos; }
    /**
     * A new list in pick order; changing it leaves the set untouched.
     */
    public List<String> games() { return new ArrayList<>(games); }
    public int rows() { return rows; }
    public int scope() { return scope; }
    public int theme() { return theme; }
    public int cycle() { return cycle; }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.leaderboard.config." + key, args).getString();
    }

    /** The option after {@code current} in {@code options} (the first when current is not one). */
    private static int next(int[] options, int current) {
        for (int i = 0; i < options.length; i++) {
            // Wraps around: for options {5, 10, 20}, current 20 gives 5, and a current of 7 (not
            // listed) also gives 5.
            if (options[i] == current) return options[(i + 1) % options.length];
        }
        return options[0];
    }

    @Override
    protected void init() {
        // Recomputed on every init, so the panel stays centred after a resize.
        x0 = (width - PANEL_W) / 2;
        y0 = (height - PANEL_H) / 2;

        // Settings row.
        int bw = (PANEL_W - 16 - GAP * 3) / 4;
        int by = y0 + 22;
        // Each tag lambda reads its field when it is called, so the label shows the value the last
        // click set.
        addRenderableWidget(new NeonButton(x0 + 8, by, bw, 16, Component.literal(tr("rows")), ArcadeFrame.NEON_CYAN,
                () -> rows = next(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows))
                .tag(() -> rows == 0 ? tr("auto") : String.valueOf(rows)));
        // Scope steps 0, 1, 2 and back to 0.
        addRenderableWidget(new NeonButton(x0 + 8 + (bw + GAP), by, bw, 16, Component.literal(tr("scope")),
                ArcadeFrame.NEON_CYAN, () -> scope = (scope + 1) % 3)
                .tag(() -> LeaderboardStyle.scopeLabel(scope)));
        addRenderableWidget(new NeonButton(x0 + 8 + 2 * (bw + GAP), by, bw, 16, Component.literal(tr("theme")),
                ArcadeFrame.NEON_CYAN, () -> theme = (theme + 1) % ArcadeEconomy.LEADERBOARD_THEMES)
                .tag(() -> tr("theme." + LeaderboardStyle.theme(theme).key())));
        addRenderableWidget(new NeonButton(x0 + 8 + 3 * (bw + GAP), by, bw, 16, Component.literal(tr("cycle")),
                ArcadeFrame.NEON_CYAN, () -> cycle = next(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle))
                .tag(() -> tr("seconds", cycle)));

        // Board picker.
        List<String> ids = LeaderboardBlockEntity.gameIds();
        int gx0 = x0 + (PANEL_W - (GAME_COLS * GAME_W + (GAME_COLS - 1) * GAP)) / 2;
        int gy0 = y0 + 56;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // Row-major placement: i = 7 lands in column 2, row 1, at gx0 + 154, gy0 + 17.
            int gx = gx0 + (i % GAME_COLS) * (GAME_W + GAP);
            int gy = gy0 + (i / GAME_COLS) * (GAME_H + GAP);
            addRenderableWidget(new NeonButton(gx, gy, GAME_W, GAME_H, Component.literal(LeaderboardStyle.title(id)),
                    LeaderboardStyle.accent(id), () -> toggle(id))
                    .tag(() -> games.contains(id) ? String.valueOf(indexOf(id) + 1) : ""));
        }

        int cx = x0 + PANEL_W / 2;
        int fy = y0 + PANEL_H - 22;
        // Clearing the set means every game, not none.
        addRenderableWidget(new NeonButton(cx - 146, fy, 92, 16, Component.literal(tr("all")), ArcadeFrame.NEON_PINK,
                games::clear));
        addRenderableWidget(new NeonButton(cx - 46, fy, 92, 16, Component.literal(tr("save")), ArcadeFrame.NEON_GREEN,
                this::save));
        // Closes without sending, so nothing changed here reaches the server.
        addRenderableWidget(new NeonButton(cx + 54, fy, 92, 16, Component.literal(tr("cancel")), ArcadeFrame.RED,
                this::onClose));
    }

    /** Picks or unpicks a board; boards show in pick order. */
    public void toggle(String id) {
        // remove reports whether the id was there; if it was not, it is added at the end, so
        // re-picking a board moves it to the back of the order.
        if (!games.remove(id)) games.add(id);
    }

    /**
     * Position in the set's iteration order, found by a linear walk; -1 when absent.
     */
    private int indexOf(String id) {
        int i = 0;
        for (String g : games) {
            if (g.equals(id)) return i;
            i++;
        }
        return -1;
    }

    /** Sends the config to the server and closes. */
    public void save() {
        // Joined in pick order; an empty set sends an empty string, which the constructor reads
        // back as every game.
        ClientPlayNetworking.send(new LeaderboardNetworking.SaveConfigPayload(pos, String.join(",", games), rows, scope,
                theme, cycle));
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Both Enter keys save; every other key goes to Screen's default handling.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            save();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while this screen is open.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        LeaderboardStyle.Theme t = LeaderboardStyle.theme(theme);
        // Dims the whole world first, then draws the panel gradient, an outer outline and an inner
        // one 2 px in at half alpha.
        g.fill(0, 0, width, height, 0x90000000);
        g.fillGradient(x0, y0, x0 + PANEL_W, y0 + PANEL_H, t.bg(), t.bg2());
        g.outline(x0, y0, PANEL_W, PANEL_H, t.frameA());
        g.outline(x0 + 2, y0 + 2, PANEL_W - 4, PANEL_H - 4, ArcadeFrame.withAlpha(t.frameB(), 0x80));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // super runs first so the widgets are drawn before the title and summary, which land on
        // top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        LeaderboardStyle.Theme t = LeaderboardStyle.theme(theme);
        int cx = x0 + PANEL_W / 2;
        ArcadeFrame.glowTextCentered(g, font, title.getString(), cx, y0 + 7, t.frameA(), 64);
        // The summary sits at 0.7 scale between the settings row, which ends at y0 + 38, and the
        // grid at y0 + 56.
        String picked = games.isEmpty() ? tr("every_game") : tr("picked", games.size());
        ArcadeFrame.scaledText(g, font, tr("boards") + "  " + picked + "  " + tr("wall", wallW, wallH),
                cx, y0 + 44, 0.7f, t.text(), false);
    }
}
