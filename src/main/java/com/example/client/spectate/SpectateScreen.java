package com.example.client.spectate;

import com.example.arcade.ArcadeEconomy;
import com.example.client.ArcadeFrame;
import com.example.client.ClientArcadeState;
import com.example.client.NeonButton;
import com.example.network.SpectateNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Full-screen spectator view of a cabinet: the live monitor feed in a frame, info about the watched
 * player and game, the audience cheers (buttons or keys 1-6) and the betting line.
 *
 * <p>Closing the screen stops watching.
 */
public class SpectateScreen extends Screen {
    private static final int FOOTER = 68;
    /** How long (ms) the outcome of a bet stays on the betting line. */
    private static final long RESULT_MS = 6000;

    private final BlockPos pos;
    private final String player;
    private final String game;
    private final long openedMs = System.currentTimeMillis();

    private boolean ended;
    private long endedMs;
    private final NeonButton[] cheers = new NeonButton[ArcadeEconomy.CHEER_KINDS];
    private NeonButton stakeButton;
    private NeonButton beatsButton;
    private NeonButton shortButton;

    private int stake = 1;        // index in ArcadeEconomy.BET_STAKES
    /** The betting phase reported by the server: 0 = idle, 1 = open. */
    private int phase = 0;
    /** System.currentTimeMillis() at which betting closes; counted down locally. */
    private long betDeadlineMs;
    /** The player's best score so far, as reported by the server. */
    private int best;
    private int poolBeats;
    private int poolShort;
    private int myBeats;
    private int myShort;

    /** Outcome code of the last round we had a stake in (0 = none, 1 = beat, 3 = void). */
    private int result = 0;
    private int paid;
    private int staked;
    private long resultMs = -1;

    public SpectateScreen(BlockPos pos, String player, String game) {
        super(Component.translatable("minigamesarcade.spectate.title", player));
        this.pos = pos;
        this.player = player;
        this.game = game;
    }

    public BlockPos pos() {
        return pos;
    }

    /** Marks the watched game as ended; cheers and bets are disabled from then on. */
    void ended() {
        if (!ended) {
            ended = true;
            endedMs = System.currentTimeMillis();
        }
    }

    /** A cheer arrived: only its chime is played, the sender isn't shown. */
    void cheered(String from, int kind) {
        if (minecraft != null) {
            Cheers.chime(minecraft, kind);
        }
    }

    /** Applies a betting-state update from the server. */
    void bets(SpectateNetworking.BetsPayload p) {
        long now = System.currentTimeMillis();
        int r = p.n(SpectateNetworking.N_RESULT);
        /* A round's outcome only concerns us if we had a stake in it. */
        if (r != 0 && myBeats + myShort > 0) {
            result = r;
            paid = p.n(SpectateNetworking.N_PAID);
            // This is also taken before the overwrite. It is what a loss shows, since paid is 0
            // then.
            staked = myBeats + myShort;
            resultMs = now;
        }
        phase = p.n(SpectateNetworking.N_PHASE);
        // The server sends the milliseconds left, not a clock time, so this works without syncing
        // clocks. For example, 4200 left means betting closes 4.2 s after this update arrived.
        betDeadlineMs = now + p.n(SpectateNetworking.N_MS_LEFT);
        best = p.n(SpectateNetworking.N_BEST);
        poolBeats = p.n(SpectateNetworking.N_POOL_BEATS);
        poolShort = p.n(SpectateNetworking.N_POOL_SHORT);
        myBeats = p.n(SpectateNetworking.N_MY_BEATS);
        myShort = p.n(SpectateNetworking.N_MY_SHORT);
    }

