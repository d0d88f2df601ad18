/*
 * Turns holding use into a timed shake that ends in a server-chosen answer sent to the shaker. use
 * starts the hold, getUseDuration sets its length to SHAKE_TICKS, onUseTick plays sloshing and
 * particles during it, and finishUsingItem picks an answer and tone, sends them as a RevealPayload
 * and plays the reveal effects. The answer is a fact about the player's surroundings or a generic
 * reply. registerPayloads must run before any RevealPayload is sent, since it registers the
 * payload's type and codec for clientbound play.
 */
package com.example.prize;

import com.example.arcade.ArcadeProgress;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.phys.Vec3;

/**
 * Shake it; when the shake finishes you get an answer — either one of the
 * generic replies or a fact about the asker and their surroundings.
 */
public class EnderEightBallItem extends NoveltyItem implements HeldUse {

    /**
     * Length of the shake in ticks, returned by getUseDuration.
     */
    public static final int SHAKE_TICKS = 26;
    private static final int GENERIC_ANSWERS = 14;
    /**
     * Chance that the answer is a fact rather than a generic reply.
     */
    private static final float FACT_CHANCE = 0.45f;
    private static final String KEY = "item.minigamesarcade.ender_eight_ball.";

    /** Answer tones: 0 neutral, 1 affirmative, 2 negative, 3 fact. */
    public static final int NEUTRAL = 0;
    public static final int YES = 1;
    public static final int NO = 2;

    public static final int FACT = 3;

    /**
     * Tone for each generic answer, looked up by the same index as the translation key answer.0 to
     * answer.13, so its length must match GENERIC_ANSWERS.
     */
    private static final int[] TONES = {
            YES, NEUTRAL, YES, NEUTRAL, NO, YES, NEUTRAL, NEUTRAL, NO, YES, NEUTRAL, NEUTRAL, YES, NEUTRAL
    };

    /**
     * Carries the answer text and its tone to the client; the codec writes the component, then the
     * tone as a var-int, in that order.
     */
    public record RevealPayload(Component answer, int tone) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RevealPayload> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("minigamesarcade", "eight_ball_reveal"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RevealPayload> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, RevealPayload::answer,
                ByteBufCodecs.VAR_INT, RevealPayload::tone, RevealPayload::new);

        @Override
        public CustomPacketPayload.Type<RevealPayload> type() {
            return TYPE;
        }
    }

    public EnderEightBallItem(Item.Properties properties) {
        super(properties);
    }

    public static void registerPayloads() {
        PayloadTypeRegistry.clientboundPlay().register(RevealPayload.TYPE, RevealPayload.CODEC);
    }

    @Override
    public HeldUse.Style heldStyle() {
        return HeldUse.Style.SHAKE;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Starts the hold; the answer comes only if the player holds for the whole duration and
        // finishUsingItem runs.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE; // the shake comes from the held-use style
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return SHAKE_TICKS;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel sl)) return;
        // Point just in front of and below the eyes, where the held ball sits; the same offset is
        // rebuilt in finishUsingItem.
        Vec3 ball = entity.getEyePosition().add(entity.getLookAngle().scale(0.6)).add(0, -0.3, 0);
        // liquid sloshing + portal particles
        if (remaining % 5 == 0) {
            // remaining counts down to the end of the shake; the slosh plays on every fifth value
            // and particles on every second.
            sl.playSound(null, ball.x, ball.y, ball.z, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS,
                    0.25f, 1.6f + sl.getRandom().nextFloat() * 0.3f);
        }
        if (remaining % 2 == 0) {
            sl.sendParticles(ParticleTypes.PORTAL, ball.x, ball.y, ball.z, 3, 0.15, 0.15, 0.15, 0.4);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel sl && entity instanceof ServerPlayer player) {
            RandomSource r = sl.getRandom();
            Component answer = null;
            int tone = NEUTRAL;
            // Fact branch taken with 45% probability.
            if (r.nextFloat() < FACT_CHANCE) {
                answer = fact(sl, player, r);
                tone = FACT;
            }
            // fact always returns a key because the diamonds entry is always added, so a generic
            // answer is picked only when the fact roll fails.
            if (answer == null) {
                int i = r.nextInt(GENERIC_ANSWERS);
                answer = Component.translatable(KEY + "answer." + i);
                tone = TONES[i];
            }
            // The client receives the text and the tone; the generic tone comes from TONES at the
            // same index as the chosen key.
            ServerPlayNetworking.send(player, new RevealPayload(answer, tone));
            ArcadeProgress.award(player, "signs_point_to_yes", "asked");
            Vec3 ball = player.getEyePosition().add(player.getLookAngle().scale(0.6)).add(0, -0.3, 0);
            sl.playSound(null, ball.x, ball.y, ball.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.0f, 1.2f);
            sl.playSound(null, ball.x, ball.y, ball.z, SoundEvents.ENDER_EYE_DEATH,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
            // reverse portal bloom
            for (int k = 0; k < 16; k++) {
                // Places 16 particles every 22.5 degrees on a circle of radius 0.5; with a count
                // of zero the offset arguments act as a velocity, so each one moves toward the
                // centre.
                double a = k * Math.PI / 8;
                sl.sendParticles(ParticleTypes.REVERSE_PORTAL, ball.x + Math.cos(a) * 0.5,
                        ball.y, ball.z + Math.sin(a) * 0.5, 0,
                        -Math.cos(a), 0.2, -Math.sin(a), 0.08);
            }
            sl.sendParticles(ParticleTypes.END_ROD, ball.x, ball.y + 0.1, ball.z, 6, 0.1, 0.1, 0.1, 0.03);
            // 20-tick cooldown before the next shake.
            player.getCooldowns().addCooldown(stack, 20);
        }
        return stack;
    }

    /** A randomly picked true thing about the asker or their surroundings. */
    private Component fact(ServerLevel level, Player player, RandomSource r) {
        // Collects the keys of the facts that apply right now; each entry has an equal chance of
        // being picked.
        List<String> applicable = new ArrayList<>();
        applicable.add(diamondsBelow(level, player.blockPosition()) ? "fact.diamonds" : "fact.no_diamonds");
        if (level.dimension() == Level.OVERWORLD) {
            // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x=-17 gives chunk
            // -2.
            int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
            // Seeds a random from the chunk coordinates and the world seed and tests for a one in
            // ten result, so the same chunk always gives the same answer in a given world.
            if (WorldgenRandom.seedSlimeChunk(cx, cz, level.getSeed(), 987234911L).nextInt(10) == 0) {
                applicable.add("fact.slime");
            }
            applicable.add(level.isBrightOutside() ? "fact.day" : "fact.night");
        }
        if (level.isRaining()) applicable.add("fact.rain");
        if (player.getHealth() < 7) applicable.add("fact.low_health");
        // Example: in the Overworld at day, dry, with full health, the list holds the diamonds
        // entry and fact.day, so each has a 50% chance.
        return Component.translatable(KEY + applicable.get(r.nextInt(applicable.size())));
    }

    private boolean diamondsBelow(ServerLevel level, BlockPos feet) {
        // Scans a 5 by 5 column from 1 to 24 blocks below the feet, up to 600 block reads, and
        // stops at the first diamond ore of either kind.
        for (int dy = 1; dy <= 24; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockState st = level.getBlockState(feet.offset(dx, -dy, dz));
                    if (st.is(Blocks.DIAMOND_ORE) || st.is(Blocks.DEEPSLATE_DIAMOND_ORE)) return true;
                }
            }
        }
        return false;
    }
}
