/*
 * Registers the standalone arcade items and the arcade creative tab under "minigamesarcade" while
 * the class initialises. Each item field goes through register(), which sets the item key on its
 * properties before the item is built. The cabinet skins go through skin(). ARCADE_TAB is
 * registered after the items, and its displayItems callback fixes the tab's contents and order by
 * reading from ModBlocks, ModLaserTag, ModHamsters, ModDecor, ArcadeDiscs, ModPrizes and this
 * class. Calling the empty register() loads the class and runs these initialisers.
 */
package com.example;

import com.example.arcade.ArcadeDiscs;
import com.example.block.CabinetSkin;
import com.example.hamster.ModHamsters;
import com.example.item.ArcadeBasketballItem;
import com.example.item.ArcadeGuideItem;
import com.example.item.BowlingBallItem;
import com.example.item.CabinetSkinItem;
import com.example.item.OwnerKeyItem;
import com.example.item.SoundTunerItem;
import com.example.item.SpectatorTabletItem;
import com.example.item.StatsBookItem;
import com.example.item.TicketVoucherItem;
import com.example.prize.ModPrizes;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.level.block.Block;

public final class ModItems {
    private ModItems() {}

    /** Arcade tokens — the currency of the game machines. */
    public static final Item ARCADE_TOKEN =
            register("arcade_token", Item::new, new Item.Properties().stacksTo(64));

    /**
     * Tickets stack to 99, the largest allowed stack size, while tokens stop at 64.
     */
    public static final Item PRIZE_TICKET =
            register("prize_ticket", Item::new, new Item.Properties().stacksTo(99));

