package com.example.block;

import com.example.arcade.ArcadeProgress;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.item.CabinetSkinItem;
import com.example.network.ArcadeNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/**
 * The arcade cabinet: two blocks tall, facing the player who placed it. The lower half hosts
 * the {@link ArcadeCabinetBlockEntity}; using either half opens the cabinet at the lower half
 * ({@link ArcadeNetworking#openCabinet}). A {@link CabinetSkinItem} used on it repaints both
 * halves. The dedicated cabinets subclass it and share its block entity.
 */
public class ArcadeCabinetBlock extends TallMachineBlock implements EntityBlock {
  public static final MapCodec<ArcadeCabinetBlock> CODEC = simpleCodec(ArcadeCabinetBlock::new);
  public static final EnumProperty<CabinetSkin> SKIN = EnumProperty.create("skin", CabinetSkin.class);

  public ArcadeCabinetBlock(final BlockBehaviour.Properties properties) {
    super(properties,
        // Lower half: the body and the control panel jutting out at the front.
        Shapes.or(Block.box(1, 0, 3, 15, 16, 16), Block.box(1, 9, 0, 15, 13, 3)),
        // Upper half: the screen housing under the marquee.
        Shapes.or(Block.box(1, 0, 4, 15, 14, 16), Block.box(1, 14, 2, 15, 16, 16)));
    registerDefaultState(this.defaultBlockState().setValue(SKIN, CabinetSkin.CLASSIC));
  }

  @Override
  protected MapCodec<? extends ArcadeCabinetBlock> codec() {
    return CODEC;
  }

  // ---------- Interaction ----------

  /** A skin item repaints the cabinet; anything else falls through to opening it. */
  @Override
  protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
      final Level level, final BlockPos pos, final Player player, final InteractionHand hand,
      final BlockHitResult hit) {
    if (!(stack.getItem() instanceof CabinetSkinItem skinItem)
        || state.getValue(SKIN) == skinItem.skin()) {
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    if (!level.isClientSide()) {
      repaint(level, lowerPos(state, pos), skinItem.skin());
      level.playSound(null, pos, SoundEvents.BRUSH_GENERIC, SoundSource.BLOCKS, 1.0F, 1.2F);
      if (player instanceof ServerPlayer sp) {
        ArcadeProgress.onRepaint(sp);
      }
      stack.consume(1, player);
    }
    return InteractionResult.SUCCESS;
  }

  /** Sets {@code skin} on both halves of the cabinet whose lower half is at {@code lower}. */
  private void repaint(final Level level, final BlockPos lower, final CabinetSkin skin) {
    final BlockState bottom = level.getBlockState(lower);
    if (bottom.is(this)) {
      level.setBlock(lower, bottom.setValue(SKIN, skin), Block.UPDATE_ALL);
    }
    final BlockState top = level.getBlockState(lower.above());
    if (top.is(this)) {
      level.setBlock(lower.above(), top.setValue(SKIN, skin), Block.UPDATE_ALL);
    }
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    ArcadeNetworking.openCabinet(player, lowerPos);
  }

  // ---------- Block entity + state ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ArcadeCabinetBlockEntity(pos, state) : null;
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    super.createBlockStateDefinition(builder);
    builder.add(SKIN);
  }
}
