package com.example;

import com.example.arcade.ArcadeEconomy;

import java.util.Set;

import net.fabricmc.fabric.api.object.builder.v1.trade.TradeOfferHelper;
import net.fabricmc.fabric.api.object.builder.v1.world.poi.PointOfInterestHelper;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * The arcade attendant: a villager profession whose job site is the change machine. It sells arcade
 * tokens at the change machine's rate and buys prize tickets back for emeralds.
 */
public final class ModVillagers {
    private ModVillagers() {}

    public static final Identifier ARCADE_ATTENDANT_ID =
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "arcade_attendant");

    public static final ResourceKey<PoiType> ARCADE_ATTENDANT_POI_KEY =
            ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ARCADE_ATTENDANT_ID);

    public static final ResourceKey<VillagerProfession> ARCADE_ATTENDANT_KEY =
            ResourceKey.create(Registries.VILLAGER_PROFESSION, ARCADE_ATTENDANT_ID);

    /** The job site: any change machine, one villager per machine. */
    public static final PoiType ARCADE_ATTENDANT_POI =
            PointOfInterestHelper.register(ARCADE_ATTENDANT_ID, 1, 1, ModBlocks.CHANGE_MACHINE);

    public static final VillagerProfession ARCADE_ATTENDANT = Registry.register(
            BuiltInRegistries.VILLAGER_PROFESSION, ARCADE_ATTENDANT_KEY,
            new VillagerProfession(
                    Component.translatable("entity." + MiniGamesArcade.MOD_ID + ".villager.arcade_attendant"),
                    poi -> poi.is(ARCADE_ATTENDANT_POI_KEY),
                    poi -> poi.is(ARCADE_ATTENDANT_POI_KEY),
                    Set.of(), Set.of(), null));

    /** Emeralds per trade of tokens (novice level). */
    public static final int TOKEN_TRADE_EMERALDS = 1;
    /** Tickets the attendant buys for one emerald: a token's duel worth in tickets, times tokens per emerald. */
    public static final int TICKETS_PER_EMERALD =
            ArcadeEconomy.DUEL_TICKETS_PER_TOKEN * ArcadeEconomy.TOKENS_PER_EMERALD;

    /** Registers the attendant's trades: tokens for emeralds at level 1, prize tickets for an emerald at level 2. */
    public static void register() {
        TradeOfferHelper.registerVillagerOffers(ARCADE_ATTENDANT_KEY, 1, factories ->
                factories.add((level, trader, random) -> new MerchantOffer(
                        new ItemCost(Items.EMERALD, TOKEN_TRADE_EMERALDS),
                        new ItemStack(ArcadeEconomy.playItem(),
                                TOKEN_TRADE_EMERALDS * ArcadeEconomy.TOKENS_PER_EMERALD),
                        16, 2, 0.05f)));
        TradeOfferHelper.registerVillagerOffers(ARCADE_ATTENDANT_KEY, 2, factories ->
                factories.add((level, trader, random) -> new MerchantOffer(
                        new ItemCost(ArcadeEconomy.prizeItem(), TICKETS_PER_EMERALD),
                        new ItemStack(Items.EMERALD, 1),
                        12, 10, 0.05f)));
    }
}
