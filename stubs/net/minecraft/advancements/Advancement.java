// Stand-in for Minecraft's Advancement: parent, display and criteria; requirements are groups of criteria, each group needing one.
package net.minecraft.advancements;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Map<String, Criterion> criteria,
                          List<List<String>> requirements) {
    public Advancement {
        requirements = requirements.stream().map(List::copyOf).toList();
    }

    /** Every group holds one criterion: all criteria are needed. */
    public static List<List<String>> allOf(List<String> criteria) {
        return criteria.stream().map(List::of).toList();
    }
}
