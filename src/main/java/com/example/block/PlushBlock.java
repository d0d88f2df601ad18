package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A plushie sitting on the floor, facing whoever placed it. Right-click squeezes it: a soft
 * squish, plus its voice when it has one.
 */
public class PlushBlock extends HorizontalDirectionalBlock {

    /**
     * What a plushie says when squeezed.
     *
     * @param pitch        base pitch of the voice
     * @param pitchSpread  random pitch added either way
     * @param volume       volume of the voice
     * @param squishVolume volume of the fabric squish under it
     */
    public record Voice(SoundEvent sound, float pitch, float pitchSpread, float volume, float squishVolume) {
        /** A mob's own sound, squeaked a little higher as a toy would. */
        public static Voice mob(SoundEvent sound) {
            // Pitch 1.35 with a spread of 0.15 lands between 1.2 and 1.5.
            return new Voice(sound, 1.35F, 0.15F, 0.7F, 0.5F);
        }
    }

    private final VoxelShape shape;
    private final @Nullable Voice voice;
    private final float pitchShift;
    private final MapCodec<PlushBlock> codec;

    /**
     * @param half       half the plushie's width, in pixels
     * @param height     its height, in pixels
     * @param voice      its voice, or none for just the squish
     * @param pitchShift raises (or lowers) the pitch of the squish
     */
    public PlushBlock(BlockBehaviour.Properties properties, float half, float height,
                      @Nullable Voice voice, float pitchShift) {
        super(properties);
        // The box is centred on the cell: half 7 and height 16 give 1 to 15 across and 0 to 16 up.
        this.shape = Block.box(8 - half, 0, 8 - half, 8 + half, height, 8 + half);
        this.voice = voice;
        this.pitchShift = pitchShift;
        // Decoding rebuilds the block with the same size, voice and pitch shift. A subclass needs
        // its own codec to decode as itself.
        this.codec = simpleCodec(p -> new PlushBlock(p, half, height, voice, pitchShift));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return codec; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite the player's look, so the plushie faces whoever placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                         BlockHitResult hit) {
        squeeze(level, pos, player);
        return InteractionResult.SUCCESS;
    }

    /**
     * The squish and the voice. Played on both sides as the game does for a player's own
     * action: the squeezer's client plays it at once, the server plays it for everyone else.
     */
    protected void squeeze(Level level, BlockPos pos, Player player) {
        RandomSource random = level.getRandom();
        // Without a voice the squish plays at 0.8; otherwise the voice sets its volume.
        float squish = voice == null ? 0.8F : voice.squishVolume();
        // The squish pitch is 1.2 + pitchShift, within 0.1 either way. With no shift that is 1.1
        // to 1.3.
        level.playSound(player, pos, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, squish,
                1.2F + pitchShift + (random.nextFloat() - 0.5F) * 0.2F);
        if (voice != null) {
            // nextFloat() * 2 - 1 lies in [-1, 1), so the pitch moves by up to pitchSpread either
            // way.
            float pitch = voice.pitch() + (random.nextFloat() * 2F - 1F) * voice.pitchSpread();
            level.playSound(player, pos, voice.sound(), SoundSource.BLOCKS, voice.volume(), pitch);
        }
    }
}
