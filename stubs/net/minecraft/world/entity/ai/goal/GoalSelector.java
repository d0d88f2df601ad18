// Stand-in for Minecraft's GoalSelector: the mob's goals by priority; each tick the usable ones run, lowest number first.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    /** A goal with its priority, and whether it is running. */
    public static final class WrappedGoal {
        private final int priority;
        private final Goal goal;
        private boolean running;

        WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        public int getPriority() {
            return priority;
        }

        public boolean isRunning() {
            return running;
        }
    }

    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    /** Stops goals that may not go on, starts those that may, and ticks the running ones. */
    public void tick() {
        for (WrappedGoal g : goals) {
            if (g.running && !g.goal.canContinueToUse()) {
                g.running = false;
                g.goal.stop();
            } else if (!g.running && g.goal.canUse()) {
                g.running = true;
                g.goal.start();
            }
            if (g.running) g.goal.tick();
        }
    }
}
