package com.example.hamster;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A hamster in item form. Carries its look (packed into a custom {@code look} component, with
 *  the vanilla dye color set to the body fur), right-clicking a block releases a tamed hamster,
 *  and sneak-clicking an owned hamster with an empty hand turns it back into this item. */
public class HamsterItem extends Item {

    public HamsterItem(Properties properties) {
        super(properties);
    }

    /** Build a hamster stack for {@code look}, with its optional custom name and win count. */
    public static ItemStack stack(HamsterLook look, @Nullable Component name, int wins) {
        ItemStack stack = new ItemStack(ModHamsters.HAMSTER_ITEM);
        // The wins component is left off when wins is 0; readers use getOrDefault(WINS, 0), so an
        // absent component counts as 0.
        if (wins > 0) {
            stack.set(ModHamsters.WINS, wins);
        }
        setLook(stack, look);
        if (name != null) {
            stack.set(DataComponents.CUSTOM_NAME, name);
        }
        return stack;
    }

    /** Store {@code look} on {@code stack}: the packed component, plus the vanilla body color. */
    public static void setLook(ItemStack stack, HamsterLook look) {
        stack.set(ModHamsters.LOOK, look.pack());
        // The mask keeps only the low 24 RGB bits. The FUR_BODY values are negative because their
        // top byte is set.
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(HamsterLook.FUR_BODY[look.fur()] & 0xFFFFFF));
    }

    /** The look already on {@code stack}, or {@code null} for a blank mystery hamster. */
    public static @Nullable HamsterLook peek(ItemStack stack) {
        // A stack without the look component is a mystery hamster. This never writes to the stack,
        // so tooltips stay side-effect free.
        Integer packed = stack.get(ModHamsters.LOOK);
        return packed == null ? null : HamsterLook.unpack(packed);
    }

    /** The stack's look — rolling (and storing) a random fur if the stack has none yet. */
    public static HamsterLook look(ItemStack stack, RandomSource random) {
        // Writes the rolled fur back onto the stack, so a mystery hamster commits to one fur the
        // first time it is released or caged.
        HamsterLook look = peek(stack);
        if (look == null) {
            look = HamsterLook.randomFur(random);
            setLook(stack, look);
        }
        return look;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // Without a player there is no one to tame the hamster to, so nothing happens.
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel server)) {
            // The client reports success so the hand swings; only the server spawns the hamster.
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        // Spawns in the block touching the clicked face, not inside the clicked block.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        HamsterEntity hamster = ModHamsters.HAMSTER.create(server, EntitySpawnReason.SPAWN_ITEM_USE);
        if (hamster == null) {
            // Returns before shrinking, so a failed spawn does not use up the item.
            return InteractionResult.FAIL;
        }
        // Centres the hamster in the block and turns it, with +180 degrees, to face the player.
        hamster.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player.getYRot() + 180.0F, 0.0F);
        hamster.setLook(look(stack, server.getRandom()));
        hamster.setWins(stack.getOrDefault(ModHamsters.WINS, 0));
        hamster.tame(player);
        // Keeps the released hamster from despawning.
        hamster.setPersistenceRequired();
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            hamster.setCustomName(name);
        }
        server.addFreshEntity(hamster);
        server.playSound(null, at, SoundEvents.RABBIT_AMBIENT, SoundSource.NEUTRAL, 0.8F, 1.6F);
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Uses peek rather than look, so hovering never rolls a fur.
        HamsterLook look = peek(stack);
        if (look == null) {
            tooltip.accept(Component.translatable("item.minigamesarcade.hamster.mystery").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.accept(Component.translatable("item.minigamesarcade.hamster.fur",
                    Component.translatable("minigamesarcade.hamster.fur." + HamsterLook.FURS[look.fur()]))
                    .withStyle(ChatFormatting.GOLD));
            if (look.hat() > 0) {
                tooltip.accept(Component.translatable("item.minigamesarcade.hamster.wearing",
                        Component.translatable(ModHamsters.HATS[look.hat()].getDescriptionId())).withStyle(ChatFormatting.AQUA));
            }
            if (look.outfit() > 0) {
                tooltip.accept(Component.translatable("item.minigamesarcade.hamster.wearing",
                        Component.translatable(ModHamsters.OUTFITS[look.outfit()].getDescriptionId())).withStyle(ChatFormatting.AQUA));
            }
        }
        int wins = stack.getOrDefault(ModHamsters.WINS, 0);
        if (wins > 0) {
            tooltip.accept(Component.translatable("item.minigamesarcade.hamster.wins", wins).withStyle(ChatFormatting.YELLOW));
        }
        tooltip.accept(Component.translatable("item.minigamesarcade.hamster.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.hamster.tooltip2").withStyle(ChatFormatting.GRAY));
    }
}
