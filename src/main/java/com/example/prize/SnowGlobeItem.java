/*
 * Turns a held use into a timed shake. use starts the item use, onUseTick adds snow-step sounds
 * while the use continues, and finishUsingItem runs the show on the server once the full use
 * duration has passed. shakeShow plays one chime right away, then queues each tune note and each
 * snowflake burst through PrizeTicks.later with delays of up to 58, so the item itself keeps no
 * state for the show.
 */
package com.example.prize;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Snow Globe: holding use shakes it, and a finished shake plays a short tune
 * while snowflakes swirl around the holder.
 */
public class SnowGlobeItem extends BlockItem implements HeldUse {
    /**
     * Use duration in ticks. Letting go before it runs out skips finishUsingItem, so no show
     * plays.
     */
    private static final int SHAKE_TICKS = 20;

    /**
     * Each row is {delay, semitone}: the delay goes to PrizeTicks.later, and shakeShow turns the
     * second value into a pitch, where 12 plays at pitch 1.0.
     */
    private static final int[][] TUNE = {
            {0, 12}, {4, 16}, {8, 19}, {12, 24}, {18, 19}, {22, 21},
            {26, 19}, {30, 16}, {36, 14}, {40, 16}, {44, 12}, {52, 24}
    };

    public SnowGlobeItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public Style heldStyle() {
        return Style.SHAKE;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(this.getDescriptionId() + ".desc")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only starts the use; returning CONSUME with the use started lets the game count down
        // getUseDuration and call onUseTick each tick.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return SHAKE_TICKS;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // remaining counts down from SHAKE_TICKS, so the modulo gives a rattle every fourth tick.
        // The sound is played only on the server, with no excluded player.
        if (level instanceof ServerLevel server && remaining % 4 == 0) {
            server.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SNOW_STEP, SoundSource.PLAYERS, 0.5F,
                    1.3F + server.getRandom().nextFloat() * 0.3F);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel server) {
            shakeShow(server, entity.position(), 1.1d);
            // The 40-tick cooldown applies only to players. The same stack is returned, so the
            // globe is not used up.
            if (entity instanceof Player player) player.getCooldowns().addCooldown(stack, 40);
        }
        return stack;
    }

    /** The show itself — shared with anything else that wants a snow globe. */
    public static void shakeShow(ServerLevel server, Vec3 at, double radius) {
        server.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8f, 1.6f);
        // A little winter song under it, so the shake reads as music-box-like.
        for (int[] note : TUNE) {
            // Equal temperament relative to 12: a value of 24 gives 2^(12/12) = 2.0, and 16 gives
            // 2^(4/12) ≈ 1.26.
            float pitch = (float) Math.pow(2.0, (note[1] - 12) / 12.0);
            PrizeTicks.later(server, note[0], () -> server.playSound(null, at.x, at.y, at.z,
                    SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.7f, pitch));
        }

        // Thirty bursts, one every 2 ticks from 0 to 58, each capturing its own tick for the orbit
        // math.
        for (int t = 0; t < 60; t += 2) {
            final int tick = t;
            PrizeTicks.later(server, t, () -> {
                // Three flakes orbit the spot on a ring that swells and shrinks,
                // rising in one-second loops.
                for (int k = 0; k < 3; k++) {
                    // The three flakes sit 120° apart and the ring turns 0.35 rad per tick. The
                    // radius swings by ±20%, so a radius of 1.1 ranges from 0.88 to 1.32.
                    double a = tick * 0.35 + k * (2.0 * Math.PI / 3.0);
                    double r = radius + 0.2 * radius * Math.sin(tick * 0.2);
                    // Height climbs by 0.08·radius per tick and resets every 20 ticks. At tick 18
                    // with radius 1.1, the flakes sit 0.4 + 1.584 ≈ 1.98 above the spot. Each call
                    // emits 2 particles.
                    server.sendParticles(ParticleTypes.SNOWFLAKE,
                            at.x + Math.cos(a) * r, at.y + 0.4 + (tick % 20) * 0.08 * radius,
                            at.z + Math.sin(a) * r, 2, 0.05, 0.05, 0.05, 0.01);
                }
            });
        }
    }
}
