// Stand-in for Minecraft's ToastManager: keeps every toast added, newest last, so a run can read them.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    /**
     * Never trimmed, unlike Minecraft's ToastManager, which shows a few toasts at a time and drops
     * finished ones.
     */
    private final List<SystemToast> toasts = new ArrayList<>();

    public void addToast(SystemToast toast) {
        toasts.add(toast);
    }

    public List<SystemToast> toasts() {
        return toasts;
    }
}
