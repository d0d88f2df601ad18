// Stand-in for Minecraft's ItemUtils: turning a used stack into its result.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    /**
     * One of {@code held} becomes {@code result}: a last item is replaced by it; otherwise the result goes to the
     * inventory (or is dropped) and the shrunk stack stays in hand. Creative players keep {@code held}, and get the
     * result only if {@code limitCreativeStackSize} is false or they have none of it.
     */
    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result,
                                               boolean limitCreativeStackSize) {
        if (player.hasInfiniteMaterials()) {
            if (!limitCreativeStackSize || !player.getInventory().contains(s -> ItemStack.isSameItem(s, result))) {
                if (!player.getInventory().add(result)) player.drop(result, false);
            }
            return held;
        }
        held.consume(1, player);
        if (held.isEmpty()) return result;
        if (!player.getInventory().add(result)) player.drop(result, false);
        return held;
    }
}
