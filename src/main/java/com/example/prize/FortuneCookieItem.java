/*
 * Extends eating a cookie with fortune and ticket rewards on the server. After the parent's
 * finishUsingItem has run, it cracks the cookie with a sound and particles, gives a paper built
 * from a random Fortune, then either shows a crumbs message or gives 1 to 20 prize items. The
 * fortune text itself is shown by a callback handed to PrizeTicks.later with a delay of 30.
 */
package com.example.prize;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Eat a cookie, get your fortune as a paper slip. The cookie also shakes out
 * some tickets — or just crumbs.
 */
public class FortuneCookieItem extends NoveltyItem {

    private static final float CRUMBS_CHANCE = 0.30f;
    private static final int MAX_TICKETS = 20;

    public FortuneCookieItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Parent handling runs first and its returned stack is what this method returns, whatever
        // the reward branch does.
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (level instanceof ServerLevel sl && entity instanceof ServerPlayer player) {
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.TURTLE_EGG_CRACK, SoundSource.PLAYERS, 0.7f, 1.5f);
            sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, this),
                    player.getX(), player.getEyeY() - 0.2, player.getZ(), 8, 0.15, 0.1, 0.15, 0.05);
            // The same Fortune value builds the paper and the delayed overlay text, so both always
            // show the same fortune.
            FortunePaperItem.Fortune fortune = FortunePaperItem.Fortune.random(sl.getRandom());
            ItemStack paper = FortunePaperItem.of(fortune);
            ArcadeProgress.award(player, "fortune_favours", "cracked");
            // When the inventory cannot take the paper it is dropped at the player instead.
            if (!player.getInventory().add(paper)) player.drop(paper, false);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9f, 1.2f);
            // the cookie shakes out some tickets — or crumbs
            if (sl.getRandom().nextFloat() < CRUMBS_CHANCE) {
                player.sendOverlayMessage(Component.translatable("item.minigamesarcade.fortune_cookie.crumbs")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                // Runs in the other 70% of cases; nextInt(20) gives 0 to 19, so the player
                // receives 1 to 20 prize items.
                int n = 1 + sl.getRandom().nextInt(MAX_TICKETS);
                ArcadeNetworking.giveItems(player, ArcadeEconomy.prizeItem(), n);
                player.sendOverlayMessage(Component.translatable(
                        "item.minigamesarcade.fortune_cookie.tickets", n).withStyle(ChatFormatting.YELLOW));
                sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.4f);
            }
            // Shows the fortune text in quote marks as a gold italic overlay, after the ticket or
            // crumbs message.
            PrizeTicks.later(sl, 30, () -> player.sendOverlayMessage(
                    Component.literal("\u201c").append(fortune.text()).append("\u201d")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC)));
        }
        return result;
    }
}
