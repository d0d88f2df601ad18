// Stand-in for Minecraft's HoverEvent: what hovering over a piece of chat shows (here, text).
package net.minecraft.network.chat;

public interface HoverEvent {
    /** The name this action is saved under. */
    String action();

    record ShowText(Component value) implements HoverEvent {
        @Override
        public String action() {
            return "show_text";
        }
    }
}
