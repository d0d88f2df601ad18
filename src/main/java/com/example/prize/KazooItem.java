package com.example.prize;

import com.example.arcade.ArcadeProgress;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A kazoo: hold right-click to buzz, and nearby mobs react.
 *
 * <p>A continuous {@linkplain ItemUseAnimation#NONE silent-animation} item: it buzzes
 * until the player lets go. The tone follows the player's head pitch.
 */
public class KazooItem extends NoveltyItem implements HeldUse {

    /** Major pentatonic over two octaves, as offsets in semitones. */
    private static final int[] SCALE = {0, 2, 4, 7, 9, 12, 14, 16, 19, 21, 24};
    /**
     * A buzz every 3 ticks. Every fourth buzz (12 ticks) is accented with a note particle.
     */
    private static final int RETRIGGER_TICKS = 3;

    public KazooItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public HeldUse.Style heldStyle() {
        return HeldUse.Style.TOOT;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        if (level instanceof ServerLevel server) {
            // Plays an accented buzz on the press itself on the server, so the sound starts
            // without waiting for a use tick.
            buzz(server, player, true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    /** Long duration, so the buzz only ends when the player lets go. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72,000 ticks is an hour at 20 ticks a second, long enough that letting go, not running
        // out, ends the use.
        return 72_000;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int count) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Counts up from 0 as count falls from the use duration.
        int elapsed = getUseDuration(stack, entity) - count;
        // 600 ticks is 30 seconds of one unbroken hold. Matching exactly awards at most once per
        // hold.
        if (elapsed == 600 && entity instanceof ServerPlayer player) {
            ArcadeProgress.award(player, "kazoo_solo", "played");
        }
        boolean accented = elapsed % (RETRIGGER_TICKS * 4) == 0;
        if (elapsed % RETRIGGER_TICKS == 0) {
            buzz(server, entity, accented);
        }
        // Once a second, nearby allays twirl and other mobs stare at the player.
        if (elapsed % 20 == 0 && entity instanceof Player player) {
            // Covers 12 blocks out from the player's bounding box on every side.
            for (Mob mob : server.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(12.0))) {
                if (mob instanceof Allay) {
                    // The 30 and 40 tick durations passed here are longer than the 20-tick repeat.
                    PrizeTicks.twirl(mob, 30);
                } else {
                    PrizeTicks.stare(mob, player, 40);
                }
            }
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int count) {
        if (level instanceof ServerLevel server) {
            // The closing note is pitched a little below the note being played.
            server.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                    SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.PLAYERS, 0.5F, pitch(entity) * 0.94F);
        }
        if (entity instanceof Player player) {
            player.getCooldowns().addCooldown(stack, 4);
        }
        return true; // an instrument consumes nothing
    }

    private void buzz(ServerLevel server, LivingEntity entity, boolean accented) {
        float pitch = pitch(entity);
        // Sneaking wobbles the tone.
        if (entity.isShiftKeyDown()) {
            // Sneaking varies the pitch by up to 3% either way.
            pitch *= 1.0F + 0.03F * (float) Math.sin(entity.tickCount * 1.7F);
        }
        // Half a block ahead of the eyes and slightly lower, roughly where the mouth is.
        Vec3 mouth = entity.getEyePosition().add(entity.getLookAngle().scale(0.5)).add(0.0, -0.12, 0.0);
        server.playSound(null, mouth.x, mouth.y, mouth.z,
                SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.PLAYERS, 0.8F, pitch);
        // A quiet second layer on top of the main tone.
        server.playSound(null, mouth.x, mouth.y, mouth.z,
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.18F, pitch);
        if (accented) {
            // Maps pitch 0.5 to 2.0 onto 0 to 1 on a log scale: 0.5 gives 0, 1.0 gives 0.5 and 2.0
            // gives 1.
            double colour = Math.log(pitch / 0.5F) / Math.log(4.0); // 0 low - 1 high
            // With a count of 0, the offsets act as one particle's motion, and the note particle
            // takes its colour from the x value.
            server.sendParticles(ParticleTypes.NOTE, mouth.x, mouth.y + 0.25, mouth.z, 0, colour * 0.8, 0, 0, 1);
        }
    }

    /** Looking down, low; looking up, high. */
    private static float pitch(LivingEntity entity) {
        // X rotation runs from -90 (up) to 90 (down), so t is 1 looking up and 0 looking down.
        float t = (90 - entity.getXRot()) / 180.0F;
        // Clamped to a valid index. Looking level gives round(0.5 × 10) = 5, which is SCALE[5] =
        // 12 and a pitch of 1.0. Straight down gives 0.5 and straight up gives 2.0.
        int step = Math.max(0, Math.min(SCALE.length - 1, Math.round(t * (SCALE.length - 1))));
        return (float) Math.pow(2, (SCALE[step] - 12) / 12.0); // 0.5 to 2.0
    }
}
