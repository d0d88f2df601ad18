// Stand-in for Minecraft's Stats: the stat types the mod uses (custom stats, keyed by their registered ids).
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    /** Custom stats: ids registered in BuiltInRegistries.CUSTOM_STAT. */
    public static final StatType<Identifier> CUSTOM = new StatType<>();

    private Stats() {
    }
}
