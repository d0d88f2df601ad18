// Stand-in for Minecraft's CriterionProgress: whether one criterion is done, and when.
package net.minecraft.advancements;

import java.time.Instant;
import org.jspecify.annotations.Nullable;

public final class CriterionProgress {
    private @Nullable Instant obtained;

    public boolean isDone() {
        return obtained != null;
    }

    public void grant() {
        obtained = Instant.now();
    }

    public void revoke() {
        obtained = null;
    }
}
