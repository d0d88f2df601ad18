// Stand-in for Minecraft's MoverType: what drives a move(...) call.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
