/*
 * Builds and draws the arcade cabinet's game-select menu: init lays out the cabinet, an optional
 * prize board to its right and a two-column grid of game buttons plus a duel button, all from the
 * current window size. tick and the render pass read ClientArcadeState each frame, so the enabled
 * buttons, coin prompt, daily line and jackpot follow the wallet live. The game whose scores and
 * prize board are shown comes from the hovered button, or else rotates through the catalogue every
 * four seconds. The screen also reports its cabinet position and on-screen rectangle to spectators
 * through Streamable.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.spectate.Streamable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Cabinet menu: pick a game, see the daily challenge, the jackpot and the top scores. */
public class ArcadeMenuScreen extends Screen implements Streamable {

    private static final int SCREEN_W = 220;
    private static final int MAX_SCREEN_H = 192;
    /**
     * Recomputed in init to fit the window, so it is only valid after init has run.
     */
    private int screenH = MAX_SCREEN_H;
    private static final int PANEL_H = 28;
    private static final int BOARD_W = 98;

    private final BlockPos cabinetPos;
    private int x0;
    private int y0;
    /**
     * Stays -1 when the window is too narrow for the prize board, and the render pass then skips
     * drawing it.
     */
    private int boardX = -1;
    private final List<NeonButton> gameButtons = new ArrayList<>();
    private ArcadeGame shown = ArcadeGame.SNAKE;
    /**
     * Time the current game took the table; the carousel advances once this is more than 4000 ms
     * old.
     */
    private long shownSinceMs = ArcadeFrame.now();
    private final long openedMs = ArcadeFrame.now();
    private int buttonsBottom;
    private NeonButton duelButton;

    public ArcadeMenuScreen(BlockPos cabinetPos) {
        super(Component.translatable("minigamesarcade.menu.title"));
        this.cabinetPos = cabinetPos;
    }

    /** The screen a catalogue entry opens. */
    public static Screen gameScreen(ArcadeGame game, BlockPos pos) {
        Screen screen = switch (game) {
            case SNAKE -> new SnakeScreen(pos);
            case BLOCK_DROP -> new BlockDropScreen(pos);
            case REACTION_RUSH -> new ReactionRushScreen(pos);
            case MOB_WHACK -> new MobWhackScreen(pos);
            case DUCK_HUNT -> new DuckHuntScreen(pos);
            case CREEPER_DEFUSE -> new CreeperDefuseScreen(pos);
            case MINECART_RUSH -> new MinecartRushScreen(pos);
            case PEARL_PONG -> new PearlPongScreen(pos);
            case GARDEN_DEFENSE -> null;
            case BLOCK_STACKER -> new StackerScreen(pos, true);
            case FLAPPY_PHANTOM -> new FlappyPhantomScreen(pos);
            case BLOCK_SLAYER -> new BlockSlayerScreen(pos);
            case BEAR_SNIP -> new BearSnipScreen(pos);
            case BEELINE -> new BeelineScreen(pos);
        };
        return screen;
    }

