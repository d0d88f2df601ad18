/*
 * Button widget that draws itself: a translucent plate, an accent outline, an optional small tag
 * at the right and a centred label. tag sets a supplier that is read on every draw. The tag's
 * width comes out of the label's space, and the label is shrunk to fit when it would overflow. A
 * press runs the Runnable given to the constructor.
 */
package com.example.client;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The arcade's button: a dark glass plate with a neon outline in its accent colour, the label
 * centred and an optional small tag (a price, a hotkey) on the right. Hovered it glows; inactive
 * it dims to grey.
 */
public class NeonButton extends AbstractButton {
    private final int accent;
    private final Runnable onPress;
    /**
     * Null until tag is called, in which case no tag is drawn.
     */
    private @Nullable Supplier<String> tag;

    public NeonButton(int x, int y, int w, int h, Component label, int accent, Runnable onPress) {
        super(x, y, w, h, label);
        this.accent = accent;
        this.onPress = onPress;
    }

    /** A small right-aligned tag, read each frame (empty shows nothing). */
    public NeonButton tag(Supplier<String> tag) {
        // Returns this so the call chains onto the constructor, as in new
        // NeonButton(...).tag(...).
        this.tag = tag;
        return this;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        onPress.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x0 = getX(), y0 = getY(), x1 = x0 + getWidth(), y1 = y0 + getHeight();
        // Lit only when active and hovered or focused; inactive buttons use grey for the edge and
        // the text.
        boolean lit = active && isHoveredOrFocused();
        int edge = active ? accent : 0xFF4A4A5A;

        g.fill(x0, y0, x1, y1, lit ? ArcadeFrame.withAlpha(accent, 0x50) : 0xC0101018);
        if (lit) {
            // A soft halo one pixel outside the outline.
            g.outline(x0 - 1, y0 - 1, getWidth() + 2, getHeight() + 2, ArcadeFrame.withAlpha(accent, 0x60));
        }
        g.outline(x0, y0, getWidth(), getHeight(), edge);

        String tagText = tag != null ? tag.get() : "";
        int tagW = 0;
        if (!tagText.isEmpty()) {
            // Tag width at 0.75 scale plus 4 px of padding, rounded up; the translate puts the tag
            // at the right edge, vertically centred for its smaller height.
            tagW = (int) Math.ceil(font.width(tagText) * 0.75f) + 4;
            g.pose().pushMatrix();
            g.pose().translate(x1 - tagW + 1, y0 + (getHeight() - 6) / 2f);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, tagText, 0, 0, active ? ArcadeFrame.lerpColor(accent, 0xFFFFFFFF, 0.4f) : 0xFF6A6A7A, true);
            g.pose().popMatrix();
        }

        String label = getMessage().getString();
        // The label gets what the tag leaves, less a 2 px margin on each side, and is centred in
        // that space.
        int room = getWidth() - tagW - 4;
        int textColor = !active ? 0xFF6A6A7A : lit ? 0xFFFFFFFF : ArcadeFrame.lerpColor(accent, 0xFFFFFFFF, 0.65f);
        int cx = x0 + 2 + room / 2;
        int ty = y0 + (getHeight() - 8) / 2;
        // Shrinks an overflowing label by room over its width; room 56 and a 70 px label give a
        // scale of 0.8. Requiring room > 0 keeps the scale above zero.
        if (font.width(label) > room && room > 0) {
            ArcadeFrame.scaledText(g, font, label, cx, ty + 1, room / (float) font.width(label), textColor, false);
        } else {
            g.centeredText(font, label, cx, ty, textColor);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
