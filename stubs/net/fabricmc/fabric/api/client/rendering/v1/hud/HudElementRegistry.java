// Stand-in for Fabric's HudElementRegistry: keeps the HUD elements by id, in order; Minecraft.extractFrame runs them.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /** The registered elements, drawn first to last. */
    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " already registered");
        ELEMENTS.put(id, element);
    }

    /** Host side: one frame of every HUD element. */
    public static void extractAll(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        for (HudElement element : new ArrayList<>(ELEMENTS.values())) element.extractRenderState(g, deltaTracker);
    }
}
