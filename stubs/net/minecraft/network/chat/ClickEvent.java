// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat does (here, run a command).
package net.minecraft.network.chat;

public interface ClickEvent {
    /** The name this action is saved under. */
    String action();

    record RunCommand(String command) implements ClickEvent {
        @Override
        public String action() {
            return "run_command";
        }
    }
}
