// Stand-in for Minecraft's DamageTypes: the damage kinds the host deals (a player's hit, generic, the void).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registered Holders here; Minecraft's DamageTypes holds only ResourceKeys resolved through
 * data-driven registries.
 */
public class DamageTypes {
    public static final Holder<DamageType> GENERIC = register("generic", 0.0F);
    public static final Holder<DamageType> PLAYER_ATTACK = register("player", 0.1F);
    public static final Holder<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", 0.0F);

    private static Holder<DamageType> register(String name, float exhaustion) {
        return Registry.registerForHolder(BuiltInRegistries.DAMAGE_TYPE,
                Identifier.withDefaultNamespace(name.equals("player") ? "player_attack" : name),
                new DamageType(name, exhaustion));
    }
}
