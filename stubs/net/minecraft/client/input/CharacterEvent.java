// Stand-in for Minecraft's CharacterEvent: one typed character (code point) with modifiers.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
