package com.example.block.decor;

import com.example.ModDecor;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/** The gumball machine: feed it Arcade Tokens and a random gumball clatters down the chute. */
public class GumballMachineBlock extends FacingDecorBlock {
    public static final IntegerProperty TURN = IntegerProperty.create("turn", 0, 7); // 0 = idle, 1-7 = dispensing wind
    private static final int TICKS_PER_STEP = 2;

    /** Where the gumball leaves the chute — the mouth sits against the front face. */
    private static final double CHUTE_OUT = 0.43;
    private static final double CHUTE_Y = 0.14375;

    /** Who fed the machine's current wind-up — the gumball leans toward them on the way out. */
    private static final Map<GlobalPos, UUID> BUYERS = new HashMap<>();

    public GumballMachineBlock(BlockBehaviour.Properties properties) {
        super(properties, Shapes.or(
            Block.box(3.2, 0, 3.2, 12.8, 1.6, 12.8),     // base
            Block.box(3.8, 1.6, 3.8, 12.2, 8.3, 12.2),   // globe: deep and narrow
            Block.box(3.8, 8.3, 3.8, 12.2, 15.6, 12.2),  // dome
            Block.box(7.2, 15.6, 7.2, 8.8, 16.0, 8.8))); // finial
        registerDefaultState(defaultBlockState().setValue(TURN, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps the parent's properties, including the FACING read when dispensing.
        super.createBlockStateDefinition(builder);
        builder.add(TURN);
    }

    /** Feed it an Arcade Token to crank out a gumball. */
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(ModItems.ARCADE_TOKEN)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // While a wind is running, further tokens are neither taken nor recorded, so a buyer entry
        // is never overwritten mid-wind.
        if (state.getValue(TURN) != 0) return InteractionResult.CONSUME;
        // Creative players skip both the count check and the shrink below.
        if (stack.getCount() < ArcadeEconomy.GUMBALL_COST && !player.getAbilities().instabuild) return InteractionResult.TRY_WITH_EMPTY_HAND;

        if (level instanceof ServerLevel server) {
            if (!player.getAbilities().instabuild) stack.shrink(ArcadeEconomy.GUMBALL_COST);
            // The key is dimension plus position; immutable() keeps a mutable pos from changing
            // the key later. The entry is removed when the ball drops.
            BUYERS.put(GlobalPos.of(server.dimension(), pos.immutable()), player.getUUID());
            server.setBlock(pos, state.setValue(TURN, 1), Block.UPDATE_CLIENTS);
            // Wind timing: the use sets TURN=1 and each step takes 2 ticks, so TURN reaches 7 at
            // tick 12 and the ball drops at tick 14.
            server.scheduleTick(pos, this, TICKS_PER_STEP);
            server.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f, 1.7f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int turn = state.getValue(TURN);
        // A tick that lands on an idle machine does nothing.
        if (turn == 0) return;

        if (turn < 7) {
            level.setBlock(pos, state.setValue(TURN, turn + 1), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, this, TICKS_PER_STEP);
            // Clicks on turns 1, 3 and 5, with pitch rising 1.56, 1.68, 1.80.
            if (turn % 2 == 1) level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.25f, 1.5f + turn * 0.06f);
            return;
        }

        // The handle comes all the way around: a gumball rolls down the chute.
        level.setBlock(pos, state.setValue(TURN, 0), Block.UPDATE_CLIENTS);
        // remove yields null when no buyer was recorded, and then the ball goes straight out.
        dispense(state.getValue(FACING), level, pos, random, BUYERS.remove(GlobalPos.of(level.dimension(), pos)));
    }

    /** The ball pops from the chute, leaning toward its buyer; unclaimed, it just tumbles straight out. */
    private void dispense(Direction facing, ServerLevel level, BlockPos pos, RandomSource random, @Nullable UUID buyerId) {
        Vec3 out = new Vec3(facing.getStepX(), 0, facing.getStepZ());
        // The spawn point is the centre pushed 0.43 toward the facing. Facing north (stepZ -1)
        // gives z + 0.07.
        Vec3 spawn = new Vec3(pos.getX() + 0.5 + out.x * CHUTE_OUT, pos.getY() + CHUTE_Y, pos.getZ() + 0.5 + out.z * CHUTE_OUT);

        // Aim at the buyer if they're still in the same level within 8 blocks; the ball only turns
        // toward them when they stand roughly in front of the chute and not right underfoot.
        Player buyer = buyerId == null ? null : level.getPlayerByUUID(buyerId);
        Vec3 dir = out;
        double speed = 0.20;
        double up = 0.20;
        // The range is measured from the spawn point: a squared distance under 64, so within 8
        // blocks.
        if (buyer != null && buyer.level() == level && buyer.distanceToSqr(spawn) < 8.0 * 8.0) {
            Vec3 to = buyer.position().subtract(spawn);
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double h = flat.length();
            // h > 0.3 skips buyers right underfoot and a near-zero normalize. A dot product over
            // 0.1 means within about 84° of the facing. Otherwise dir stays out, though speed and
            // up still adjust.
            if (h > 0.3 && flat.normalize().dot(out) > 0.1) dir = flat.normalize();
            // Closer buyer → slower lob, farther buyer → faster toss; height difference tilts the hop.
            speed = Mth.clamp(h * 0.085 + 0.04, 0.12, 0.40);
            // up ranges from 0.15 to 0.32; a buyer 2 blocks higher gives 0.28.
            up = 0.20 + Mth.clamp(to.y * 0.04, -0.05, 0.12);
        }

        // The pick is uniform over GUMBALLS, which must be non-empty or nextInt throws.
        ItemStack ball = new ItemStack(ModDecor.GUMBALLS[random.nextInt(ModDecor.GUMBALLS.length)]);
        ItemEntity entity = new ItemEntity(level, spawn.x, spawn.y, spawn.z, ball, dir.x * speed, up, dir.z * speed);
        // The short pickup delay lets the ball visibly leave the chute. The target limits pickup
        // to the buyer.
        entity.setPickUpDelay(8);
        if (buyer != null) entity.setTarget(buyer.getUUID());
        level.addFreshEntity(entity);

        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6f, 1.2f);          // shutter drops
        level.playSound(null, pos, SoundEvents.CHICKEN_EGG, SoundSource.BLOCKS, 0.7f, 1.6f);          // the rattle
        level.playSound(null, pos, SoundEvents.BUBBLE_POP, SoundSource.BLOCKS, 0.8f, 1.3f);           // pops out
        level.sendParticles(ParticleTypes.POOF, spawn.x, spawn.y + 0.05, spawn.z, 3, 0.04, 0.02, 0.04, 0.01);
    }

    /** No token? A hint in the overlay. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) player.sendOverlayMessage(Component.translatable("minigamesarcade.decor.gumball.insert", ArcadeEconomy.GUMBALL_COST));
        return InteractionResult.SUCCESS;
    }
}
