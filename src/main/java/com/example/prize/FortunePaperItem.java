package com.example.prize;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A strip of fortune paper carrying a {@link ModPrizes#FORTUNE fortune}.
 *
 * <p>The fortune and the lucky numbers are stored in the stack, so re-reading them
 * always shows the same fortune and the same numbers.
 */
public class FortunePaperItem extends Item {

    /** The fortunes the language file carries ({@code …fortune.0} to {@code …fortune.23}). */
    public static final int FORTUNES = 24;

    /**
     * One fortune: an index into the pool above and six lucky numbers
     * (of 49, ascending).
     *
     * <p>{@code index} is kept raw and reduced on demand by {@link #text()}.
     */
    public record Fortune(int index, List<Integer> numbers) {

        /**
         * Decoding accepts any int index and any list length; the index is wrapped later by
         * text(), and the list is used as stored.
         */
        public static final Codec<Fortune> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("index").forGetter(Fortune::index),
                Codec.INT.listOf().fieldOf("numbers").forGetter(Fortune::numbers)
        ).apply(i, Fortune::new));

        /**
         * The field order here must match the Fortune constructor: index first, then numbers.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fortune> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Fortune::index,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Fortune::numbers,
                Fortune::new
        );

        /** A fresh fortune: one of the {@link #FORTUNES}, six distinct numbers of 49. */
        public static Fortune random(RandomSource random) {
            // A TreeSet drops a repeated draw, so the loop draws again, and it iterates in
            // ascending order, which is how the numbers end up sorted.
            TreeSet<Integer> numbers = new TreeSet<>();
            while (numbers.size() < 6) {
                // Draws 1 to 49 inclusive.
                numbers.add(1 + random.nextInt(49));
            }
            // The index is drawn in range 0 to FORTUNES - 1, and the numbers become an
            // unmodifiable list.
            return new Fortune(random.nextInt(FORTUNES), List.copyOf(numbers));
        }

        /** The printed fortune, wrapped back into the pool so any recorded index reads. */
        public Component text() {
            // floorMod keeps any stored index, including a negative one, on a real key. For
            // example, -1 reads fortune 23 and 25 reads fortune 1.
            return Component.translatable("item.minigamesarcade.fortune_cookie.fortune." + Math.floorMod(index, FORTUNES));
        }

        /** The numbers, space-apart, for the tooltip. */
        public String numbersText() {
            // Joined with two spaces, for example "3  17  22  30  41  49".
            return numbers.stream().map(String::valueOf).collect(Collectors.joining("  "));
        }
    }

    public FortunePaperItem(Properties properties) {
        super(properties);
    }

    /** A piece of paper with the given fortune already in it. */
    public static ItemStack of(Fortune fortune) {
        ItemStack strip = new ItemStack(ModPrizes.FORTUNE_PAPER);
        strip.set(ModPrizes.FORTUNE, fortune);
        return strip;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        // A stack without the component, such as one not made through of(), shows the blank line
        // instead.
        Fortune fortune = stack.get(ModPrizes.FORTUNE);
        if (fortune == null) {
            out.accept(Component.translatable("item.minigamesarcade.fortune_paper.blank")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        out.accept(Component.literal("“").append(fortune.text()).append("”")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        out.accept(Component.translatable("item.minigamesarcade.fortune_paper.lucky", fortune.numbersText())
                .withStyle(ChatFormatting.RED));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Fortune fortune = player.getItemInHand(hand).get(ModPrizes.FORTUNE);
        // A blank strip has nothing to read off it.
        if (fortune == null || !(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        player.sendOverlayMessage(Component.literal("“").append(fortune.text()).append("”")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        // A null player means everyone nearby hears it, including the reader.
        server.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8F, 1.3F);
        // No consumption, no effects - just a short cooldown.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 20);
        return InteractionResult.SUCCESS;
    }
}
