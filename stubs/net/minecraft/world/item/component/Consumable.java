// Stand-in for Minecraft's Consumable: how long an item takes to eat or drink and the effects applied when done.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/**
 * Keeps only the eating time and effects, without vanilla's animation, sound and particle
 * settings.
 */
public record Consumable(float consumeSeconds, List<ConsumeEffect> onConsumeEffects) {
    public static final float DEFAULT_CONSUME_SECONDS = 1.6f;

    public Consumable {
        onConsumeEffects = List.copyOf(onConsumeEffects);
    }

    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0f);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private float consumeSeconds = DEFAULT_CONSUME_SECONDS;
        private final List<ConsumeEffect> effects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Builder onConsume(ConsumeEffect effect) {
            effects.add(effect);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, effects);
        }
    }
}
