// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values, kept in memory.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/** A player's stats (ServerPlayer.getStats()); awardStat adds through {@link #increment}. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    /** The value of a stat; 0 when never awarded. */
    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void setValue(Stat<?> stat, int value) {
        values.put(stat, value);
    }

    /** Adds {@code amount} for {@code player} (whose counter this is), staying within int range. */
    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(stat, (int) Math.min(Integer.MAX_VALUE, (long) getValue(stat) + amount));
    }
}
