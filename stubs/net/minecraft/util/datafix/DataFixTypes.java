// Stand-in for Minecraft's DataFixTypes (written by WORLD): names which data upgrader a saved file goes through; nothing is upgraded here.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_MAP_DATA
}
