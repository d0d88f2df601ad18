package com.example.item;

import com.example.arcade.ArcadeProgress;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * The item of a decoration block. Placing one counts its family (all colours of a neon tube
 * are one family) toward the "decorator" advancement.
 */
public class DecorBlockItem extends BlockItem {
    private final String family;

    public DecorBlockItem(Block block, Properties properties, String family) {
        super(block, properties);
        this.family = family;
    }

    /** The decor family this item counts as. */
    public String family() {
        return family;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        InteractionResult result = super.place(context);
        if (result.consumesAction() && !(result instanceof InteractionResult.Fail)
                && context.getPlayer() instanceof ServerPlayer player) {
            ArcadeProgress.onDecorPlaced(player, family);
        }
        return result;
    }
}
