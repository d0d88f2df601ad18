// Stand-in for Minecraft's DisplayInfo: how an advancement is shown (title, description, frame, hidden).
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public final class DisplayInfo {
    private final Component title;
    private final Component description;
    private final AdvancementType type;
    private final boolean hidden;

    public DisplayInfo(Component title, Component description, AdvancementType type, boolean hidden) {
        this.title = title;
        this.description = description;
        this.type = type;
        this.hidden = hidden;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public AdvancementType getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }
}
