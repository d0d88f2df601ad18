// Stand-in for Minecraft's BlockPlaceContext: where a block item would place (the clicked block if replaceable, else the one beside it).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = context.getClickedPos();
        this.replaceClicked = context.getLevel().getBlockState(clicked).canBeReplaced();
        this.placePos = replaceClicked ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return placePos;
    }

    /** The target spot holds nothing solid. */
    public boolean canPlace() {
        return getLevel().getBlockState(placePos).canBeReplaced();
    }
}
