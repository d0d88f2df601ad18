// Stand-in for Minecraft's Component: chat text (literal or translatable with arguments), a style and siblings; getString() resolves keys through Language.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** This part's own text: the literal text, or the translated and filled-in string (without siblings). */
    String getContentString();

    /** The whole plain text: this part, then each sibling. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentString());
        for (Component sibling : getSiblings()) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /** A mutable copy with the same content, style and siblings. */
    MutableComponent copy();

    /** A mutable copy with the same content only. */
    MutableComponent plainCopy();

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
