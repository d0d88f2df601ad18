// Stand-in for Minecraft's StatFormatter: how a statistic's number is shown.
package net.minecraft.stats;

import java.util.Locale;

/** Turns a stat value into text. */
@FunctionalInterface
public interface StatFormatter {
    /** The plain number, with thousands separators. */
    StatFormatter DEFAULT = value -> String.format(Locale.ROOT, "%,d", value);

    String format(int value);
}
