// Stand-in for Minecraft's SystemToast: a titled message of one kind, kept by the ToastManager.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public record SystemToast(SystemToastId id, Component title, @Nullable Component message) {

    public static void add(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    /** The kind of a system toast; each instance is its own kind. */
    public static class SystemToastId {
    }
}
