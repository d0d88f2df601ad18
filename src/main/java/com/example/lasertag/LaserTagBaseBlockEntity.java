/*
 * Block entity bound to the ModLaserTag.BASE_BE type; it keeps no fields and adds no save or load
 * logic of its own.
 */
package com.example.lasertag;

import com.example.ModLaserTag;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LaserTagBaseBlockEntity extends BlockEntity {
    public LaserTagBaseBlockEntity(BlockPos pos, BlockState state) {
        super(ModLaserTag.BASE_BE, pos, state);
    }
}
