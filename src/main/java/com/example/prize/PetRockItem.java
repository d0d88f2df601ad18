/*
 * Defines the pet rock's item behaviour. On its first inventory tick it gets a random custom name
 * from NAMES. The tooltip shows a mood derived from that name and the wall clock. Using it in the
 * air sends hearts, a sound and a chat overlay, then starts a one-second cooldown. Placement as a
 * block is inherited from BlockItem.
 */
package com.example.prize;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * A pet rock: gets a random name on its first inventory tick and shows a mood in its
 * tooltip. Using it gives it a pat.
 */
public class PetRockItem extends BlockItem {
    /**
     * Pool for the random name; each entry is equally likely.
     */
    public static final String[] NAMES = {
            "Gneiss Guy", "Rocky", "Dwayne", "Pebbles", "Sir Stoney", "Cobble Bob",
            "Boulder Dash", "Shale O'Neal", "Marble Lous", "Gravelle", "Rock Lobster",
            "Slate Expectations", "Igneous Ignatius", "Pumice Pal", "Basalt Benny",
            "Flint Eastwood"};
    private static final int MOODS = 12;
    /**
     * 20 × 60,000 = 1,200,000 ms, so one mood period lasts 20 minutes.
     */
    private static final long MOOD_MS = 20L * 60_000L;

    public PetRockItem(Block block, Item.Properties props) {
        super(block, props);
    }

    /** The rock's current mood: changes every 20 minutes, offset by the rock's name. */
    public static MutableComponent mood(@Nullable Component name) {
        // Hashing the name shifts each rock's schedule; an unnamed rock uses seed 0, and renaming
        // a rock changes its current mood.
        int seed = name != null ? name.getString().hashCode() : 0;
        // floorMod keeps the result in 0..11 even for negative hash codes; for example, period
        // index 1000 with seed -5 gives floorMod(995, 12) = 11.
        int mood = (int) Math.floorMod(System.currentTimeMillis() / MOOD_MS + seed, MOODS);
        return Component.translatable("item.minigamesarcade.pet_rock.mood." + mood);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner,
                              @Nullable EquipmentSlot slot) {
        // Only a stack without a custom name gets one, so a name chosen here or given by the
        // player is never replaced.
        if (!stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            String name = NAMES[level.getRandom().nextInt(NAMES.length)];
            // Custom names render in italics by default; the style turns that off so the chosen
            // name looks like a normal item name.
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    Component.literal(name).withStyle(s -> s.withItalic(false)));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                net.minecraft.world.item.component.TooltipDisplay tooltipDisplay,
                                java.util.function.Consumer<Component> builder, TooltipFlag tooltipType) {
        builder.accept(Component.translatable(getDescriptionId() + ".desc")
                .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
        // Can be null before the first inventory tick has named the rock, in which case mood()
        // uses seed 0.
        Component name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        builder.accept(Component.translatable("item.minigamesarcade.pet_rock.feeling",
                mood(name).withStyle(net.minecraft.ChatFormatting.AQUA))
                .withStyle(net.minecraft.ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        // Particles, sound and message are sent only from the server; the client just reports
        // success.
        if (world instanceof ServerLevel level && user instanceof ServerPlayer player) {
            net.minecraft.world.phys.Vec3 look = user.getLookAngle();
            // Two hearts appear about 0.6 blocks ahead along the look direction's horizontal parts
            // and 0.3 below eye height.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    user.getX() + look.x * 0.6, user.getEyeY() - 0.3, user.getZ() + look.z * 0.6,
                    2, 0.15, 0.1, 0.15, 0.0);
            level.playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.STONE_HIT, SoundSource.PLAYERS, 0.5f, 1.5f);
            player.sendOverlayMessage(Component.translatable(
                            "item.minigamesarcade.pet_rock.petted", stack.getHoverName())
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            // A 20-tick cooldown limits pats to one per second; the stack is never consumed.
            user.getCooldowns().addCooldown(stack, 20);
        }
        return InteractionResult.SUCCESS;
    }
}
