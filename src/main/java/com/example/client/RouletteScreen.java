/*
 * Client screen for a roulette table block. It draws a phase banner, a wheel ribbon that scrolls
 * under a fixed needle, and a felt of bet spots, and it lets the player stage chips locally before
 * sending them to the server. The mine array only changes when the server sends an update through
 * onMine; staged is edited by clicks and cleared by the Clear button, by a closed status, or when
 * the table starts spinning. Each frame, drawContents reads the table's phase, number and timing
 * from the block entity, and it turns buttons on or off to match. The Bet and Spin buttons send
 * the Commit and Spin payloads.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.RouletteRules;
import com.example.block.entity.RouletteBlockEntity;
import com.example.client.spectate.Streamable;
import com.example.network.RouletteNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class RouletteScreen extends ArcadeShopScreen implements Streamable {
    private static final int CELL_W = 16;
    private static final int CELL_H = 14;
    private static final int ROW_H = 12;
    private static final int COL_W = 20;
    private static final float RIBBON_LEAD = 70f;

    /** My chips on the felt, and wagers I've queued but not committed yet. */
    private final int[] mine = new int[RouletteRules.SPOTS];
    private final int[] staged = new int[RouletteRules.SPOTS];
    /**
     * Index into ArcadeEconomy.ROULETTE_CHIPS for the chip size currently selected; it starts at 0
     * and nextChip cycles it.
     */
    private int chip;
    private ItemStack token;
    private NeonButton chipButton, clearButton, betButton, spinButton;
    // Top-left of the felt, set in init().
    private int gx, gy;
    /** Last server game-time value and the local instant it was seen, to interpolate the spin. */
    private long seenGameTime = -1, seenGameTimeMs;
    /**
     * Phase seen on the previous frame, starting at -1 so the first frame always counts as a
     * change; drawContents uses it to run one-off effects once per transition.
     */
    private int lastPhase = -1;

    public RouletteScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.roulette_table"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // The panel size is fixed at 252 by 152 whatever the window size; init derives the felt
        // and button positions from it.
        sw = 252;
        sh = 152;
    }

    @Override
    protected void init() {
        super.init();
        token = new ItemStack(ArcadeEconomy.playItem());
        // The felt is 228 wide: a 16-wide zero column, 12 number columns of 16, and a 20-wide 2:1
        // column. Centring it in 252 puts gx at x0 + 12.
        gx = x0 + (sw - 228) / 2;
        gy = y0 + 42;
        int by = y0 + 114;
        int x = x0 + 8;
        chipButton = addRenderableWidget(new NeonButton(x, by, 58, 14,
                chipLabel(), 0xFFFFD54F, this::nextChip));
        clearButton = addRenderableWidget(new NeonButton(x + 62, by, 52, 14,
                Component.translatable("minigamesarcade.roulette.clear"), 0xFFFF3EC8, this::clearStaged));
        betButton = addRenderableWidget(new NeonButton(x + 118, by, 62, 14,
                Component.translatable("minigamesarcade.roulette.bet"), 0xFF39FF6A,
                this::commit).tag(() -> stagedTotal() > 0 ? String.valueOf(stagedTotal()) : ""));
        spinButton = addRenderableWidget(new NeonButton(x + 184, by, 52, 14,
                Component.translatable("minigamesarcade.roulette.spin"), 0xFF3EF0FF,
                () -> ClientPlayNetworking.send(new RouletteNetworking.SpinPayload(pos))));
    }

    private Component chipLabel() {
        return Component.translatable("minigamesarcade.roulette.chip",
                ArcadeEconomy.ROULETTE_CHIPS[chip]);
    }

    private void nextChip() {
        // Wraps to the first chip size after the last one.
        chip = (chip + 1) % ArcadeEconomy.ROULETTE_CHIPS.length;
        chipButton.setMessage(chipLabel());
    }

    private void clearStaged() {
        Arrays.fill(staged, 0);
    }

    private int stagedTotal() {
        int n = 0;
        for (int v : staged) n += v;
        return n;
    }

    private int mineTotal() {
        int n = 0;
        for (int v : mine) n += v;
        return n;
    }

    /** Send everything staged to the server as one CommitPayload, each entry packed as spot << 8 | amount. */
    private void commit() {
        List<Integer> chips = new ArrayList<>();
        // Packs the spot into the upper bits and the amount into the low eight. For example, 25 on
        // spot 17 becomes 17 * 256 + 25 = 4377. Spots with nothing staged are skipped.
        for (int s = 0; s < RouletteRules.SPOTS; s++)
            if (staged[s] > 0) chips.add(s << 8 | staged[s]);
        // Nothing is sent when no chips are staged. The staged array is not cleared here; it stays
        // until a later onMine update or a phase change.
        if (!chips.isEmpty()) ClientPlayNetworking.send(new RouletteNetworking.CommitPayload(pos, chips));
    }

    private @Nullable RouletteBlockEntity table() {
        // Null when there is no client or level, or when the block at pos is not a roulette table.
        // Callers must handle null.
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof RouletteBlockEntity be ? be : null;
    }

    private boolean open() {
        RouletteBlockEntity be = table();
        // Wagers may be placed only while the table is idle or taking bets. A missing table counts
        // as closed.
        return be != null && (be.phase() == RouletteBlockEntity.IDLE
                || be.phase() == RouletteBlockEntity.BETTING);
    }

    /** Adopt the server's view of my chips; react to bust / closed / limit and to the round's outcome. */
    public void onMine(RouletteNetworking.MinePayload payload) {
        // Entries the payload lacks are filled with zero, and entries beyond SPOTS are ignored, so
        // a short or empty list clears those spots.
        for (int s = 0; s < RouletteRules.SPOTS; s++)
            mine[s] = s < payload.bets().size() ? payload.bets().get(s) : 0;
        switch (payload.status()) {
            case RouletteNetworking.NO_FUNDS -> {
                buzz();
                status(Component.translatable("minigamesarcade.roulette.no_funds").getString(), 0xFFFFB74D);
            }
            case RouletteNetworking.CLOSED -> {
                buzz();
                // Once the table reports closed, staged chips could not be committed, so they are
                // dropped.
                clearStaged();
                status(Component.translatable("minigamesarcade.roulette.closed").getString(), 0xFFFF5252);
            }
            case RouletteNetworking.LIMIT -> {
                buzz();
                status(Component.translatable("minigamesarcade.roulette.limit",
                        ArcadeEconomy.ROULETTE_MAX_PER_SPOT, ArcadeEconomy.ROULETTE_MAX_PER_ROUND).getString(), 0xFFFFB74D);
            }
            default -> {
                // A non-negative result means the round resolved. paid decides whether it is shown
                // as a win with confetti or as a loss naming the number.
                if (payload.result() >= 0) {
                    if (payload.paid() > 0) {
                        confetti(40);
                        ui(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.6f);
                        status(Component.translatable("minigamesarcade.roulette.won",
                                payload.result(), payload.paid()).getString(), 0xFFFFD54F);
                    } else
                        status(Component.translatable("minigamesarcade.roulette.lost",
                                payload.result()).getString(), 0xFF8A93A8);
                } else if (stagedTotal() > 0) {
                    // With no result, an update that arrives while chips are staged empties the
                    // staging array, so those chips stop showing as pending.
                    clearStaged();
                    ui(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5f, 0.5f);
                }
            }
        }
    }

    // --- Hit testing -----------------------------------------------------------

    /** Rect for a bet spot as {@code {x, y, w, h}}. */
    private int[] rect(int spot) {
        // nx is the left edge of the number grid, just right of the zero cell.
        int nx = gx + CELL_W;
        // Zero spans the full height of all three number rows.
        if (spot == 0) return new int[]{gx, gy, CELL_W, 3 * CELL_H};
        if (spot < 37) {
            // Numbers run up each column. Spot 1 is col 0, row 2 (the bottom), spot 3 is col 0,
            // row 0, and spot 36 is col 11, row 0.
            int col = (spot - 1) / 3, row = 2 - (spot - 1) % 3;
            return new int[]{nx + col * CELL_W, gy + row * CELL_H, CELL_W, CELL_H};
        }
        if (spot >= 46) {
            // Column bets sit right of the grid, bottom-up: spot 46 gets row 2 and spot 48 gets
            // row 0.
            int row = 2 - (spot - 46);
            return new int[]{nx + 12 * CELL_W, gy + row * CELL_H, COL_W,
                    CELL_H};
        }
        // Dozens 43 to 45 sit in a row under the grid, each four cells wide; spot 44 starts at nx
        // + 64.
        if (spot >= 43) return new int[]{nx + (spot - 43) * 4 * CELL_W,
                gy + 3 * CELL_H, 4 * CELL_W, ROW_H};
        // Even-money spots sit in one row below the dozens, each two cells wide.
        int slot = switch (spot) {
            case 37 -> 2;
            case 38 -> 3;
            case 39 -> 4;
            case 40 -> 1;
            case 41 -> 0;
            default -> 5;
        };
        // For example, spot 37 maps to slot 2 and gets x = nx + 64. Any spot not listed, 42
        // included, takes the last slot.
        return new int[]{nx + slot * 2 * CELL_W, gy + 3 * CELL_H + ROW_H, 2 * CELL_W, ROW_H};
    }

    private int spotAt(double mx, double my) {
        for (int s = 0; s < RouletteRules.SPOTS; s++) {
            int[] r = rect(s);
            // The right and bottom edges are exclusive, so a shared border belongs to the next
            // cell. The first match in spot order wins, and -1 means the point is off the felt.
            if (mx >= r[0] && my >= r[1] && mx < r[0] + r[2] && my < r[1] + r[3]) return s;
        }
        return -1;
    }

    private String label(int spot) {
        if (spot < 37) return String.valueOf(spot);
        if (spot >= 46) return "2:1";
        if (spot >= 43)
            return Component.translatable("minigamesarcade.roulette.dozen." + (spot - 43))
                    .getString();
        return Component.translatable("minigamesarcade.roulette.spot." + spot).getString();
    }

    private static int fill(int spot) {
        if (spot == 0) return 0xFF1E8A4A;
        // Numbers take red or black from RouletteRules.red. Spots 37 and 38 copy those two
        // colours; every other outside spot gets a darker green than zero.
        if (spot < 37) return RouletteRules.red(spot) ? 0xFFB01C2C : 0xFF15131C;
        if (spot == 37) return 0xFFB01C2C;
        if (spot == 38) return 0xFF15131C;
        return 0xFF14582F;
    }

    // --- Input -----------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int spot = spotAt(event.x(), event.y());
        // Only the left and right buttons act on the felt. Any other click, or a click off the
        // felt, goes to the superclass.
        if (spot >= 0 && (event.button() == 0 || event.button() == 1)) {
            if (!open()) {
                buzz();
                status(Component.translatable("minigamesarcade.roulette.closed").getString(), 0xFFFF5252);
                // The click is consumed even when rejected, so it does not reach widgets
                // underneath.
                return true;
            }
            int size = ArcadeEconomy.ROULETTE_CHIPS[chip];
            if (event.button() == 1) { // right-click → lift one chip back off
                if (staged[spot] > 0) {
                    // Right-click lifts one chip of the current size and never drops below zero.
                    // For example, 5 staged with a 10 chip leaves 0.
                    staged[spot] = Math.max(0, staged[spot] - size);
                    ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f, 0.5f);
                }
                return true;
            }
            // Chips already in the pot and chips staged both count toward the round limit.
            int down = mineTotal() + stagedTotal();
            // Check the spot and table limits and the wallet before staging the chip.
            boolean canPay = ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= stagedTotal() + size;
            // The per-spot limit adds the committed, staged and new amounts on this spot.
            if (mine[spot] + staged[spot] + size > ArcadeEconomy.ROULETTE_MAX_PER_SPOT
                    || down + size > ArcadeEconomy.ROULETTE_MAX_PER_ROUND) {
                buzz();
                status(Component.translatable("minigamesarcade.roulette.limit",
                        ArcadeEconomy.ROULETTE_MAX_PER_SPOT, ArcadeEconomy.ROULETTE_MAX_PER_ROUND).getString(), 0xFFFFB74D);
            } else if (!canPay) {
                buzz();
                status(Component.translatable("minigamesarcade.roulette.no_funds").getString(), 0xFFFFB74D);
            } else {
                staged[spot] += size;
                ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.7f, 0.6f);
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    // --- Rendering -------------------------------------------------------------

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        RouletteBlockEntity be = table();
        int phase = be == null ? 0 : be.phase();
        long gameTime = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
        int number = be == null ? -1 : be.number();
        boolean landed = phase == RouletteBlockEntity.RESULT;
        // Records the wall-clock time whenever the game tick changes, so the spin can interpolate
        // between ticks.
        if (gameTime != seenGameTime) {
            seenGameTime = gameTime;
            seenGameTimeMs = now;
        }
        if (phase != lastPhase) {
            if (phase == RouletteBlockEntity.SPINNING) {
                ui(SoundEvents.NOTE_BLOCK_BELL.value(), 0.9f, 0.6f);
                // This runs once, on the frame the phase first becomes SPINNING.
                clearStaged(); // betting closed under my chips
            }
            lastPhase = phase;
        }

        int cx = x0 + sw / 2;
        // Status banner: betting countdown, live spin, then the verdict.
        String head;
        int headColor;
        if (phase == RouletteBlockEntity.BETTING && be != null) {
            // Rounds the remaining ticks up to whole seconds at 20 ticks each. For example, 21
            // ticks left gives (21 + 19) / 20 = 2, and it is floored at 0 once the deadline
            // passes.
            long secs = Math.max(0, (be.phaseEnd() - gameTime + 19) / 20);
            head = Component.translatable("minigamesarcade.roulette.board.betting", secs).getString();
            // In the last three seconds the countdown flashes red in alternating 250 ms halves.
            headColor = (secs <= 3 && (now / 250) % 2 == 0) ? 0xFFFF5252 : 0xFF39FF6A;
        } else if (phase == RouletteBlockEntity.SPINNING) {
            head = Component.translatable("minigamesarcade.roulette.board.spinning").getString();
            headColor = 0xFFFF3EC8;
        } else if (landed) {
            head = RouletteRenderer.numberName(number);
            headColor = (now / 200) % 2 == 0 ? RouletteRenderer.numberColor(number) : 0xFFFFFFFF;
        } else {
            head = Component.translatable("minigamesarcade.roulette.board.idle").getString();
            headColor = 0xFFFFD54F;
        }
        ArcadeFrame.glowTextCentered(g, font, head, cx, y0 + 5, headColor, 0x40);

        // --- Wheel ribbon with a fixed needle.
        int rx0 = x0 + 8, rx1 = x0 + sw - 8;
        int ry = y0 + 18;
        // Current ribbon offset in pockets. At rest it sits on the last number (or scrolls when
        // there is none); while spinning it decelerates onto the result pocket.
        float at;
        if (phase == RouletteBlockEntity.SPINNING && be != null) {
            // Fraction of a 50 ms tick elapsed since the tick was seen, capped at 1 so a stall
            // does not overshoot.
            float partial = Math.min(1f, (now - seenGameTimeMs) / 50f);
            float u = Math.max(0f, Math.min(1f, (gameTime - be.phaseStart() + partial)
                    / ArcadeEconomy.ROULETTE_SPIN_TICKS));
            // Quadratic ease-out: u = 0.5 becomes 0.75, so the ribbon slows as it nears the
            // result.
            u = 1 - (1 - u) * (1 - u);
            // The ribbon starts RIBBON_LEAD pockets before the result and lands on it exactly at u
            // = 1. At eased 0.75 it is still 17.5 pockets short.
            at = RouletteRules.pocket(number) - RIBBON_LEAD * (1 - u);
        } else if (number >= 0)
            at = RouletteRules.pocket(number);
        else
            at = (now % 37_000) / 1000f; // screensaver: one pocket a second
        g.fill(rx0, ry, rx1, ry + 18, 0xFF07060C);
        // Clips the 19 drawn pockets to the ribbon box so partly scrolled ones at the ends are cut
        // off.
        g.enableScissor(rx0, ry, rx1, ry + 18);
        int base = (int) Math.floor(at);
        float frac = at - base;
        for (int k = -9; k <= 9; k++) {
            // floorMod wraps negative and large offsets around the 37-pocket wheel.
            int n = RouletteRules.WHEEL[Math.floorMod(base + k, 37)];
            // At frac 0, pocket k = 0 spans cx - 8 to cx + 8, exactly between the two needle bars.
            float x = cx + (k - frac) * CELL_W - CELL_W / 2f;
            // Only the centre pocket flashes white, and only after the ball has landed.
            boolean hit = k == 0 && landed && (now / 200) % 2 == 0;
            g.fill((int) x + 1, ry + 2, (int) x + CELL_W - 1, ry + 16,
                    hit ? 0xFFFFFFFF : (n == 0 ? 0xFF1E8A4A : RouletteRules.red(n) ? 0xFFB01C2C : 0xFF1C1A24));
            ArcadeFrame.scaledText(g, font, String.valueOf(n), (int) x + CELL_W / 2, ry + 6, 0.75f,
                    hit ? 0xFF101010 : 0xFFFFFFFF, false);
        }
        g.disableScissor();
        g.outline(rx0, ry, rx1 - rx0, 18, ArcadeFrame.withAlpha(0xFFFFD54F, 0xA0));
        // Fixed needle over the center pocket — this is what the eye reads as "where".
        g.fill(cx - 9, ry - 1, cx - 8, ry + 19, 0xFFFFD54F);
        g.fill(cx + 8, ry - 1, cx + 9, ry + 19, 0xFFFFD54F);

        // --- Felt.
        int hover = open() ? spotAt(mouseX, mouseY) : -1;
        for (int s = 0; s < RouletteRules.SPOTS; s++) {
            int[] r = rect(s);
            boolean win = landed && number >= 0 && RouletteRules.wins(s, number);
            int fill = fill(s);
            // Winning spots flash on a 200 ms beat and take priority over the hover tint.
            if (win && (now / 200) % 2 == 0) fill = ArcadeFrame.lerpColor(fill, 0xFFFFFFFF, 0.55f);
            else if (s == hover) fill = ArcadeFrame.lerpColor(fill, 0xFFFFFFFF, 0.22f);
            g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], fill);
            // The outline is one pixel larger than the cell, so neighbouring cells share border
            // lines.
            g.outline(r[0], r[1], r[2] + 1, r[3] + 1, win ? 0xFFFFD54F : 0xFFE8D9A0);
            ArcadeFrame.scaledText(g, font, label(s), r[0] + r[2] / 2f, r[1] + r[3] / 2f - 3f,
                    s < 37 ? 0.75f : 0.6f, 0xFFFFFFFF, false);
        }
        // --- Chips: committed gold beside a pulsing accent for the ones not yet in the pot.
        for (int s = 0; s < RouletteRules.SPOTS; s++) {
            if (mine[s] == 0 && staged[s] == 0) continue;
            int[] r = rect(s);
            // Chips sit near the bottom-right corner of their spot. When a spot has both kinds,
            // the committed chip moves 9 pixels left so the staged one stays visible.
            float px = r[0] + r[2] - 5.5f, py = r[1] + r[3] - 5f;
            boolean both = mine[s] > 0 && staged[s] > 0;
            if (mine[s] > 0) chip(g, both ? px - 9 : px, py, mine[s], 0xFFFFC93C, 0xFF7A4A10);
            if (staged[s] > 0) {
                int pulse = ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFFFFFF,
                        0.3f + 0.3f * (float) Math.sin(now / 140.0));
                chip(g, px, py, staged[s], pulse, 0xFF0A4A5A);
            }
        }

        // Readout line: what the hovered spot pays, or the table's players and pot.
        if (hover >= 0)
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.roulette.pays",
                            RouletteRules.pays(hover)).getString(),
                    cx, y0 + 106, 0.6f, 0xFF8A93A8, false);
        else if (be != null && be.players() > 0)
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.roulette.board.pot",
                            be.players(), be.pot()).getString(),
                    cx, y0 + 106, 0.6f, 0xFF8A93A8, false);

        // Buttons follow the phase; Spin needs the betting phase and chips of mine down.
        boolean open = open();
        chipButton.active = open;
        clearButton.active = open && stagedTotal() > 0;
        betButton.active = open && stagedTotal() > 0;
        // Spin needs the betting phase and at least one committed chip; staged chips alone are not
        // enough.
        spinButton.active = phase == RouletteBlockEntity.BETTING && mineTotal() > 0;
    }

    /** A round chip: dark rim, colored body, amount in ink. */
    private void chip(GuiGraphicsExtractor g, float x, float y, int amount, int color, int ink) {
        ArcadeFrame.disc(g, x, y, 4.6f, 0xFF101018);
        ArcadeFrame.disc(g, x, y, 3.9f, color);
        ArcadeFrame.scaledText(g, font, String.valueOf(amount), x, y - 2.4f, 0.6f, ink, false);
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        // The token icon shows FREE in free play, otherwise the player's count of the play item.
        chip(g, x0, panelTop + 2, 70, token,
                ClientArcadeState.freePlay() ? "FREE" : "x " + tokens, 0xFFFFD54F, now);
        String down = Component.translatable("minigamesarcade.roulette.down", mineTotal()).getString();
        ArcadeFrame.scaledText(g, font, down, x0 + sw / 2f, panelTop + 5, 0.7f,
                mineTotal() > 0 ? 0xFFFFD54F : 0xFF8A93A8, false);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.roulette.hint").getString(),
                x0 + sw / 2f + 36, panelTop + 15, 0.5f, 0xFF8A93A8, false);
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Shop results have nothing to show on this table.
    }

    @Override
    public BlockPos streamPos() {
        return pos;
    }

    @Override
    public int[] streamRect() {
        // Grows the panel by 12 pixels on each side, 32 above and 42 below, and clamps the origin
        // at zero and the size to the screen edges.
        int x = Math.max(0, x0 - 12), y = Math.max(0, y0 - 22 - 10);
        return new int[]{x, y, Math.min(width - x, sw + 24), Math.min(height - y, sh + 22 + 28 + 24)};
    }
}
