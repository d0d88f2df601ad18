/*
 * Turns right-clicks into squeaky noise and particles and hits into squeaks, with a golden variant
 * that adds sparkles and sometimes drops an arcade prize token. Both paths act only on the server
 * side, and nearby or struck chickens answer through PrizeTicks.later callbacks. attributes builds
 * the main-hand modifiers that give the weak but high-knockback hit.
 */
package com.example.prize;

import com.example.arcade.ArcadeEconomy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A squeaky rubber chicken that hits weakly but knocks targets far back. */
public class RubberChickenItem extends NoveltyItem {
    /**
     * Chance per qualifying golden hit that a token drops, checked only once the per-attacker
     * 20-tick gap has passed.
     */
    private static final float GOLDEN_TICKET_CHANCE = 0.3f;
    /**
     * Game time of each attacker's last token drop, keyed by UUID and shared by every rubber
     * chicken item.
     */
    private static final Map<UUID, Long> LAST_TICKET = new HashMap<>();

    private final boolean golden;

    public RubberChickenItem(Item.Properties properties, boolean golden) {
        super(properties);
        this.golden = golden;
    }

    /**
     * Adds -0.5 attack damage under the base attack damage id and +2.5 knockback, both only while
     * held in the main hand; with a player's base attack damage of 1 a hit deals 0.5.
     */
    public static ItemAttributeModifiers attributes() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                                -0.5, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_KNOCKBACK,
                        new AttributeModifier(Identifier.fromNamespaceAndPath(
                                "minigamesarcade", "rubber_chicken_knockback"),
                                2.5, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            // Pitch falls in 1.35 to 1.75, and the second chirp plays 1.3 times higher.
            float pitch = 1.35f + server.getRandom().nextFloat() * 0.4f;
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.CHICKEN_HURT_BABY.value(), SoundSource.PLAYERS, 1f, pitch);
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.CHICKEN_AMBIENT_BABY.value(), SoundSource.PLAYERS, 0.5f, pitch * 1.3f);
            Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(0.7))
                    .add(0, -0.25, 0);
            // With a count of 0 the client reads the first offset as the note's colour, so the
            // random double picks a random hue.
            server.sendParticles(ParticleTypes.NOTE, at.x, at.y + 0.2, at.z, 0,
                    server.getRandom().nextDouble(), 0, 0, 1);
            if (golden) {
                server.sendParticles(ParticleTypes.WAX_ON, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0);
            }
            // Nearby chickens answer the call, some of the time.
            for (Chicken other : server.getEntitiesOfClass(Chicken.class,
                    player.getBoundingBox().inflate(10))) {
                // Each chicken within 10 blocks answers with a one-in-three chance, after a delay
                // of 4 to 13 ticks.
                if (server.getRandom().nextInt(3) != 0) continue;
                PrizeTicks.later(server, 4 + server.getRandom().nextInt(10), () ->
                        server.playSound(null, other.getX(), other.getY(), other.getZ(),
                                SoundEvents.CHICKEN_AMBIENT_BABY.value(), SoundSource.NEUTRAL, 1f, 1f));
            }
            // A 5-tick cooldown limits squeak spam; it is applied only on the server.
            player.getCooldowns().addCooldown(stack, 5);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.hurtEnemy(stack, target, attacker);
        if (!(target.level() instanceof ServerLevel level)) return;
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CHICKEN_HURT_BABY.value(), SoundSource.PLAYERS, 1f,
                0.7f + level.getRandom().nextFloat() * 0.3f);
        if (target instanceof Chicken) {
            // A struck chicken answers back a moment later.
            PrizeTicks.later(level, 6, () -> level.playSound(null, target.getX(), target.getY(),
                    target.getZ(), SoundEvents.CHICKEN_AMBIENT_BABY.value(), SoundSource.NEUTRAL, 1f, 1f));
        }
        if (golden) {
            level.sendParticles(ParticleTypes.WAX_ON, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                    6, 0.3, 0.3, 0.3, 0);
            // Beating up on things occasionally turns up a stray token.
            long now = level.getGameTime();
            Long last = LAST_TICKET.get(attacker.getUUID());
            // A first hit always rolls; otherwise at least 20 ticks must have passed since the
            // last drop. With a token at 1000, a hit at 1015 skips the roll and a hit at 1020
            // rolls. Only a drop updates the timestamp, so failed rolls do not restart the wait.
            if ((last == null || now - last >= 20)
                    && level.getRandom().nextFloat() < GOLDEN_TICKET_CHANCE) {
                LAST_TICKET.put(attacker.getUUID(), now);
                target.spawnAtLocation(level, new ItemStack(ArcadeEconomy.prizeItem()));
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.6f);
            }
        }
    }

}
