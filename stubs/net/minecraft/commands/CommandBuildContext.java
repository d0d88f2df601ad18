// Stand-in for Minecraft's CommandBuildContext: the registry access handed to command registration (holds nothing here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
