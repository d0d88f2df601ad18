package com.example.item;

import com.example.ModComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A ticket voucher, printed by the ticket muncher: worth its {@link ModComponents#VOUCHER_AMOUNT}
 * in prize tickets wherever tickets are spent.
 */
public class TicketVoucherItem extends Item {
    public TicketVoucherItem(Properties properties) {
        super(properties);
    }

    /** A voucher worth {@code amount} tickets. */
    public static ItemStack of(Item voucher, int amount) {
        ItemStack stack = new ItemStack(voucher);
        stack.set(ModComponents.VOUCHER_AMOUNT, Math.max(0, amount));
        return stack;
    }

    /** The tickets one voucher of this stack is worth; 0 for a blank one. */
    public static int amount(ItemStack stack) {
        return stack.getOrDefault(ModComponents.VOUCHER_AMOUNT, 0);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.minigamesarcade.ticket_voucher.amount", amount(stack))
                .withStyle(ChatFormatting.GOLD));
    }
}
