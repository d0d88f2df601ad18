// Stand-in for Minecraft's AdvancementProgress: one player's criteria of one advancement; done when every requirement group has one.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jspecify.annotations.Nullable;

public final class AdvancementProgress {
    private final List<List<String>> requirements;
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

    public AdvancementProgress(List<List<String>> requirements) {
        this.requirements = requirements;
        for (List<String> group : requirements) {
            for (String name : group) {
                criteria.put(name, new CriterionProgress());
            }
        }
    }

    /** The progress of a criterion, or null if the advancement has no such criterion. */
    public @Nullable CriterionProgress getCriterion(String name) {
        return criteria.get(name);
    }

    /** Grants a criterion; false if it is unknown or already done. */
    public boolean grantProgress(String name) {
        CriterionProgress c = criteria.get(name);
        if (c == null || c.isDone()) {
            return false;
        }
        c.grant();
        return true;
    }

    /** Revokes a criterion; false if it is unknown or not done. */
    public boolean revokeProgress(String name) {
        CriterionProgress c = criteria.get(name);
        if (c == null || !c.isDone()) {
            return false;
        }
        c.revoke();
        return true;
    }

    public boolean isDone() {
        if (requirements.isEmpty()) {
            return false;
        }
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(name -> criteria.get(name).isDone())) {
                return false;
            }
        }
        return true;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> done = new ArrayList<>();
        criteria.forEach((name, c) -> {
            if (c.isDone()) done.add(name);
        });
        return done;
    }
}
