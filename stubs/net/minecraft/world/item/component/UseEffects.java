// Stand-in for Minecraft's UseEffects: how using an item affects its user (sprinting allowed, vibrations, speed factor).
package net.minecraft.world.item.component;

public record UseEffects(boolean canSprint, boolean interactVibrations, float speedMultiplier) {
}