    @Override
    protected void init() {
        // Clamps the tube height to between 150 and 192 after room for margins and the panel: a
        // height of 240 gives 240-72=168, while 200 gives 128 and is lifted to 150.
        screenH = Math.max(150, Math.min(MAX_SCREEN_H, this.height - 22 - PANEL_H - 22));
        int cabinetW = SCREEN_W + 16;
        // The board needs 360 px of width in all (236 cabinet, 10 gap, 98 board, 16 margin), and
        // totalW then becomes 344 so both pieces centre together.
        boolean board = this.width >= cabinetW + 10 + BOARD_W + 16;
        int totalW = cabinetW + (board ? BOARD_W + 10 : 0);
        int left = this.width / 2 - totalW / 2;
        x0 = left + 8;
        int totalH = 28 + screenH + PANEL_H + 6;
        // Centres the whole cabinet vertically but never above y=4, then moves below the marquee
        // to reach the top of the glass.
        y0 = Math.max(4, this.height / 2 - totalH / 2) + ArcadeFrame.MARQUEE_H + 6;
        boardX = board ? x0 + SCREEN_W + 8 + 10 : -1;

        gameButtons.clear();
        int bw = 101;
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // Squeeze the grid when there are many games so it never overruns the panel.
        int bh = games.length > 10 ? 13 : 15;
        int gap = 3;
        for (int i = 0; i < games.length; i++) {
            ArcadeGame game = games[i];
            int col = i % 2;
            int row = i / 2;
            // Columns start at x0+6 and x0+113, so the right column ends at x0+214, inside the
            // 220-wide tube.
            int bx = x0 + 6 + col * (bw + 6);
            // The odd game out spans both columns so the grid stays tidy.
            int w = bw;
            if (i == games.length - 1 && games.length % 2 == 1) w = bw * 2 + 6;
            int by = y0 + 15 + row * (bh + gap);
            NeonButton b = addRenderableWidget(new NeonButton(bx, by, w, bh,
                    Component.translatable(game.titleKey() + ".short"), game.accent(), () -> open(game))
                    .tag(() -> ClientArcadeState.freePlay()
                            ? Component.translatable("minigamesarcade.coin.free_tag").getString()
                            : Component.translatable("minigamesarcade.coin.cost",
                                    game.cost()).getString()));
            // Buttons start disabled when the player cannot play that game, and tick keeps this
            // current.
            b.active = ClientArcadeState.canPlay(game);
            gameButtons.add(b);
        }
        // Counts rows by rounding up, so 13 games give 7 rows of 16 px and the duel button lands
        // at y0+127.
        buttonsBottom = y0 + 15 + ((games.length + 1) / 2) * (bh + gap);
        int dw = 120;
        duelButton = addRenderableWidget(new NeonButton(x0 + SCREEN_W / 2 - dw / 2, buttonsBottom,
                dw, 14, Component.translatable("minigamesarcade.menu.duel"), 0xFFFF3EC8,
                () -> minecraft.gui.setScreen(new DuelLobbyScreen(cabinetPos)))
                .tag(() -> Component.translatable("minigamesarcade.menu.duel_tag").getString()));
    }

    private void open(ArcadeGame game) {
        // Never send the client to a game it cannot play.
        if (!ClientArcadeState.canPlay(game)) return;
        minecraft.gui.setScreen(gameScreen(game, cabinetPos));
    }