    @Override
    protected void init() {
        int cx = width / 2;

        /* The cheer buttons in one centered row above the betting line. */
        int bw = 34;
        int gap = 3;
        // Six 34-wide buttons with 5 gaps of 3 give 6*34 + 5*3 = 219, so the row starts at cx -
        // 109. The 5 assumes six buttons.
        int total = ArcadeEconomy.CHEER_KINDS * bw + 5 * gap;
        int cy = height - FOOTER + 6;
        for (int i = 0; i < ArcadeEconomy.CHEER_KINDS; i++) {
            int kind = i;
            cheers[i] = addRenderableWidget(new NeonButton(cx - total / 2 + i * (bw + gap), cy, bw, 14,
                    Component.literal(Cheers.label(i)), Cheers.color(i),
                    () -> cheer(kind)));
        }

        /* The betting line near the bottom: stake | beats | short. The tags show the pool sizes. */
        int by = height - 34;
        // The three buttons with two 4-pixel gaps are 62+4+84+4+84 = 238 wide. Starting at cx -
        // 119 centers them.
        int x = cx - 119;
        stakeButton = addRenderableWidget(new NeonButton(x, by, 62, 14, stakeLabel(), 0xFFFFD54F,
                this::nextStake));
        beatsButton = addRenderableWidget(new NeonButton(x + 66, by, 84, 14,
                Component.translatable("minigamesarcade.spectate.bet.beats"), 0xFF39FF6A,
                () -> bet(SpectateNetworking.SIDE_BEATS)).tag(() -> poolBeats > 0 ? String.valueOf(poolBeats) : ""));
        shortButton = addRenderableWidget(new NeonButton(x + 154, by, 84, 14,
                Component.translatable("minigamesarcade.spectate.bet.short"), 0xFFFF3EC8,
                () -> bet(SpectateNetworking.SIDE_SHORT)).tag(() -> poolShort > 0 ? String.valueOf(poolShort) : ""));
    }

    private Component stakeLabel() {
        return Component.translatable("minigamesarcade.spectate.bet.stake", ArcadeEconomy.BET_STAKES[stake]);
    }

    private void nextStake() {
        // Stepping past the last stake wraps back to index 0.
        stake = (stake + 1) % ArcadeEconomy.BET_STAKES.length;
        stakeButton.setMessage(stakeLabel());
    }

    private void cheer(int kind) {
        if (!ended) {
            ClientPlayNetworking.send(new SpectateNetworking.CheerPayload(kind));
        }
    }

    private void bet(int side) {
        // This sends the stake amount, not its index.
        ClientPlayNetworking.send(new SpectateNetworking.BetPayload(side, ArcadeEconomy.BET_STAKES[stake]));
    }

    /** Whether betting is open by the local clock; only gates the display and the buttons. */
    private boolean betsOpen(long now) {
        // The server decides whether a bet is accepted. This check only controls the display and
        // the buttons.
        return !ended && phase == SpectateNetworking.BETS_OPEN && now < betDeadlineMs;
    }

