// Stand-in for Minecraft's Gui: holds the open screen (setScreen/screen), the toasts and the HUD's hidden flag.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    public final Hud hud = new Hud();
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /**
     * Closes the open screen (its removed()) and opens the given one at the window's gui-scaled size
     * (init(width, height), then Fabric's AFTER_INIT listeners); null just closes.
     */
    public void setScreen(@Nullable Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) old.removed();
        this.screen = next;
        // null only closes here; Minecraft.setScreen opens the title screen instead when no world
        // is loaded.
        if (next != null) {
            int w = minecraft.getWindow().getGuiScaledWidth();
            int h = minecraft.getWindow().getGuiScaledHeight();
            next.init(w, h);
            if (this.screen == next) ScreenEvents.afterInit(minecraft, next, w, h);
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** Whether the HUD is drawn (F1 hides it). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
