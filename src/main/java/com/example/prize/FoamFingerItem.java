/*
 * Cheers whichever other player the holder is aiming at most directly, or the holder themself when
 * nobody is close to the aim line. On the server, use scores each nearby non-spectator player by
 * the cosine between the look vector and the direction to their eyes, and keeps the highest above
 * a threshold. It then shows particles and sounds above the cheered player, sends overlay messages
 * and starts a cooldown.
 */
package com.example.prize;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Aim it at a nearby player and click to cheer them on; with nobody in the
 * aim cone, the holder cheers themselves.
 */
public class FoamFingerItem extends NoveltyItem {

    public FoamFingerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client does nothing and reports success; the choice and all effects happen on the
        // server.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer self)) {
            return InteractionResult.SUCCESS;
        }
        ServerPlayer target = null;
        double bestAim = 0.97; // ~14 degree cone
        Vec3 eye = self.getEyePosition();
        Vec3 look = self.getLookAngle();
        // Skips the holder, spectators and anyone more than 16 blocks away (256 is the squared
        // distance).
        for (ServerPlayer other : sl.players()) {
            if (other == self || other.isSpectator() || other.distanceToSqr(self) > 256) continue;
            // Cosine of the angle between the look vector and the direction to the other player's
            // eyes; someone straight ahead scores 1.0, and only scores above the current best
            // replace the target.
            double aim = other.getEyePosition().subtract(eye).normalize().dot(look);
            if (aim > bestAim) {
                bestAim = aim;
                target = other;
            }
        }
        ServerPlayer cheered = target != null ? target : self;
        // Effects appear 0.4 blocks above the top of the cheered player's bounding box.
        double x = cheered.getX(), y = cheered.getY() + cheered.getBbHeight() + 0.4, z = cheered.getZ();
        sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 30, 0.4, 0.3, 0.4, 0.25);
        sl.sendParticles(ParticleTypes.FIREWORK, x, y, z, 10, 0.3, 0.2, 0.3, 0.05);
        sl.playSound(null, x, y, z, SoundEvents.VILLAGER_CELEBRATE, SoundSource.PLAYERS, 0.9f, 1.3f);
        sl.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 0.6f, 1.2f);
        // With a target, both players get a message naming the other; without one, only the holder
        // gets the self-cheer message.
        if (target != null) {
            target.sendOverlayMessage(Component.translatable("item.minigamesarcade.foam_finger.cheered",
                    self.getDisplayName()).withStyle(ChatFormatting.GOLD));
            self.sendOverlayMessage(Component.translatable("item.minigamesarcade.foam_finger.cheer",
                    target.getDisplayName()).withStyle(ChatFormatting.GOLD));
        } else {
            self.sendOverlayMessage(Component.translatable("item.minigamesarcade.foam_finger.self")
                    .withStyle(ChatFormatting.GOLD));
        }
        // 40-tick cooldown on the stack in the hand used.
        self.getCooldowns().addCooldown(self.getItemInHand(hand), 40);
        return InteractionResult.SUCCESS;
    }
}
