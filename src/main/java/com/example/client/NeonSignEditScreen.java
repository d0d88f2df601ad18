/*
 * Edits a neon sign's two text lines and its colour locally, and sends them only when confirmed.
 * keyPressed routes the keys: Enter calls done, which sends an EditSignPayload and closes; Tab, Up
 * and Down toggle the edited line; Backspace deletes. Esc or the Cancel button close without
 * sending. Typed characters arrive through charTyped, and the Swatch buttons write the shared
 * color field. The panel redraws the sign preview from these fields every frame.
 */
package com.example.client;

import com.example.network.DecorNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The neon sign editor: type the two lines (Tab or the arrow keys switch line), pick a colour
 * from the swatches, then Done (or Enter) sends the sign back to the server. Esc leaves the
 * sign as it was.
 */
public class NeonSignEditScreen extends Screen {
    /** The neon colours a sign can take (RGB). */
    public static final int[] PALETTE = {
            0xFF3EC8, 0x3EF0FF, 0xB46CFF, 0x39FF6A, 0xFFE04A, 0xFF9A2E, 0xFF5252, 0x4AA8FF, 0xF4F4F4
    };

    /**
     * Panel size, plus swatch size and spacing, in px.
     */
    private static final int PANEL_W = 220;
    private static final int PANEL_H = 132;
    private static final int SWATCH = 14;
    private static final int SWATCH_GAP = 4;

    private final BlockPos pos;
    /**
     * Current text of both lines, edited in place and sent as is by done.
     */
    private final String[] lines = new String[2];
    private int color;
    /** The line being typed into, 0 or 1. */
    private int editing;
    private int x0;
    private int y0;

    public NeonSignEditScreen(BlockPos pos, String line1, String line2, int color) {
        super(Component.translatable("minigamesarcade.neon_sign.title"));
        this.pos = pos;
        this.lines[0] = line1;
        this.lines[1] = line2;
        // Stored without alpha; the drawing code ORs 0xFF000000 back in.
        this.color = color & 0xFFFFFF;
    }

    /** The text of line {@code i} (0 or 1) as typed so far. */
    public String line(int i) {
        return lines[i];
    }

    /** The chosen colour (RGB). */
    public int color() {
        return color;
    }

    @Override
    protected void init() {
        // Centres the panel; recomputed each time init runs.
        x0 = (width - PANEL_W) / 2;
        y0 = (height - PANEL_H) / 2;
        // Swatch row width is 9 x 14 + 8 x 4 = 158 px, so the row starts 31 px in from the panel's
        // left edge.
        int rowW = PALETTE.length * SWATCH + (PALETTE.length - 1) * SWATCH_GAP;
        int sx = x0 + (PANEL_W - rowW) / 2;
        for (int rgb : PALETTE) {
            addRenderableWidget(new Swatch(sx, y0 + 78, rgb));
            sx += SWATCH + SWATCH_GAP;
        }
        int cx = x0 + PANEL_W / 2;
        addRenderableWidget(new NeonButton(cx - 94, y0 + PANEL_H - 24, 88, 16,
                Component.translatable("minigamesarcade.neon_sign.done"), ArcadeFrame.NEON_GREEN, this::done));
        addRenderableWidget(new NeonButton(cx + 6, y0 + PANEL_H - 24, 88, 16,
                Component.translatable("minigamesarcade.neon_sign.cancel"), ArcadeFrame.RED, this::onClose));
    }

    /** Sends the text and colour to the server and closes. */
    private void done() {
        // Sends the lines and colour exactly as held, then closes; no check happens here beyond
        // what charTyped enforced while typing.
        ClientPlayNetworking.send(new DecorNetworking.EditSignPayload(pos, lines[0], lines[1], color));
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> done();
            case GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> editing = 1 - editing;
            case GLFW.GLFW_KEY_BACKSPACE -> {
                String s = lines[editing];
                // Removes the last code point rather than the last char, so a surrogate pair is
                // deleted whole.
                if (!s.isEmpty()) lines[editing] = s.substring(0, s.offsetByCodePoints(s.length(), -1));
            }
            default -> {
                // Only Esc goes on: a space must type, not press a focused swatch.
                return event.isEscape() && super.keyPressed(event);
            }
        }
        // Reports handled keys as consumed so no other handler acts on them.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        // Rejects control characters, DEL, the section sign that Minecraft uses for formatting
        // codes, and invalid code points; returning false leaves them unhandled.
        if (c < ' ' || c == 127 || c == '\u00a7' || !Character.isValidCodePoint(c)) {
            return false;
        }
        String s = lines[editing];
        // The limit counts code points, the same unit backspace removes; a character past MAX_LINE
        // is swallowed rather than added.
        if (s.codePointCount(0, s.length()) < DecorNetworking.MAX_LINE) {
            lines[editing] = s + Character.toString(c);
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Does not pause a single-player game while the sign is edited.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x90000000);
        g.fillGradient(x0, y0, x0 + PANEL_W, y0 + PANEL_H, 0xF0201034, 0xF00C0616);
        // The outline takes the chosen colour, so it changes as swatches are picked.
        g.outline(x0, y0, PANEL_W, PANEL_H, ArcadeFrame.withAlpha(0xFF000000 | color, 0xC0));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = x0 + PANEL_W / 2;
        ArcadeFrame.glowTextCentered(g, font, title.getString(), cx, y0 + 6, ArcadeFrame.NEON_CYAN, 64);

        // The sign as it will look: two glowing lines, the one being typed marked and with a cursor.
        int argb = 0xFF000000 | color;
        // The cursor blinks in 400 ms halves.
        boolean blink = ArcadeFrame.now() / 400 % 2 == 0;
        for (int i = 0; i < 2; i++) {
            int ly = y0 + 26 + i * 20;
            g.fill(x0 + 20, ly - 4, x0 + PANEL_W - 20, ly + 12, 0xC0050308);
            if (i == editing) {
                g.outline(x0 + 20, ly - 4, PANEL_W - 40, 16, ArcadeFrame.withAlpha(argb, 0x80));
            }
            // The underscore cursor shows only on the line being edited.
            String shown = lines[i] + (i == editing && blink ? "_" : "");
            ArcadeFrame.glowTextCentered(g, font, shown, cx, ly, argb, 96);
        }
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.neon_sign.hint").getString(),
                cx, y0 + 68, 0.6f, ArcadeFrame.TEXT_DIM, false);
    }

    /** One colour to pick; the chosen one is ringed in white. */
    private final class Swatch extends AbstractButton {
        private final int rgb;

        Swatch(int x, int y, int rgb) {
            // The label is the colour as six hex digits and is narrated as the title.
            super(x, y, SWATCH, SWATCH, Component.literal(String.format("#%06X", rgb)));
            this.rgb = rgb;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // Writes the screen's colour; the ring, outline and preview follow on the next frame.
            color = rgb;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
            g.fill(x, y, x + getWidth(), y + getHeight(), 0xFF000000 | rgb);
            // The selected swatch gets a white ring 2 px outside it; a hovered or focused one gets
            // a fainter ring 1 px out.
            if (color == rgb) {
                g.outline(x - 2, y - 2, getWidth() + 4, getHeight() + 4, 0xFFFFFFFF);
            } else if (isHoveredOrFocused()) {
                g.outline(x - 1, y - 1, getWidth() + 2, getHeight() + 2, 0xA0FFFFFF);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
        }
    }
}