    /** Keys 1-6 send the matching cheer. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Digit keys have consecutive codes, so '1'..'6' map to cheer kinds 0..5.
        int k = event.key() - 49; // 49 = key code of '1'
        if (k >= 0 && k < ArcadeEconomy.CHEER_KINDS) {
            cheer(k);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        /* Closing the screen stops watching. */
        if (minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new SpectateNetworking.UnwatchPayload(false));
        }
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        long now = System.currentTimeMillis();

        /* --- the live monitor feed --- */
        StreamClient.pump(pos);
        StreamClient.Feed feed = StreamClient.lastFeed(pos);

        int areaW = width - 24;
        int areaH = height - 38 - FOOTER;
        // With no feed yet, a 4:3 placeholder area is laid out for the noise.
        int fw = feed != null ? feed.w : 4;
        int fh = feed != null ? feed.h : 3;
        float scale = Math.min(areaW / (float) fw, areaH / (float) fh);
        /* Snap the scale so each feed pixel covers a whole number of window pixels, when possible. */
        if (minecraft != null) {
            int guiScale = Math.max(1, minecraft.getWindow().getGuiScale());
            // Example: scale 2.7 at GUI scale 2 gives whole = 5, so scale becomes 2.5 and each
            // feed pixel is exactly 5 window pixels. If the feed is larger than the window (whole
            // < 1), the fractional scale is kept.
            int whole = (int) Math.floor(scale * guiScale);
            if (whole >= 1) {
                scale = whole / (float) guiScale;
            }
        }
        // The clamp keeps the drawn size at least 1 even for a tiny scale.
        int dw = Math.max(1, Math.round(fw * scale));
        int dh = Math.max(1, Math.round(fh * scale));
        int x0 = (width - dw) / 2;
        int y0 = 30 + (areaH - dh) / 2;

        /* The monitor frame: dark collar, rainbow outline and a black screen behind the feed. */
        graphics.fill(x0 - 8, y0 - 8, x0 + dw + 8, y0 + dh + 8, 0xFF16121E);
        graphics.fill(x0 - 6, y0 - 6, x0 + dw + 6, y0 + dh + 6, 0xFF2A2236);
        graphics.outline(x0 - 8, y0 - 8, dw + 16, dh + 16, ArcadeFrame.rainbow(now, 0));
        graphics.fill(x0 - 1, y0 - 1, x0 + dw + 1, y0 + dh + 1, 0xFF000000);

        /* The feed is live if a frame arrived within the last 1.5 s; otherwise, or once ended, it is dimmed. */
        boolean live = feed != null && (now - feed.lastMs) < StreamClient.LIVE_MS;
        if (feed != null) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(x0, y0);
            graphics.pose().scale(scale, scale);
            graphics.blit(RenderPipelines.GUI_TEXTURED, feed.id,
                    0, 0, 0, 0, fw, fh, fw, fh, live && !ended ? 0xFFFFFFFF : 0xFF8A8A8A);
            graphics.pose().popMatrix();
        } else {
            /* No feed yet: static noise and a tuning message. */
            for (int y = 0; y < dh; y += 3) {
                for (int x = 0; x < dw; x += 3) {
                    // The fractional part of a scaled sine lies in (-1, 1), so v is -254..254
                    // before the next line.
                    int v = (int) ((Math.sin(x * 12.9898 + y * 78.233 + now * 0.05) * 43758.5453) % 1 * 255);
                    // This gives grey levels of 20..104, dark but never black. Each noise cell is
                    // 3x3 pixels.
                    v = (Math.abs(v) / 3) + 20;
                    graphics.fill(x0 + x, y0 + y, x0 + x + 3, y0 + y + 3, 0xFF000000 | v << 16 | v << 8 | v);
                }
            }
            ArcadeFrame.scaledText(graphics, font,
                    Component.translatable("minigamesarcade.spectate.tuning").getString(),
                    width / 2f, y0 + dh / 2f - 4, 1f, 0xFFE6ECFF, true);
        }

        // The blink toggles every 500 ms.
        boolean blink = (now / 500) % 2 == 0;
        /* Status tag: ENDED, or LIVE with a dot that blinks while the feed is fresh. */
        if (ended) {
            ArcadeFrame.scaledText(graphics, font,
                    Component.translatable("minigamesarcade.spectate.ended_tag").getString(),
                    x0 + 18, 10, 0.8f, 0xFF8A93A8, false);
        } else {
            graphics.fill(x0, 11, x0 + 5, 16, live && blink ? 0xFFFF3A3A : 0xFF6A1A1A);
            ArcadeFrame.scaledText(graphics, font, "LIVE", x0 + 18, 10, 0.8f,
                    live ? 0xFFFF5A5A : 0xFF8A93A8, true);
        }

        // The feed's own game key takes precedence. An empty key falls back to the one given at
        // open, and if that is also empty no name is shown.
        String key = feed != null && !feed.game.isEmpty() ? feed.game : game;
        String gameName = key.isEmpty() ? "" : Component.translatable(key).getString();
        ArcadeFrame.scaledText(graphics, font,
                Component.translatable("minigamesarcade.spectate.watching", player).getString(),
                width / 2f, 8, 1f, 0xFFFFD54F, true);
        ArcadeFrame.scaledText(graphics, font, gameName, width / 2f, 20, 0.8f, 0xFF3EF0FF, true);
        /* Viewer count, right-aligned above the monitor. */
        if (feed != null && feed.watchers > 0) {
            String w = Component.translatable("minigamesarcade.spectate.viewers", feed.watchers).getString();
            ArcadeFrame.scaledText(graphics, font, w, x0 + dw - font.width(w) * 0.4f, 10, 0.8f,
                    0xFFE6ECFF, true);
        }

        if (ended) {
            int cy = y0 + dh / 2;
            graphics.fill(x0, cy - 14, x0 + dw, cy + 14, 0xC0100A16);
            ArcadeFrame.scaledText(graphics, font,
                    Component.translatable("minigamesarcade.spectate.ended", player).getString(),
                    width / 2f, cy - 4, 1f, 0xFFFFB74D, true);
        } else if (feed != null && !live && (now - openedMs) > 2000) {
            graphics.fill(x0, y0 + dh - 13, x0 + dw, y0 + dh, 0xA0100A16);
            ArcadeFrame.scaledText(graphics, font,
                    Component.translatable("minigamesarcade.spectate.paused").getString(),
                    width / 2f, y0 + dh - 10, 0.75f, 0xFF8A93A8, false);
        }

        /* --- the betting line --- */
        boolean open = betsOpen(now);
        // Loose tickets and vouchers both count toward affording the selected stake.
        int wallet = ClientArcadeState.looseTickets() + ClientArcadeState.voucherTotal();
        for (NeonButton b : cheers) {
            if (b != null) {
                b.active = !ended;
            }
        }
        // The buttons are created in init(). The null check covers a render before that has run.
        // The three bet buttons are always created together.
        if (stakeButton != null) {
            boolean afford = wallet >= ArcadeEconomy.BET_STAKES[stake];
            stakeButton.active = !ended;
            beatsButton.active = open && afford;
            shortButton.active = open && afford;
        }
        drawBetLine(graphics, now, open);

        ArcadeFrame.scaledText(graphics, font,
                Component.translatable("minigamesarcade.spectate.hint").getString(),
                width / 2f, height - 12, 0.6f, 0xFF8A93A8, false);

        // Widgets are drawn last so they sit on top of the monitor and frame.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Betting status line, in order of priority:
     *   1. a recent result (for RESULT_MS): void refund, or beat/short with the amount won or lost;
     *   2. betting open: countdown and the best score to beat;
     *   3. a round running: our stakes, or that betting is locked;
     *   4. idle.
     */
    private void drawBetLine(GuiGraphicsExtractor graphics, long now, boolean open) {
        String line;
        int color;

        // The -1 sentinel means no result yet. A result has priority over every other state for
        // RESULT_MS.
        if (resultMs >= 0 && now - resultMs < RESULT_MS) {
            if (result == SpectateNetworking.RESULT_VOID) {
                line = Component.translatable("minigamesarcade.spectate.bet.line_void", paid).getString();
                color = 0xFFE6ECFF;
            } else {
                String what = Component.translatable(result == SpectateNetworking.RESULT_BEAT
                        ? "minigamesarcade.spectate.bet.line_beat"
                        : "minigamesarcade.spectate.bet.line_short", player).getString();
                // A win shows the payout, and a loss shows what we had staked.
                String mine = Component.translatable(paid > 0
                        ? "minigamesarcade.spectate.bet.line_won"
                        : "minigamesarcade.spectate.bet.line_lost", paid > 0 ? paid : staked).getString();
                line = what + "  " + mine;
                color = paid > 0 ? 0xFFFFD54F : 0xFFFF5252;
            }
        } else if (open) {
            long left = Math.max(0, betDeadlineMs - now);
            line = Component.translatable(best > 0
                            ? "minigamesarcade.spectate.bet.line_open"
                            : "minigamesarcade.spectate.bet.line_open_first",
                    (left + 999) / 1000, best).getString();
            // The line alternates between two colors every 400 ms while betting is open.
            color = (now / 400) % 2 == 0 ? 0xFF39FF6A : 0xFFE6ECFF;
        } else if (phase != 0 && !ended) {
            line = myBeats + myShort > 0
                    ? Component.translatable("minigamesarcade.spectate.bet.line_riding",
                            myBeats, myShort, best).getString()
                    : Component.translatable("minigamesarcade.spectate.bet.line_locked", best).getString();
            color = myBeats + myShort > 0 ? 0xFFFFB74D : 0xFF8A93A8;
        } else {
            line = Component.translatable("minigamesarcade.spectate.bet.line_idle").getString();
            color = 0xFF8A93A8;
        }
        ArcadeFrame.scaledText(graphics, font, line, width / 2f, height - 45, 0.7f, color, false);
    }
}
