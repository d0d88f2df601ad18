// Stand-in for Minecraft's DoubleHighBlockItem: a block item that also needs the space above free.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** The block above must be replaceable too; the block's setPlacedBy fills it. */
    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        BlockPos above = context.getClickedPos().above();
        return super.canPlace(context, state) && context.getLevel().getBlockState(above).canBeReplaced();
    }
}
