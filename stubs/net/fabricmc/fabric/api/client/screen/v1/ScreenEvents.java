// Stand-in for Fabric's ScreenEvents: AFTER_INIT listeners (fired by Gui.setScreen) and per-screen afterExtract events (fired by Minecraft.extractFrame).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
            });

    private ScreenEvents() {
    }

    /** The screen's own after-extract event; listeners last until the screen is initialised again. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterExtract.class,
                listeners -> (sc, g, mouseX, mouseY, tickDelta) -> {
                    for (AfterExtract l : listeners) l.afterExtract(sc, g, mouseX, mouseY, tickDelta);
                }));
    }

    /** Host side of a screen's (re)initialisation: drops its old per-screen listeners, then fires AFTER_INIT. */
    public static void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
        AFTER_EXTRACT.remove(screen);
        AFTER_INIT.invoker().afterInit(client, screen, scaledWidth, scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float tickDelta);
    }
}
