// Stand-in for Minecraft's FormattedCharSequence: text laid out for drawing, here just its plain characters.
package net.minecraft.util;

/** Text in display order; only its characters are kept, since nothing draws here. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The characters, in display order, without styles. */
    String plainText();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
