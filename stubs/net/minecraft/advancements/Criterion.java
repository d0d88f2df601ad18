// Stand-in for Minecraft's Criterion: a criterion's trigger and the items its conditions ask to be held (inventory_changed's "items").
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.Identifier;

public record Criterion(Identifier trigger, List<Identifier> items) {
}