    /**
     * Vouchers stack to 16 and are uncommon. The tab shows one built by TicketVoucherItem.of with
     * 100 rather than a plain stack.
     */
    public static final Item TICKET_VOUCHER =
            register("ticket_voucher", TicketVoucherItem::new,
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /**
     * Single-item stack carrying the same USE_EFFECTS component as BOWLING_BALL.
     */
    public static final Item ARCADE_BASKETBALL =
            register("arcade_basketball", ArcadeBasketballItem::new,
                    new Item.Properties().stacksTo(1)
                            .component(DataComponents.USE_EFFECTS,
                                    new UseEffects(true, false, 1.0f)));

    public static final Item BOWLING_BALL =
            register("bowling_ball", BowlingBallItem::new,
                    new Item.Properties().stacksTo(1)
                            .component(DataComponents.USE_EFFECTS,
                                    new UseEffects(true, false, 1.0f)));

    /**
     * A plain single-stack item with no subclass. The tab lists it straight after the whack
     * machine.
     */
    public static final Item PADDED_MALLET =
            register("padded_mallet", Item::new, new Item.Properties().stacksTo(1));

    public static final Item STATS_BOOK =
            register("stats_book", StatsBookItem::new,
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item SOUND_TUNER =
            register("sound_tuner", SoundTunerItem::new, new Item.Properties().stacksTo(1));

    /**
     * Single-stack and uncommon, like STATS_BOOK and SPECTATOR_TABLET.
     */
    public static final Item OWNER_KEY =
            register("owner_key", OwnerKeyItem::new,
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item SPECTATOR_TABLET =
            register("spectator_tablet", SpectatorTabletItem::new,
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item ARCADE_GUIDE =
            register("arcade_guide", ArcadeGuideItem::new, new Item.Properties().stacksTo(1));

    /** Paintwork to dress up your cabinets with. */
    public static final Item SKIN_CLASSIC =
            skin(CabinetSkin.CLASSIC, Rarity.COMMON);
    public static final Item SKIN_NEON =
            skin(CabinetSkin.NEON, Rarity.UNCOMMON);
    public static final Item SKIN_CREEPER =
            skin(CabinetSkin.CREEPER, Rarity.UNCOMMON);
    public static final Item SKIN_RUBY =
            skin(CabinetSkin.RUBY, Rarity.RARE);
    public static final Item SKIN_GOLD =
            skin(CabinetSkin.GOLD, Rarity.EPIC);

    /**
     * The name comes from the skin's serialized name with the prefix "cabinet_skin_". Rarity comes
     * from the caller, so for example GOLD is EPIC and CLASSIC is COMMON. The lambda puts the skin
     * first because the CabinetSkinItem constructor takes it before the properties.
     */
    private static Item skin(final CabinetSkin skin, final Rarity rarity) {
        return register("cabinet_skin_" + skin.getSerializedName(),
                props -> new CabinetSkinItem(skin, props),
                new Item.Properties().stacksTo(16).rarity(rarity));
    }

    /** Creative tab gathering the arcade's blocks and items in one place. */
    public static final CreativeModeTab ARCADE_TAB = Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath("minigamesarcade", "minigamesarcade_tab"),
            CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.minigamesarcade.minigamesarcade_tab"))
                    .icon(() -> new ItemStack(ModBlocks.ARCADE_CABINET))
                    .displayItems((params, output) -> {
                        // Each accept call adds one entry, in the order written. Blocks are added
                        // through asItem(), and the first one is the cabinet that also serves as
                        // the tab icon.
                        output.accept(ModBlocks.ARCADE_CABINET.asItem());
                        output.accept(ModBlocks.GOLDEN_CABINET.asItem());
                        output.accept(ModBlocks.BLOCK_SLAYER_CABINET.asItem());
                        output.accept(ModBlocks.BEAR_SNIP_MACHINE.asItem());
                        output.accept(ModBlocks.BEELINE_CABINET.asItem());
                        output.accept(ModBlocks.GIANT_BEAR_PLUSH.asItem());
                        output.accept(ModBlocks.GIANT_PANDA_PLUSH.asItem());
                        output.accept(ModBlocks.CHANGE_MACHINE.asItem());
                        output.accept(ModBlocks.PRIZE_COUNTER.asItem());
                        output.accept(ModBlocks.CLAW_MACHINE.asItem());
                        output.accept(ModBlocks.SKEE_BALL.asItem());
                        output.accept(ModBlocks.HOOP_SHOT.asItem());
                        output.accept(ModBlocks.BOWLING_ALLEY.asItem());
                        output.accept(ModBlocks.DANCE_DASH.asItem());
                        output.accept(ModBlocks.AIR_HOCKEY.asItem());
                        // The laser tag entries mix block items (console and base) with plain
                        // items (gun and vest).
                        output.accept(ModLaserTag.CONSOLE.asItem());
                        output.accept(ModLaserTag.BASE.asItem());
                        output.accept(ModLaserTag.LASER_GUN);
                        output.accept(ModLaserTag.LASER_VEST);
                        output.accept(ModBlocks.WHACK_MACHINE.asItem());
                        output.accept(ModItems.PADDED_MALLET);
                        output.accept(ModBlocks.RACE_CABINET.asItem());
                        output.accept(ModBlocks.PINBALL_MACHINE.asItem());
                        output.accept(ModBlocks.GARDEN_DEFENSE.asItem());
                        output.accept(ModBlocks.PLINKO_MACHINE.asItem());
                        output.accept(ModBlocks.COIN_PUSHER.asItem());
                        output.accept(ModBlocks.SLOT_MACHINE.asItem());
                        output.accept(ModBlocks.ROULETTE_TABLE.asItem());
                        output.accept(ModBlocks.BLACKJACK_TABLE.asItem());
                        // Hamster items are added in the order ModHamsters.TAB holds them.
                        for (final Item hamster : ModHamsters.TAB) {
                            output.accept(hamster);
                        }
                        output.accept(ModBlocks.STACKER_MACHINE.asItem());
                        output.accept(ModBlocks.PHOTO_BOOTH.asItem());
                        output.accept(ModBlocks.PRIZE_WHEEL.asItem());
                        output.accept(ModBlocks.TICKET_MUNCHER.asItem());
                        output.accept(ModBlocks.LEADERBOARD.asItem());
                        output.accept(ModBlocks.NEON_SIGN.asItem());
                        // These carpets and tiles come from ModBlocks and are separate from the
                        // carpet arrays in ModDecor.
                        for (final Block carpet : ModBlocks.NEON_CARPETS) {
                            output.accept(carpet.asItem());
                        }
                        for (final Block tile : ModBlocks.GLOW_TILES) {
                            output.accept(tile.asItem());
                        }
                        // ModDecor.TAB keeps registration order: carpet blocks, flat carpets,
                        // tubes, single decor blocks, checker tiles, wall panels, then gumballs.
                        for (final Item decor : ModDecor.TAB) {
                            output.accept(decor);
                        }
                        // Poster paintings are vanilla painting stacks, each carrying one of the
                        // mod's variants. If the painting variant lookup or a given poster key is
                        // absent, that poster is skipped without error.
                        params.holders().lookup(Registries.PAINTING_VARIANT).ifPresent(paintings -> {
                            for (final String game : ModDecor.POSTERS) {
                                paintings.get(ModDecor.poster(game)).ifPresent(holder -> {
                                    final ItemStack poster = new ItemStack(Items.PAINTING);
                                    // Setting PAINTING_VARIANT on the stack is what turns a
                                    // generic painting into the chosen poster.
                                    poster.set(DataComponents.PAINTING_VARIANT,
                                            holder);
                                    output.accept(poster);
                                });
                            }
                        });
                        // Utility items come after the decor and posters, followed by the currency
                        // items.
                        output.accept(ModItems.ARCADE_GUIDE);
                        output.accept(ModItems.STATS_BOOK);
                        output.accept(ModItems.SOUND_TUNER);
                        output.accept(ModItems.OWNER_KEY);
                        output.accept(ModItems.SPECTATOR_TABLET);
                        output.accept(ModItems.ARCADE_TOKEN);
                        output.accept(ModItems.PRIZE_TICKET);
                        // A voucher stack built by the item's own factory method instead of a bare
                        // ItemStack.
                        output.accept(TicketVoucherItem.of(ModItems.TICKET_VOUCHER,
                                100));
                        output.accept(ModBlocks.MINI_JUKEBOX.asItem());
                        // Discs are added in the order ArcadeDiscs.items() returns them.
                        for (final Item disc : ArcadeDiscs.items()) {
                            output.accept(disc);
                        }
                        for (final Block plush : ModBlocks.PLUSHIES) {
                            output.accept(plush.asItem());
                        }
                        for (final Item novelty : ModPrizes.TAB) {
                            output.accept(novelty);
                        }
                        // The skins come last, ordered from COMMON up to EPIC rarity.
                        output.accept(ModItems.SKIN_CLASSIC);
                        output.accept(ModItems.SKIN_NEON);
                        output.accept(ModItems.SKIN_CREEPER);
                        output.accept(ModItems.SKIN_RUBY);
                        output.accept(ModItems.SKIN_GOLD);
                    })
                    .build());

    /**
     * The Item constructor reads the id from its properties, so setId must run before
     * factory.apply. The key pairs the namespace with the given name, for example
     * minigamesarcade:arcade_token.
     */
    private static Item register(
            final String name,
            final Function<Item.Properties, Item> factory,
            final Item.Properties properties
    ) {
        final ResourceKey<Item> key = ResourceKey.create(
                Registries.ITEM,
                Identifier.fromNamespaceAndPath("minigamesarcade", name)
        );
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /**
     * Empty on purpose. Calling it loads the class, which registers every item field and then
     * ARCADE_TAB.
     */
    public static void register() {
        // Force class init.
    }
}
