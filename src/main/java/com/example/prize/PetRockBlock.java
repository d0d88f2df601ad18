/*
 * Keeps a small facing block whose block entity holds a custom name, and shows a response when a
 * player uses it with a bare hand. When the block is placed, setPlacedBy copies the item stack's
 * custom name into the PetRockBlockEntity. A later bare-hand use reads that name back, or falls
 * back to the block's own name. On the server only, it then shows hearts, plays a stone sound and
 * sends the player an overlay message. The facing is chosen at placement so the block points back
 * toward whoever placed it.
 */
package com.example.prize;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A pet rock set down in the world. It keeps the name it had as an item
 * ({@link PetRockBlockEntity}); right-click gives it a pat.
 */
public class PetRockBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * simpleCodec builds the codec from the constructor that takes only properties, and codec()
     * returns this instance.
     */
    public static final MapCodec<PetRockBlock> CODEC = simpleCodec(PetRockBlock::new);
    /**
     * Block.box works in sixteenths of a block: x 4.5 to 11.5, z 5 to 11, height 4, so a quarter
     * block tall. getShape returns this one shape whatever FACING holds.
     */
    private static final VoxelShape SHAPE = Block.box(4.5, 0, 5, 11.5, 4, 11);

    public PetRockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING can be set here because createBlockStateDefinition adds it to the state
        // definition. North holds until getStateForPlacement picks a direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Takes the opposite of the placer's horizontal look, so the block faces them: a player
        // looking north places a rock facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PetRockBlockEntity(pos, state);
    }

    /** The rock takes its item's name with it. */
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // stack.get gives null when the stack has no custom name, so setName can receive null.
        // useWithoutItem treats a null name as "use the block's name".
        if (level.getBlockEntity(pos) instanceof PetRockBlockEntity rock) {
            rock.setName(stack.get(DataComponents.CUSTOM_NAME));
        }
    }

    /** A pat: hearts, a contented clack, and a word on how it took it. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                         BlockHitResult hit) {
        // The client does nothing here but still reports SUCCESS below.
        if (level instanceof ServerLevel server) {
            // Uses the rock's stored name when it has one, otherwise the block's translated name.
            Component name = server.getBlockEntity(pos) instanceof PetRockBlockEntity rock && rock.name() != null
                    ? rock.name() : getName();
            // Two heart particles at the block centre, spread 0.15 in x and z and 0.1 in y, with
            // zero speed.
            server.sendParticles(ParticleTypes.HEART, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    2, 0.15, 0.1, 0.15, 0.0);
            // A null player sends the sound to everyone nearby, including the one who patted. A
            // pitch of 1.5 raises the stone hit.
            server.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.5f, 1.5f);
            // The chosen name fills the translation's argument.
            player.sendOverlayMessage(Component.translatable("item.minigamesarcade.pet_rock.petted", name)
                    .withStyle(ChatFormatting.AQUA));
        }
        return InteractionResult.SUCCESS;
    }
}
