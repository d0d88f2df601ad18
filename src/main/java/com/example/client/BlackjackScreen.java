package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.BlackjackRules;
import com.example.client.spectate.Streamable;
import com.example.network.BlackjackNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The blackjack cabinet: buy a hand, then <b>H</b>it / <b>S</b>tand / <b>D</b>ouble. Every card is
 * rendered client-side ({@link BlackjackRules#suit}/{@link BlackjackRules#rank} decode the code
 * the server dealt), so only hand <i>snapshots</i> ride the wire — and they slide in as
 * hand-size state changes: each card flies from the shoe to its seat as soon as the server
 * reports a bigger hand. The face-down card flips when the reveal arrives. Payouts stay
 * server-authoritative: the result banner pops a beat after the fly-in lands, on the server's
 * authoritative tally.
 */
public class BlackjackScreen extends ArcadeShopScreen implements Streamable {

    private static final int CARD_W = 24;
    private static final int CARD_H = 34;
    /** Pause between consecutive cards leaving the shoe. */
    private static final long DEAL_GAP_MS = 150L;
    /** Travel time of one card from the shoe to its seat. */
    private static final long SLIDE_MS = 190L;
    private static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    /** Suit glyphs, colored by ink below. */
    private static final String[] SUITS = {"\u2665", "\u2666", "\u2663", "\u2660"};

    /** 0 = betting, 1 = hand in progress, 2 = settled. */
    private int phase = 0;
    /** Cards the server has confirmed; the ARRIVED count animates behind its heels. */
    private List<Integer> player = new ArrayList<>();
    private List<Integer> dealer = new ArrayList<>();
    /** Fly-in start time per CONFIRMED card (parallel lists). */
    private final List<Long> playerAt = new ArrayList<>();
    private final List<Long> dealerAt = new ArrayList<>();
    /** Start of the hole card's flip, or -1 if there's nothing to flip yet. */
    private long holeFlipMs = -1L;
    private int bet;
    private int result = 0;
    private int paid;
    private boolean canDouble;
    /** When the outcome banner may pop: the hand's last fly-in, plus a reveal beat. */
    private long resultMs = -1L;
    /** Last bet tapped — SPACE/ENTER redeals it. */
    private int lastBet = ArcadeEconomy.BLACKJACK_BETS[0];
    private ItemStack token;

    private final NeonButton[] deals = new NeonButton[ArcadeEconomy.BLACKJACK_BETS.length];
    private NeonButton hit;
    private NeonButton stand;
    private NeonButton doubleDown;
    /** The outcome banner fires once per hand, after its fly-in lands. */
    private boolean announced;

    public BlackjackScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.blackjack_table"), pos);
    }

    @Override
    protected void layout(int screenW, int screenH) {
        sw = 232;
        sh = 154;
    }

    @Override
    protected void init() {
        super.init();
        token = new ItemStack(ArcadeEconomy.playItem());
        int by = y0 + 118;
        int cx = x0 + sw / 2;
        int n = deals.length;
        int bw = 68, gap = 5;
        // Centers the row of bet buttons. With three bets the row is 3*68 + 2*5 = 214 px wide, so
        // it starts 107 px left of center.
        int left = cx - (n * bw + (n - 1) * gap) / 2;
        for (int i = 0; i < n; i++) {
            final int amount = ArcadeEconomy.BLACKJACK_BETS[i];
            deals[i] = addRenderableWidget(new NeonButton(left + i * (bw + gap), by, bw, 15,
                    Component.translatable("minigamesarcade.blackjack.deal"),
                    i == 0 ? 0xFF39FF6A : i == 1 ? 0xFF3EF0FF : 0xFFFF3EC8,
                    () -> deal(amount)).tag(() -> ClientArcadeState.freePlay()
                            ? "FREE" : String.valueOf(amount)));
        }
        // Hit, Stand and Double reuse the first three bet slots. The two rows never show at once,
        // because visibility switches on phase.
        hit = addRenderableWidget(new NeonButton(left, by, bw, 15,
                Component.translatable("minigamesarcade.blackjack.hit"), 0xFF39FF6A, () -> send(BlackjackNetworking.ACTION_HIT))
                .tag(() -> "H"));
        stand = addRenderableWidget(new NeonButton(left + bw + gap, by, bw, 15,
                Component.translatable("minigamesarcade.blackjack.stand"), 0xFF3EF0FF, () -> send(BlackjackNetworking.ACTION_STAND))
                .tag(() -> "S"));
        doubleDown = addRenderableWidget(new NeonButton(left + 2 * (bw + gap), by, bw, 15,
                Component.translatable("minigamesarcade.blackjack.double"), 0xFFFF3EC8, () -> send(BlackjackNetworking.ACTION_DOUBLE))
                .tag(() -> "D"));
        refresh();
    }

    private boolean canPay(int tokens) {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= tokens;
    }

    /** True once the last confirmed card has LANDED — only then may the player act or bet on. */
    private boolean settled(long now) {
        long last = 0L;
        for (long t : playerAt) last = Math.max(last, t);
        for (long t : dealerAt) last = Math.max(last, t);
        // With no cards timed, last is 0, so this is true as soon as now is at least 190.
        return now >= last + SLIDE_MS;
    }

    private void refresh() {
        // refresh() can be reached before init() has built the buttons. Until then there is
        // nothing to update.
        if (hit == null) return;
        boolean playing = phase == BlackjackNetworking.PHASE_PLAYING;
        boolean ready = settled(ArcadeFrame.now());
        for (int i = 0; i < deals.length; i++) {
            deals[i].visible = !playing;
            // Bet buttons stay disabled until the previous hand's cards have landed and the bet is
            // affordable.
            deals[i].active = !playing && ready
                    && canPay(ArcadeEconomy.BLACKJACK_BETS[i]);
        }
        hit.visible = playing;
        stand.visible = playing;
        doubleDown.visible = playing;
        hit.active = playing && ready;
        stand.active = playing && ready;
        // A double stakes the bet again, so the wallet must cover one more bet.
        doubleDown.active = playing && ready && canDouble && canPay(bet);
    }

    private void deal(int amount) {
        lastBet = amount;
        ClientPlayNetworking.send(new BlackjackNetworking.ActionPayload(pos, BlackjackNetworking.ACTION_DEAL, amount));
    }

    private void send(int action) {
        ClientPlayNetworking.send(new BlackjackNetworking.ActionPayload(pos, action, 0));
    }

    public void onState(BlackjackNetworking.StatePayload payload) {
        long now = ArcadeFrame.now();
        List<Integer> mine = BlackjackNetworking.StatePayload.cards(payload.player());
        List<Integer> theirs = BlackjackNetworking.StatePayload.cards(payload.dealer());
        // Returns before any state is copied, so the table stays as it was. Mid-hand the shortfall
        // is the current bet, which is what a double costs. Otherwise it is the bet the player
        // just tried to deal.
        if (payload.result() == BlackjackNetworking.RESULT_NO_FUNDS) {
            buzz();
            status(Component.translatable("minigamesarcade.coin.need",
                    payload.phase() == BlackjackNetworking.PHASE_PLAYING ? bet : lastBet).getString(), 0xFFFFB74D);
            return;
        }
        // A brand-new hand (nothing dealt yet): wipe the table for the fly-in.
        if (phase != BlackjackNetworking.PHASE_PLAYING || mine.isEmpty()) {
            playerAt.clear();
            dealerAt.clear();
            holeFlipMs = -1L;
        }
        // Every card that just appeared leaves the shoe a beat after the previous one — a
        // batched dealer draw (second card + hits, or the play-out) flies out one at a time.
        long next = Math.max(now, lastStart() + DEAL_GAP_MS);
        int a = playerAt.size(), b = dealerAt.size();
        while (a < mine.size() || b < theirs.size()) {
            // Deals alternate, player first: a player card goes out while the player has no more
            // started cards than the dealer, or once the dealer's new cards are used up. From an
            // empty table with two cards each, the starts are player at t, dealer at t+150, player
            // at t+300 and dealer at t+450.
            if (a < mine.size() && (a <= b || b >= theirs.size())) {
                playerAt.add(next);
                a++;
            } else {
                dealerAt.add(next);
                b++;
            }
            next += DEAL_GAP_MS;
        }
        // The reveal: dealer slot 1 went hidden -> real mid-hand.
        if (dealer.size() >= 2 && theirs.size() >= 2
                && dealer.get(1) < 0 && theirs.get(1) >= 0) {
            holeFlipMs = now;
        }
        player = mine;
        dealer = theirs;
        phase = payload.phase();
        bet = payload.bet();
        canDouble = payload.canDouble();
        if (payload.phase() == BlackjackNetworking.PHASE_OVER) {
            result = payload.result();
            paid = payload.paid();
            // The banner waits for the last card to land, plus 120 ms. If the last fly-in starts
            // at 1000, the banner pops at 1310.
            resultMs = lastStart() + SLIDE_MS + 120L;
        } else {
            result = 0;
            resultMs = -1L;
        }
        // Every packet re-arms the banner, but it only pops once a result is set and resultMs has
        // passed.
        announced = false;
        refresh();
    }

    /** Latest CONFIRMED fly-in start, or 0 — when the last card appears. */
    private long lastStart() {
        long last = 0L;
        for (long t : playerAt) last = Math.max(last, t);
        for (long t : dealerAt) last = Math.max(last, t);
        return last;
    }

    /** The outcomes that pay out. */
    private boolean won() {
        return result == BlackjackNetworking.RESULT_BLACKJACK
                || result == BlackjackNetworking.RESULT_WIN
                || result == BlackjackNetworking.RESULT_DEALER_BUST;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        boolean playing = phase == BlackjackNetworking.PHASE_PLAYING;
        if (playing && hit != null) {
            if (key == GLFW.GLFW_KEY_H && hit.active) {
                send(BlackjackNetworking.ACTION_HIT);
                return true;
            }
            if (key == GLFW.GLFW_KEY_S && stand.active) {
                send(BlackjackNetworking.ACTION_STAND);
                return true;
            }
            if (key == GLFW.GLFW_KEY_D && doubleDown.active) {
                send(BlackjackNetworking.ACTION_DOUBLE);
                return true;
            }
        } else if ((key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER)
                && settled(ArcadeFrame.now()) && canPay(lastBet)) {
            deal(lastBet);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Tell the server the table screen closed (action 4).
        if (minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new BlackjackNetworking.ActionPayload(
                    pos, BlackjackNetworking.ACTION_LEAVE, 0));
        }
        super.removed();
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        g.fillGradient(x0, y0, x0 + sw, y0 + sh, 0xFF14582F, 0xFF0C3A1E);
        ArcadeFrame.scaledText(g, font,
                Component.translatable("minigamesarcade.blackjack.rules").getString(),
                cx, y0 + 58, 0.6F, 0xFFB8E0C0, false);

        // The shoe: a small dealbox at the table's top-right corner — the cards' source.
        int shoeX = x0 + sw - 34, shoeY = y0 + 6;
        g.fill(shoeX, shoeY, shoeX + 26, shoeY + 16, 0xFF101016);
        g.outline(shoeX, shoeY, 26, 16, 0xFF4A4A5A);
        g.fill(shoeX + 3, shoeY + 11, shoeX + 23, shoeY + 14, 0xFFE8283A);

        // Whether a hand is on the table is decided by the player hand alone.
        boolean dealt = !player.isEmpty();
        int dy = y0 + 18, py = y0 + 74;
        if (dealt) {
            hand(g, now, dealer, dealerAt, cx, dy, shoeX, shoeY, true);
            hand(g, now, player, playerAt, cx, py, shoeX, shoeY, false);
            // Totals count only what has ARRIVED — the count never runs ahead of the cards.
            int shownDealer = BlackjackRules.total(landed(dealer, dealerAt, now));
            int shownMine = BlackjackRules.total(landed(player, playerAt, now));
            ArcadeFrame.scaledText(g, font, Component.translatable(
                    "minigamesarcade.blackjack.dealer", shownDealer).getString(),
                    x0 + 30, dy + 12, 0.75F, 0xFFE6ECFF, false);
            // Red above 21, gold at exactly 21.
            int mineColor = shownMine > 21 ? 0xFFFF5252
                    : (shownMine == 21 ? 0xFFFFD54F : 0xFFE6ECFF);
            ArcadeFrame.scaledText(g, font, Component.translatable(
                    "minigamesarcade.blackjack.you", shownMine).getString(),
                    x0 + 30, py + 12, 0.75F, mineColor, false);
            // The bet rides the felt beside the player's hand, chip style.
            ArcadeFrame.disc(g, x0 + sw - 26, py + 14, 7F, 0xFF101018);
            ArcadeFrame.disc(g, x0 + sw - 26, py + 14, 6F, 0xFFE8283A);
            ArcadeFrame.scaledText(g, font, String.valueOf(bet), x0 + sw - 26, py + 11, 0.75F, 0xFFFFFFFF, false);
        } else {
            ArcadeFrame.neonTitle(g, font, Component.translatable(
                    "minigamesarcade.blackjack.title").getString(), cx, y0 + 30, 1.4F, now);
            ArcadeFrame.scaledText(g, font, Component.translatable(
                    "minigamesarcade.blackjack.pick").getString(), cx, y0 + 84, 0.8F, 0xFFE6ECFF, false);
        }

        // The outcome banner waits until the last card has LANDED — the result arrives in the
        // same packet the reveal slides start, so without this it would pop before anything moves.
        if (result != 0 && resultMs >= 0L && now >= resultMs) {
            // Effects fire once per banner. The banner itself keeps drawing every frame.
            if (!announced) {
                announced = true;
                if (won()) {
                    confetti(result == BlackjackNetworking.RESULT_BLACKJACK ? 60 : 24);
                    ui(result == BlackjackNetworking.RESULT_BLACKJACK
                            ? SoundEvents.PLAYER_LEVELUP
                            : SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2F, 0.6F);
                } else if (result != BlackjackNetworking.RESULT_PUSH) {
                    shake();
                }
            }
            String line = Component.translatable(
                    "minigamesarcade.blackjack.result." + result, paid).getString();
            int color = won() ? 0xFFFFD54F
                    : (result == BlackjackNetworking.RESULT_PUSH ? 0xFFE6ECFF : 0xFFFF5252);
            // The banner grows from 0 to full scale over 160 ms.
            float pop = Math.min(1F, (now - resultMs) / 160F);
            // Half-width of the text at half scale, grown by pop, plus 8 px padding on each side.
            int w = (int) (font.width(line) * 0.5F * pop) + 8;
            g.fill(cx - w, y0 + 53, cx + w, y0 + 69, 0xD0080810);
            g.outline(cx - w, y0 + 53, w * 2, 16, ArcadeFrame.withAlpha(color, 192));
            ArcadeFrame.scaledText(g, font, line, cx, y0 + 57, pop, color, true);
        }
    }

    /** The confirmed subset of {@code cards} whose slide has landed. */
    private List<Integer> landed(List<Integer> cards, List<Long> at, long now) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            // A card with no recorded start counts as landed, so the total never leaves it out.
            if (i >= at.size() || now >= at.get(i) + SLIDE_MS) out.add(cards.get(i));
        }
        return out;
    }

    /** Draws a hand centered on {@code cx} at row {@code y}; cards still to land fly from the shoe. */
    private void hand(GuiGraphicsExtractor g, long now, List<Integer> cards, List<Long> at,
                      int cx, int y, int shoeX, int shoeY, boolean dealerHand) {
        int n = cards.size();
        // Past five cards the spacing tightens so the hand stays inside the table.
        int spacing = n > 5 ? 14 : 20;
        // Width from the first card's left edge to the last card's right edge. It is used to
        // center the hand on cx.
        int totalW = (n - 1) * spacing + CARD_W;
        int x = cx - totalW / 2;
        for (int i = 0; i < n; i++) {
            // A card with no recorded start begins at 0, so it sits at its seat without flying.
            long start = i < at.size() ? at.get(i) : 0L;
            if (now < start) continue; // still in the shoe
            float p = Math.min(1F, (now - start) / (float) SLIDE_MS);
            // Ease-out: at p = 0.5 the card has covered 75% of the way.
            float e = 1F - (1F - p) * (1F - p); // ease-out
            float seatX = x + i * spacing;
            float cardX = shoeX + (seatX - shoeX) * e;
            float cardY = shoeY + (y - shoeY) * e;
            int card = cards.get(i);
            // The hole card turns edge-on and back when revealed, showing its back for the
            // first half of the turn.
            float widthScale = 1F;
            // The flip lasts 240 ms. At f = 0.25 the card is half its width, at f = 0.5 it is
            // edge-on, and it shows its back until then.
            if (dealerHand && i == 1 && holeFlipMs >= 0L && now - holeFlipMs < 240L) {
                float f = (now - holeFlipMs) / 240F;
                widthScale = Math.abs(1F - 2F * f); // 1 -> 0 -> 1: the edge-on turn
                if (f < 0.5F) card = BlackjackRules.HIDDEN;
            }
            card(g, cardX, cardY, card, widthScale);
        }
    }

    /** Draws one card at the given left edge (negative {@code card} = face down);
     *  {@code widthScale} < 1 squashes it for the flip. */
    private void card(GuiGraphicsExtractor g, float x, float y, int card, float widthScale) {
        g.pose().pushMatrix();
        // Translates to the card's horizontal center so that scaling in x narrows it
        // symmetrically.
        g.pose().translate(x + CARD_W / 2F, y); // flip about the card's own center line
        // Clamped above zero so the edge-on frame keeps a sliver instead of a zero scale.
        g.pose().scale(Math.max(0.05F, widthScale), 1F);
        int l = -CARD_W / 2; // local space centers x=0
        g.fill(l + 1, 1, l + CARD_W + 1, CARD_H + 1, 0x60000000); // shadow
        if (card < 0) {
            g.fill(l, 0, l + CARD_W, CARD_H, 0xFFF4F4F8); // card stock
            g.fill(l + 2, 2, l + CARD_W - 2, CARD_H - 2, 0xFFB8142E);
            for (int yy = 4; yy < CARD_H - 4; yy += 4) {
                // Every other row starts 2 px further right, which staggers the dots into a
                // checkerboard.
                for (int xx = 4 + (yy / 4 % 2) * 2; xx < CARD_W - 4; xx += 4) {
                    g.fill(l + xx, yy, l + xx + 2, yy + 2, 0xFFFF8A96);
                }
            }
        } else {
            int suit = BlackjackRules.suit(card);
            // Suits 0 and 1 (hearts, diamonds) take red ink, and suits 2 and 3 take black.
            int ink = suit < 2 ? 0xFFD81E32 : 0xFF14141C;
            g.fill(l, 0, l + CARD_W, CARD_H, 0xFFFDFDFD);
            g.outline(l, 0, CARD_W, CARD_H, 0xFFB8B8C4);
            // Relies on rank() returning 0 to 12 to index RANKS.
            String rank = RANKS[BlackjackRules.rank(card)];
            g.text(font, rank, l + 3, 3, ink, false);
            ArcadeFrame.scaledText(g, font, SUITS[suit], 0F, CARD_H / 2F - 2, 1.7F, ink, false);
        }
        g.pose().popMatrix();
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        chip(g, x0, panelTop + 2, 70, token,
                ClientArcadeState.freePlay() ? "FREE" : "x " + tokens, 0xFFFFD54F, now);
        ArcadeFrame.scaledText(g, font, Component.translatable(
                "minigamesarcade.blackjack.hint").getString(),
                x0 + sw / 2f + 36, panelTop + 9, 0.6F, 0xFF8A93A8, false);
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Hand results ride the state packets; the shared panel messages are not ours.
    }

    @Override
    public BlockPos streamPos() {
        return pos;
    }

    @Override
    public int[] streamRect() {
        // Margin around the table, never left of or above the window origin.
        int x = Math.max(0, x0 - 12);
        int y = Math.max(0, y0 - ArcadeFrame.MARQUEE_H - 10);
        // Clamped so the rectangle stays inside the window, and widened to take in the marquee
        // above and the panel below.
        return new int[]{x, y, Math.min(width - x, sw + 24), Math.min(height - y, sh + ArcadeFrame.MARQUEE_H + PANEL_H + 24)};
    }
}
