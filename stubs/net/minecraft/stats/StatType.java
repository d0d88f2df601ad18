// Stand-in for Minecraft's StatType: a kind of statistic, holding one Stat per value (e.g. per custom stat id).
package net.minecraft.stats;

import java.util.LinkedHashMap;
import java.util.Map;

/** Makes and keeps the stats of one kind. */
public final class StatType<T> {
    private final Map<T, Stat<T>> stats = new LinkedHashMap<>();

    /** The stat for {@code value}, made with {@code formatter} the first time. */
    public synchronized Stat<T> get(T value, StatFormatter formatter) {
        // Looks values up by equals; Minecraft's StatType keys its map by identity.
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v, formatter));
    }

    public Stat<T> get(T value) {
        return get(value, StatFormatter.DEFAULT);
    }

}
