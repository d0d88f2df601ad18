package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Optional integration with the Gamba mod ({@link ArcadeEconomy#GAMBA_MODID}): when it is
 * loaded, big wins may add one of its crates, and the crates are sold and clawed like prizes.
 * Without the mod every member here is a no-op and no crate is available.
 */
public final class GambaCompat {
    public enum Crate {
        WOODEN("wooden_crate"), COPPER("copper_crate"), ENDER("ender_crate");

        private final String item;

        Crate(String item) {
            this.item = item;
        }

        /** The Gamba item, or null when the mod doesn't register it. */
        private Item item() {
            return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(ArcadeEconomy.GAMBA_MODID, item));
        }

        /** Whether the mod is active and has this crate. */
        public boolean available() {
            Item it = active() ? item() : null;
            return it != null && it != Items.AIR;
        }

        /** The prize id of this crate at the counter and in the claw. */
        public String prizeId() {
            return "gamba_" + item;
        }

        /** {@code count} crates, or an empty stack when the crate is not available. */
        public ItemStack stack(int count) {
            return available() ? new ItemStack(item(), count) : ItemStack.EMPTY;
        }
    }

    /** Why a bonus roll happens. */
    public enum Occasion { JACKPOT, TOP_TIER }

    private GambaCompat() {}

    /** Whether the integration is on: enabled and the Gamba mod is loaded. */
    public static boolean active() {
        return ArcadeEconomy.GAMBA_ENABLED && FabricLoader.getInstance().isModLoaded(ArcadeEconomy.GAMBA_MODID);
    }

    /** A bonus crate roll for a big win, by the occasion's chance and weights. */
    public static void bonus(ServerPlayer player, Occasion occasion, boolean free, Component source) {
        if (occasion == Occasion.JACKPOT) {
            bonus(player, ArcadeEconomy.GAMBA_JACKPOT_CHANCE, ArcadeEconomy.GAMBA_JACKPOT_WEIGHTS, free, source);
        } else {
            bonus(player, ArcadeEconomy.GAMBA_TOP_TIER_CHANCE, ArcadeEconomy.GAMBA_TOP_TIER_WEIGHTS, free, source);
        }
    }

    /**
     * With {@code chance}, gives one crate picked by {@code weights} (wooden, copper, ender).
     * Free runs roll only when {@link ArcadeEconomy#GAMBA_FREE_RUNS} allows it.
     */
    public static void bonus(ServerPlayer player, double chance, int[] weights, boolean free, Component source) {
        if (!active() || (free && !ArcadeEconomy.GAMBA_FREE_RUNS)) return;
        if (player.getRandom().nextDouble() >= chance) return;
        Crate[] crates = Crate.values();
        int total = 0;
        for (int i = 0; i < crates.length && i < weights.length; i++) {
            if (crates[i].available()) total += weights[i];
        }
        if (total <= 0) return;
        int roll = player.getRandom().nextInt(total);
        for (int i = 0; i < crates.length && i < weights.length; i++) {
            if (!crates[i].available()) continue;
            roll -= weights[i];
            if (roll < 0) {
                ItemStack stack = crates[i].stack(1);
                player.sendSystemMessage(Component.translatable("minigamesarcade.gamba.bonus",
                        stack.getHoverName(), source).withStyle(ChatFormatting.LIGHT_PURPLE));
                ArcadeNetworking.giveStack(player, stack);
                onWon(player);
                return;
            }
        }
    }

    /** Whether a prize id names a Gamba crate. */
    public static boolean isGambaPrize(String id) {
        return id.startsWith("gamba_");
    }

    /** Counts a crate the player won. */
    public static void onWon(ServerPlayer player) {
        player.awardStat(ArcadeProgress.GAMBA_CASES);
    }
}
