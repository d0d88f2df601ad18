// Stand-in for Minecraft's Abilities: a player's creative/flying flags.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Invulnerable to ordinary damage. */
    public boolean invulnerable;
    public boolean flying;
    /** Creative: blocks break at once and items are not used up. */
    public boolean instabuild;
    public boolean mayBuild = true;
}
