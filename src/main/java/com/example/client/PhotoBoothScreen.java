/*
 * Runs the photo booth menu on a fixed 300 by 196 canvas that is scaled down to fit small windows;
 * drawing and mouse input are both converted through uiScale, so widgets placed in canvas units
 * line up with clicks. The player picks a frame style and single or strip, and shoot() checks
 * funds locally, sends a StartPayload and switches to WAITING, which hides the menu buttons. The
 * server's BeginPayload comes back through onBegin(), which either shows an error and returns to
 * MENU or closes the screen and hands the payload and style to PhotoSession. The preview print is
 * built from cached sample images framed in the current style with today's date.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PhotoFrames;
import com.example.network.PhotoNetworking;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * The photo booth menu: pick a frame style and single or strip, pay, and ask the server to start a
 * shoot. Once the server accepts, the screen closes and {@link PhotoSession} takes over.
 */
public class PhotoBoothScreen extends Screen {

    private static final int W = 300;
    private static final int H = 196;

    /**
     * Day, month and two-digit year in the root locale; the date below is taken once when the
     * screen is created, so preview frames and caption agree for its whole life.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.ROOT);

    private final BlockPos pos;

    /**
     * MENU shows the controls; WAITING covers the time between sending a start request and
     * receiving the server's answer.
     */
    private enum State { MENU, WAITING }

    private State state = State.MENU;
    private int style;
    private boolean strip;
    private final String date = LocalDate.now().format(STAMP);

    /** Sample prints, loaded lazily, and their framed copies for the current style. */
    private final byte[][] samples = new byte[4][];
    /**
     * Indexed by preview slot 0 to 3; the unframed samples are kept apart so a style change only
     * reframes them, and a sampleStyle of -1 forces the first fill.
     */
    private final byte[][] framed = new byte[4][];
    private int sampleStyle = -1;

    private String message = "";
    private int messageColor = 0xFFE6ECFF;
    /**
     * Time of the last say() call; the footer shows that message for 3000 ms after it.
     */
    private long messageMs;

    private float uiScale = 1f;
    private int left;
    private int top;

    private NeonButton styleButton;
    private NeonButton singleButton;
    private NeonButton stripButton;
    private NeonButton shootButton;

