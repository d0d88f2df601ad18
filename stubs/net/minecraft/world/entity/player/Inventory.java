// Stand-in for Minecraft's Inventory: a player's 41 real slots (hotbar 0-8, main 9-35, armour 36-39 feet..head, offhand 40).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int SLOT_ARMOR = 36;

    public final Player player;
    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));
    private int selected;
    private int changes;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return slots.size();
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack);
        setChanged();
    }

    /** The slot an equipment slot lives in. */
    public static int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> -1;
            case OFFHAND -> SLOT_OFFHAND;
            default -> SLOT_ARMOR + slot.getIndex();
        };
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) throw new IllegalArgumentException("Not a hotbar slot: " + slot);
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    public void setSelectedItem(ItemStack stack) {
        setItem(selected, stack);
    }

    public boolean isEmpty() {
        return slots.stream().allMatch(ItemStack::isEmpty);
    }

    /**
     * Puts as much of {@code stack} as fits into the main slots (36): first onto equal stacks, then into empty
     * slots. The stack shrinks by what went in; true when all of it did.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack have = slots.get(i);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack)) {
                int move = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                if (move > 0) {
                    have.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots.set(i, stack.copyWithCount(move));
                stack.shrink(move);
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Adds the stack; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(Predicate<ItemStack> test) {
        return slots.stream().anyMatch(s -> !s.isEmpty() && test.test(s));
    }

    /** Counts a change; emptied stacks are swept to EMPTY, and a server player's inventory_changed fires. */
    public void setChanged() {
        changes++;
        for (int i = 0; i < slots.size(); i++) if (slots.get(i).isEmpty()) slots.set(i, ItemStack.EMPTY);
        if (player instanceof ServerPlayer p) p.inventoryChanged();
    }
}
