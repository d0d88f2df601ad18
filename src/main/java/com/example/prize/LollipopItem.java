package com.example.prize;

import com.example.arcade.ArcadeProgress;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Jumbo lollipop: hold right-click to lick it.
 *
 * <p>A continuous {@linkplain ItemUseAnimation#NONE silent-animation} item: while held,
 * {@link #onUseTick} licks away. Every lick costs durability, so the sweet lasts a set
 * number of licks rather than a set time.
 * Finished means eaten: the candy is spent, the stick stays.
 */
public class LollipopItem extends NoveltyItem implements HeldUse {

    /** Default sweetness: licks per lollipop. */
    public static final int LICKS = 24;

    public LollipopItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public HeldUse.Style heldStyle() {
        return HeldUse.Style.LICK;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The floor of 1 keeps the duration positive when the stack is fully damaged or has no
        // durability.
        int remaining = Math.max(1, stack.getMaxDamage() - stack.getDamageValue());
        // For example, 24 remaining points give 384 ticks.
        return remaining * HeldUse.CYCLE_LICK; // one lick cycle per remaining point of durability
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int count) {
        // Each lick lowers getUseDuration by exactly one CYCLE_LICK. That shifts elapsed by a
        // whole cycle, so the licks still land 16 ticks apart, at 8, 24, 40 and so on.
        int elapsed = getUseDuration(stack, entity) - count;
        // Licks happen mid-cycle, at tick 8 of every 16.
        if (!(level instanceof ServerLevel server) || elapsed % HeldUse.CYCLE_LICK != HeldUse.CYCLE_LICK / 2) {
            return;
        }
        Vec3 mouth = entity.getEyePosition().add(entity.getLookAngle().scale(0.45)).add(0.0, -0.15, 0.0);
        server.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.HONEY_DRINK.value(),
                SoundSource.PLAYERS, 0.45F, 1.5F + server.getRandom().nextFloat() * 0.3F);
        // Crumbs of the candy itself.
        server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, this),
                mouth.x, mouth.y, mouth.z, 3, 0.05, 0.05, 0.05, 0.02);
        // Hunger and damage both stop at the last point of durability. That point is left for
        // finishUsingItem, which gives the final bite, so with 24 licks, 23 happen here.
        if (entity instanceof Player player && stack.getDamageValue() < stack.getMaxDamage() - 1) {
            player.getFoodData().eat(1, 0.6F); // each lick restores a little hunger; the last one on finishing
        }
        if (stack.getDamageValue() < stack.getMaxDamage() - 1) {
            stack.setDamageValue(stack.getDamageValue() + 1); // one lick of the sweet
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel server) {
            server.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                    SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.6F, 1.1F);
            if (entity instanceof Player player) {
                player.getFoodData().eat(1, 0.6F); // the final lick
                player.sendOverlayMessage(Component.translatable("item.minigamesarcade.jumbo_lollipop.finished")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            if (entity instanceof ServerPlayer player) {
                ArcadeProgress.award(player, "down_to_the_stick", "licked");
            }
        }
        // In creative the stack comes back unchanged and no stick is given.
        if (entity instanceof Player player && player.hasInfiniteMaterials()) {
            return stack; // creative: the sweet goes on forever
        }
        // Survival: spend the candy, keep the stick.
        stack.shrink(1);
        ItemStack stick = new ItemStack(Items.STICK);
        if (stack.isEmpty()) {
            return stick;
        }
        // With candy left in the stack, the stick goes into the inventory, or is dropped at the
        // player when the inventory is full.
        if (entity instanceof Player player && !player.getInventory().add(stick)) {
            player.drop(stick, false);
        }
        return stack;
    }
}