    public PhotoBoothScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.photo_booth"));
        this.pos = pos;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.photo." + key, args).getString();
    }

    private int cost() {
        return strip ? ArcadeEconomy.PHOTO_STRIP_COST : ArcadeEconomy.PHOTO_COST;
    }

    /**
     * Free play skips the wallet check; this is only a local check, and a server answer of
     * NO_FUNDS is still handled in onBegin().
     */
    private boolean canPay() {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= cost();
    }

    private boolean free() {
        return ClientArcadeState.freePlay();
    }

    private String styleName() {
        return tr("style." + PhotoFrames.styleKey(style));
    }

    @Override
    protected void init() {
        // The scale fits the canvas with a 4-pixel margin on each side, clamped to 0.30 through 1,
        // so it never enlarges; for a 250 by 400 window it is min(242/300, 392/196) = 0.807,
        // giving vw = 310 and left = 5 in canvas units.
        uiScale = Math.max(0.30f, Math.min(1f, Math.min((width - 8f) / W, (height - 8f) / H)));
        int vw = Math.round(width / uiScale);
        int vh = Math.round(height / uiScale);
        left = (vw - W) / 2;
        top = (vh - H) / 2;

        int px = left + 12;
        int py = top + 34;

        // The label starts empty and updateButtons() fills it with the current style name.
        styleButton = addRenderableWidget(new NeonButton(px, py + 118, 120, 16,
                Component.literal(""), 0xFF3EF0FF, () -> cycleStyle(1)));

        int rx = left + 150;
        // The price tag is given as a supplier so it can show FREE or the cost according to free
        // play when it is read.
        singleButton = addRenderableWidget(new NeonButton(rx, py + 30, 136, 18,
                Component.literal(tr("single")), 0xFFFFD54F, () -> setStrip(false))
                .tag(() -> free() ? "FREE" : String.valueOf(ArcadeEconomy.PHOTO_COST)));
        stripButton = addRenderableWidget(new NeonButton(rx, py + 52, 136, 18,
                Component.literal(tr("strip", ArcadeEconomy.PHOTO_STRIP_SHOTS)), 0xFFFF3EC8, () -> setStrip(true))
                .tag(() -> free() ? "FREE" : String.valueOf(ArcadeEconomy.PHOTO_STRIP_COST)));
        shootButton = addRenderableWidget(new NeonButton(rx, py + 86, 136, 24,
                Component.literal(tr("shoot")), 0xFF39FF6A, this::shoot));
        updateButtons();
    }

    private void updateButtons() {
        // Skips work before init() has created the buttons.
        if (styleButton == null) {
            return;
        }
        boolean menu = state == State.MENU;
        styleButton.visible = menu;
        styleButton.setMessage(Component.literal("< " + styleName() + " >"));
        singleButton.visible = menu;
        stripButton.visible = menu;
        shootButton.visible = menu;
        // The shutter's active flag reflects canPay() only at this call; drawSelection() checks
        // again every frame for its overlay.
        shootButton.active = canPay();
    }

    private void cycleStyle(int dir) {
        // floorMod keeps the index in range when stepping back; with n styles, style 0 minus 1
        // becomes n - 1.
        style = Math.floorMod(style + dir, PhotoFrames.styles());
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.4f);
        updateButtons();
    }

    private void setStrip(boolean strip) {
        this.strip = strip;
        play(SoundEvents.NOTE_BLOCK_HAT.value(), strip ? 1.4f : 1.1f, 0.5f);
        updateButtons();
    }

    private void setState(State s) {
        state = s;
        updateButtons();
    }

    private void say(String text, int color) {
        this.message = text;
        this.messageColor = color;
        this.messageMs = ArcadeFrame.now();
    }

    /** The shutter: asks the server to start a shoot if the player can pay. */
    private void shoot() {
        // Presses while a request is pending or a photo session is running are ignored, so only
        // one start request is out at a time.
        if (state != State.MENU || PhotoSession.active()) {
            return;
        }
        if (!canPay()) {
            say(tr("need_tokens", cost()), 0xFFFFB74D);
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            return;
        }
        ClientPlayNetworking.send(new PhotoNetworking.StartPayload(pos, style, strip));
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.5f);
        setState(State.WAITING);
    }

    // ------------------------------------------------------------------
    //  Session
    // ------------------------------------------------------------------

    /** The server's answer to a start request. */
    public void onBegin(PhotoNetworking.BeginPayload p) {
        // An answer that arrives when no request is pending is not acted on; if it reports a
        // started session (OK or FREE), its token is sent back in a CancelPayload to cancel that
        // session.
        if (state != State.WAITING) {
            // No longer waiting: cancel a session the server has started.
            if (p.status() == PhotoNetworking.OK || p.status() == PhotoNetworking.FREE) {
                ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(p.token()));
            }
            return;
        }
        if (p.status() != PhotoNetworking.OK && p.status() != PhotoNetworking.FREE) {
            // Any status other than the three named errors shows the invalid-request message.
            String key = switch (p.status()) {
                case PhotoNetworking.NO_FUNDS -> "err.funds";
                case PhotoNetworking.BUSY -> "err.busy";
                case PhotoNetworking.COOLDOWN -> "err.cooldown";
                default -> "err.invalid";
            };
            say(tr(key), 0xFFFFB74D);
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            setState(State.MENU);
            return;
        }
        // Hand over to the camera session.
        minecraft.gui.setScreen(null);
        PhotoSession.start(minecraft, pos, p, style);
    }

    // ------------------------------------------------------------------
    //  Input (coordinates scaled to the canvas)
    // ------------------------------------------------------------------

    private MouseButtonEvent toCanvas(MouseButtonEvent e) {
        // Dividing by uiScale turns window coordinates into the canvas coordinates used for the
        // widget positions in init().
        return new MouseButtonEvent(e.x() / uiScale, e.y() / uiScale, e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(toCanvas(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toCanvas(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return super.mouseDragged(toCanvas(event), dx / uiScale, dy / uiScale);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx / uiScale, my / uiScale);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes in any state; the style, strip and shutter keys work only in MENU, and
        // every other key goes to the default handling.
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        if (state == State.MENU) {
            if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) {
                cycleStyle(-1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_F) {
                cycleStyle(1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_M || key == GLFW.GLFW_KEY_S) {
                setStrip(!strip);
                return true;
            }
            if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                shoot();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long t = ArcadeFrame.now();
        // The whole frame is drawn in canvas space, and the mouse position is floored into the
        // same units so widget hover agrees with clicks.
        g.pose().pushMatrix();
        g.pose().scale(uiScale, uiScale);
        int vmx = (int) Math.floor(mouseX / uiScale);
        int vmy = (int) Math.floor(mouseY / uiScale);

        // The panel goes under the widgets and the selection outline over them.
        drawPanel(g, t);
        super.extractRenderState(g, vmx, vmy, a);
        drawSelection(g, t);
        g.pose().popMatrix();
    }

    /** The sample print in the chosen style, reframed whenever the style changes. */
    private byte[] preview(int i) {
        // A style change drops every framed copy but keeps the samples; each slot is then reframed
        // only when it is next drawn.
        if (sampleStyle != style) {
            Arrays.fill(framed, null);
            sampleStyle = style;
        }
        if (framed[i] == null) {
            if (samples[i] == null) {
                samples[i] = PhotoCapture.samplePhoto(i);
            }
            // The framing is applied to a clone so the stored sample stays unframed for other
            // styles; the seed 42 + i fixes each slot's result, so the preview stays the same from
            // frame to frame.
            byte[] f = samples[i].clone();
            PhotoFrames.apply(f, style, date, 42L + i);
            framed[i] = f;
        }
        return framed[i];
    }

    private void drawPanel(GuiGraphicsExtractor g, long t) {
        int x0 = left;
        int y0 = top;
        g.fillGradient(x0, y0, x0 + W, y0 + H, 0xF0201030, 0xF00C0614);
        // Seven 2-pixel stripes in alternating colours run down the left edge.
        for (int i = 0; i < 7; i++) {
            int c = (i % 2 == 0) ? 0xFFB0122E : 0xFF7A0A20;
            g.fill(x0 + i * 2, y0, x0 + i * 2 + 2, y0 + H, c);
        }
        g.outline(x0, y0, W, H, ArcadeFrame.withAlpha(0xFF3EC8, 192));

        // Chasing marquee lights along the top edge.
        for (int i = 0; i < 30; i++) {
            // The lit pattern shifts by one bulb every 140 ms, with two bulbs out of every three
            // lit.
            boolean lit = ((t / 140 + i) % 3) != 0;
            int bx = x0 + 18 + i * 9;
            g.fill(bx, y0 + 3, bx + 3, y0 + 6, lit ? 0xFFFFE07A : 0xFF5A4A20);
        }

        ArcadeFrame.neonTitle(g, font, tr("title"), x0 + W / 2f, y0 + 16, 1.4f, t);

        int px = x0 + 18;
        int py = y0 + 34;
        drawPrint(g, px, py);

        int rx = x0 + 150;
        ArcadeFrame.drawWallet(g, font, rx, py, 136, ClientArcadeState.wallet(), free());
        if (state == State.WAITING) {
            ArcadeFrame.glowTextCentered(g, font, tr("inserting"), rx + 68, py + 92, 0xFF3EF0FF, 80);
        }

        // A message shows for 3 seconds after say(); an empty or older message falls back to the
        // menu hint.
        boolean msg = ArcadeFrame.now() - messageMs < 3000 && !message.isEmpty();
        String foot = msg ? message : tr("hint.menu");
        int fw = font.width(foot);
        // Text wider than 288 pixels is shrunk to fit; a width of 360 gives 0.8, and the max of 1
        // avoids dividing by zero on an empty string.
        float sc = Math.min(1f, 288f / Math.max(1, fw));
        ArcadeFrame.scaledText(g, font, foot, x0 + W / 2f, y0 + H - 12, sc,
                msg ? messageColor : 0xFF8A93A8, false);
    }

    /** The sample print on a slightly tilted card. */
    private void drawPrint(GuiGraphicsExtractor g, int px, int py) {
        float cx = px + 54f;
        float cy = py + 56f;
        // The card turns -2.5 degrees about its centre (px + 54, py + 56) by moving there,
        // rotating and moving back.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate((float) Math.toRadians(-2.5));
        g.pose().translate(-cx, -cy);

        g.fill(px - 3, py - 1, px + 115, py + 120, 0x60000000); // tray shadow
        g.fill(px - 5, py - 5, px + 113, py + 117, 0xFFF4EEDC); // paper
        if (strip) {
            // A 2 by 2 grid of 51-pixel cells with 6-pixel gaps spans 51 + 6 + 51 = 108 pixels,
            // the same as the single print.
            int s = 51;
            for (int i = 0; i < 4; i++) {
                int ix = px + (i % 2) * (s + 6);
                int iy = py + (i / 2) * (s + 6);
                g.fill(ix - 1, iy - 1, ix + s + 1, iy + s + 1, 0xFF000000);
                PhotoTextures.draw(g, "preview" + i, preview(i), ix, iy, s);
            }
        } else {
            g.fill(px - 1, py - 1, px + 109, py + 109, 0xFF000000);
            PhotoTextures.draw(g, "preview0", preview(0), px, py, 108);
        }
        // The caption on the bottom edge, like a real print.
        String caption = styleName() + "  " + date;
        ArcadeFrame.scaledText(g, font, caption, px + 54f, py + 109.5f, 0.62f, 0xFF4A3A2A, false);
        g.pose().popMatrix();
    }

    /** Selection outline, and a dim overlay on the shutter when the player can't pay. */
    private void drawSelection(GuiGraphicsExtractor g, long t) {
        if (state != State.MENU) {
            return;
        }
        // A rainbow outline marks whichever of single or strip is chosen.
        NeonButton sel = strip ? stripButton : singleButton;
        g.outline(sel.getX() - 2, sel.getY() - 2, sel.getWidth() + 4, sel.getHeight() + 4,
                ArcadeFrame.rainbow(t, 0f));
        // The shutter is dimmed each frame while the player cannot pay, matching its inactive
        // state.
        if (!canPay()) {
            NeonButton b = shootButton;
            g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight(), 0x80200008);
        }
    }
}
