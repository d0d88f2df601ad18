// Stand-in for Minecraft's Stat: one statistic (a stat type and its value, e.g. a custom stat id) with its formatter.
package net.minecraft.stats;

/** One statistic; {@link StatType#get} makes exactly one per value, so stats compare by identity. */
public final class Stat<T> {
    private final StatType<T> type;
    private final T value;
    private final StatFormatter formatter;

    Stat(StatType<T> type, T value, StatFormatter formatter) {
        this.type = type;
        this.value = value;
        this.formatter = formatter;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public String format(int amount) {
        return formatter.format(amount);
    }

    @Override
    public String toString() {
        return "Stat{" + value + "}";
    }
}