    @Override
    public void tick() {
        super.tick();
        // The wallet can change while the menu is open; keep the buttons' enabled state current.
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // Bounded by both lists so a catalogue that differs from the built buttons cannot index
        // past either one.
        for (int i = 0; i < gameButtons.size() && i < games.length; i++) {
            gameButtons.get(i).active = ClientArcadeState.canPlay(games[i]);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        boolean free = ClientArcadeState.freePlay();
        int wallet = ClientArcadeState.wallet();

        // Whatever is hovered drives the score table; otherwise it carousels through the games.
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        ArcadeGame hovered = null;
        for (int i = 0; i < gameButtons.size(); i++) {
            NeonButton b = gameButtons.get(i);
            // Buttons were added in catalogue order, so button i maps to games[i].
            if (b.isHoveredOrFocused()) hovered = games[i];
        }
        if (hovered != null) {
            if (hovered != shown) { shown = hovered; shownSinceMs = now; }
        } else if (now - shownSinceMs > 4000L) {
            // Steps to the next game and wraps; if the shown game is missing from the catalogue,
            // indexOf gives -1 and the carousel starts over at the first game.
            shown = games[(Arrays.asList(games).indexOf(shown) + 1) % games.length];
            shownSinceMs = now;
        }
        boolean canPlayShown = ClientArcadeState.canPlay(shown);

        int x1 = x0 + SCREEN_W;
        int y1 = y0 + screenH;
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1, this.title.getString(), PANEL_H);
        int cx = x0 + SCREEN_W / 2;

        // Power-on flash: a white band opens out over the first ~260ms.
        long sinceOpen = now - openedMs;
        if (sinceOpen < 260) {
            float p = sinceOpen / 260f;
            // The band grows from nothing to full height while fading: at 130 ms p is 0.5, so the
            // band is half the tube tall at alpha 48.
            int bandH = (int) (screenH * p);
            g.fill(x0, y0 + screenH / 2 - bandH / 2, x1, y0 + screenH / 2 + bandH / 2,
                    ArcadeFrame.withAlpha(0xFFFFFF, (int) (96 * (1f - p))));
        }

        // Faint grid inside the tube so the glass reads as a screen, not a void.
        for (int gx = x0 + 10; gx < x1; gx += 10) g.fill(gx, y0, gx + 1, y1, 0x0839FF6A);
        for (int gy = y0 + 10; gy < y1; gy += 10) g.fill(x0, gy, x1, gy + 1, 0x0839FF6A);

        ArcadeFrame.glowTextCentered(g, font,
                Component.translatable("minigamesarcade.menu.select").getString(), cx, y0 + 5, 0xFF3EF0FF, 64);

        // Daily challenge line, with the streak appended when there is one.
        int infoY = buttonsBottom + 18;
        ArcadeGame daily = ClientArcadeState.dailyGame();
        if (daily != null) {
            boolean done = ClientArcadeState.dailyDone();
            String dailyText = Component.translatable(
                    done ? "minigamesarcade.daily.menu_done" : "minigamesarcade.daily.menu",
                    Component.translatable(daily.titleKey() + ".short"),
                    ClientArcadeState.dailyTarget(), ClientArcadeState.dailyBonus()).getString();
            int streak = ClientArcadeState.dailyStreak();
            if (streak > 0)
                dailyText += "  " + Component.translatable("minigamesarcade.daily.streak", streak).getString();
            // Shrinks overlong text to fit 212 px: a 300 px line scales to about 0.71, then the
            // 0.85 text size applies on top.
            float ds = font.width(dailyText) > SCREEN_W - 8 ? (SCREEN_W - 8f) / font.width(dailyText) : 1f;
            ArcadeFrame.scaledText(g, font, dailyText, cx, infoY, ds * 0.85f,
                    done ? 0xFF39FF6A : ArcadeFrame.lerpColor(daily.accent(), 0xFFFFFFFF, 0.3f), true);
            infoY += 11;
        }

        // The jackpot pool, kept visible even while the carousel shows another game.
        int pot = ClientArcadeState.pot();
        if (pot > 0) {
            String potText = Component.translatable("minigamesarcade.jackpot.pot", pot).getString();
            // Gently pulsing rainbow text.
            float pulse = 1f + 0.05f * (float) Math.sin(now / 140.0);
            ArcadeFrame.scaledText(g, font, potText, cx, infoY, 0.85f * pulse,
                    ArcadeFrame.rainbow(now, 0f), true);
        } else if (!canPlayShown) {
            boolean blink = (now / 450) % 2 == 0;
            String need = Component.translatable("minigamesarcade.coin.need", shown.cost()).getString();
            g.centeredText(font, need, cx, infoY, blink ? 0xFFFFB74D : 0xFFB07A30);
        }

        // Top-score table for the carousel game, centred — shown only when it fits.
        int tableY = infoY + 11;
        // The table is drawn only if at least 52 px remain between its top and the bottom of the
        // tube, so short windows drop it rather than overflow.
        boolean roomForTable = y0 + screenH - tableY >= 52;
        String header = Component.translatable("minigamesarcade.menu.top_game",
                        Component.translatable(shown.titleKey())).getString();
        if (roomForTable) {
            ArcadeFrame.glowTextCentered(g, font, header, cx, tableY, shown.accent(), 48);
            g.pose().pushMatrix();
            // The table is drawn at the origin inside a translated, 0.8-scaled pose, and the pop
            // restores the pose for the widgets drawn next.
            g.pose().translate(cx, tableY + 11);
            g.pose().scale(0.8f, 0.8f);
            ArcadeFrame.drawScoreTable(g, font, ClientArcadeState.scores(cabinetPos, shown),
                    0, 0, -1);
            g.pose().popMatrix();
        }

        // Widgets draw after the text and before the CRT overlay, so the scanlines also cover the
        // buttons.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // CRT overlay over the glass.
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);

        // Panel below the tube with wallet, coin slot and the exit hint.
        int pTop = y1 + 6;
        ArcadeFrame.drawWallet(g, font, x0, pTop + 2, 58, wallet, free);
        // The coin slot reflects the shown game, hovered or from the carousel, not every game.
        ArcadeFrame.drawCoinSlot(g, font, cx + 14, pTop + 2, canPlayShown, free, false, shown.cost());
        String hint = Component.translatable("minigamesarcade.menu.esc").getString();
        g.pose().pushMatrix();
        // Places the 0.75-scaled hint so its right edge ends 1 px inside the tube's right edge.
        g.pose().translate(x1 - font.width(hint) * 0.75f - 1, pTop + 9);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, hint, 0, 0, 0xFF8A93A8, true);
        g.pose().popMatrix();

        if (boardX >= 0) {
            ArcadeFrame.drawPrizeBoard(g, font, shown, boardX, y0 - 4, BOARD_W, -1, free);
        }
    }

    @Override
    public void onClose() {
        // The UI click plays before the screen closes.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), 0.8f, 0.4f));
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public BlockPos streamPos() {
        return cabinetPos;
    }

    @Override
    public int[] streamRect() {
        return ArcadeFrame.cabinetRect(x0, y0, x0 + SCREEN_W, y0 + screenH, PANEL_H, this.width, this.height);
    }
}
