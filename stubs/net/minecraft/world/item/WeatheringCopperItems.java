// Stand-in for Minecraft's WeatheringCopperItems: one copper item in each weathering stage, unaffected first.
package net.minecraft.world.item;

import java.util.List;

public record WeatheringCopperItems(Item unaffected, Item exposed, Item weathered, Item oxidized) {
    public List<Item> asList() {
        return List.of(unaffected, exposed, weathered, oxidized);
    }
}
