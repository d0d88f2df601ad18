// Stand-in for Minecraft's Consumables: ready-made consumable builders (food).
package net.minecraft.world.item.component;

public final class Consumables {
    private Consumables() {
    }

    /** Eaten in the default 1.6 seconds, with no effects yet. */
    public static Consumable.Builder defaultFood() {
        return Consumable.builder().consumeSeconds(Consumable.DEFAULT_CONSUME_SECONDS);
    }
}
