// Stand-in for Minecraft's TooltipFlag: whether tooltips are shown in advanced mode.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
