/*
 * Registers the prize content with the game's built-in registries during static initialization:
 * five entity types, two standalone blocks, six lava lamp blocks, a block entity type, a data
 * component and the toy items, and then fills the prize table. Each helper builds a resource key
 * from a path, attaches it to the properties and registers the result; item and lamp registration
 * also append to TAB, so TAB follows registration order. Static initialisers run top to bottom, so
 * anything a later initialiser reads, such as the pet rock block or the lamp color arrays, is
 * declared above it. The random pickers read the finished table and choose uniformly, not by claw
 * weight.
 */
package com.example.prize;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/**
 * Novelty prizes: registers the toy items, blocks and entities, and keeps the prize table
 * in {@link #NOVELTIES}.
 */
public final class ModPrizes {
    /** id = registry path; price = ticket cost; clawWeight = claw machine weighting;
     * grip = claw grip factor; rare = kept out of the common claw pool. */
    public record Novelty(String id, ItemLike item, int price, int clawWeight, float grip, boolean rare) {}

    /**
     * Creative-tab contents in registration order: each item from item() except the two inner
     * mystery boxes and the fortune paper, with the lava lamp items appended last because they are
     * created in the static block.
     */
    public static final List<Item> TAB = new ArrayList<>();
    /**
     * Filled only by the static block below, so by the time any static method here can run it
     * holds all 23 entries: 15 toys, 6 lamps and 2 rare prizes.
     */
    public static final List<Novelty> NOVELTIES = new ArrayList<>();

    // ─── Entity types ───
    public static final net.minecraft.world.entity.EntityType<SlinkyEntity> SLINKY_ENTITY = entity("slinky",
            net.minecraft.world.entity.EntityType.Builder.of(SlinkyEntity::new,
                    net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(8).updateInterval(4));
    /**
     * noSave keeps bouncy balls out of saved chunks, so thrown balls do not persist across a
     * reload; the small 0.25 box and 2-tick update interval suit a fast-moving projectile.
     */
    public static final net.minecraft.world.entity.EntityType<BouncyBallEntity> BOUNCY_BALL_ENTITY = entity("bouncy_ball",
            net.minecraft.world.entity.EntityType.Builder.<BouncyBallEntity>of(BouncyBallEntity::new,
                    net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(2).noSave());
    public static final net.minecraft.world.entity.EntityType<RubberDuckEntity> RUBBER_DUCK_ENTITY = entity("rubber_duck",
            net.minecraft.world.entity.EntityType.Builder.of(RubberDuckEntity::new,
                    net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.45f, 0.45f).clientTrackingRange(8).updateInterval(3));
    public static final net.minecraft.world.entity.EntityType<ChatteringTeethEntity> CHATTERING_TEETH_ENTITY = entity("chattering_teeth",
            net.minecraft.world.entity.EntityType.Builder.of(ChatteringTeethEntity::new,
                    net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.45f, 0.35f).clientTrackingRange(8).updateInterval(2));
    /**
     * Also not saved, and updated every tick, the most frequent interval of the five entity types.
     */
    public static final net.minecraft.world.entity.EntityType<StickyHandEntity> STICKY_HAND_ENTITY = entity("sticky_hand",
            net.minecraft.world.entity.EntityType.Builder.of(StickyHandEntity::new,
                    net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(8).updateInterval(1).noSave());

    // ─── Blocks ───
    public static final net.minecraft.world.level.block.Block PET_ROCK_BLOCK = block("pet_rock", PetRockBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.STONE)
                    .strength(0.3f).sound(net.minecraft.world.level.block.SoundType.STONE)
                    .noOcclusion().pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY));
    public static final net.minecraft.world.level.block.Block SNOW_GLOBE_BLOCK = block("snow_globe", SnowGlobeBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.ICE)
                    .strength(0.4f).sound(net.minecraft.world.level.block.SoundType.GLASS)
                    .noOcclusion().pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY));
    /**
     * Binds the block entity type to PET_ROCK_BLOCK, which must already be initialised above; it
     * reuses the "pet_rock" path, which is allowed because block entity types live in their own
     * registry.
     */
    public static final net.minecraft.world.level.block.entity.BlockEntityType<PetRockBlockEntity> PET_ROCK_BLOCK_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("pet_rock"),
                    FabricBlockEntityTypeBuilder.create(PetRockBlockEntity::new, PET_ROCK_BLOCK).build());

    /**
     * The persistent codec writes a fortune into saved item data and the stream codec sends it to
     * clients, so a stack's fortune survives both saving and network sync.
     */
    public static final DataComponentType<FortunePaperItem.Fortune> FORTUNE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, id("fortune"),
            DataComponentType.<FortunePaperItem.Fortune>builder()
                    .persistent(FortunePaperItem.Fortune.CODEC)
                    .networkSynchronized(FortunePaperItem.Fortune.STREAM_CODEC)
                    .build());

    // ─── Toys ───
    public static final Item RUBBER_CHICKEN = item("rubber_chicken", p -> new RubberChickenItem(p, false),
            new Item.Properties().stacksTo(1).attributes(RubberChickenItem.attributes()));
    /**
     * Same item class as the plain chicken; the boolean flag marks the golden variant, and EPIC
     * rarity only changes how its name is shown.
     */
    public static final Item GOLDEN_RUBBER_CHICKEN = item("golden_rubber_chicken",
            p -> new RubberChickenItem(p, true),
            new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.EPIC)
                    .attributes(RubberChickenItem.attributes()));
    public static final Item STICKY_HAND = item("sticky_hand", StickyHandItem::new,
            new Item.Properties().stacksTo(1));
    public static final Item SLINKY = item("slinky", SlinkyItem::new, new Item.Properties().stacksTo(16));
    public static final Item BOUNCY_BALL = item("bouncy_ball", BouncyBallItem::new, new Item.Properties().stacksTo(16));
    public static final Item KAZOO = item("kazoo", KazooItem::new, new Item.Properties().stacksTo(1));
    public static final Item ENDER_EIGHT_BALL = item("ender_eight_ball", EnderEightBallItem::new,
            new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.UNCOMMON));
    public static final Item GROUCHO_GLASSES = item("groucho_glasses", NoveltyItem::new,
            new Item.Properties().stacksTo(1).equippable(EquipmentSlot.HEAD));
    public static final Item PROPELLER_BEANIE = item("propeller_beanie", NoveltyItem::new,
            new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.UNCOMMON)
                    .equippable(EquipmentSlot.HEAD));
    public static final Item FOAM_FINGER = item("foam_finger", FoamFingerItem::new,
            new Item.Properties().stacksTo(1));
    /**
     * The item places PET_ROCK_BLOCK, registered separately by block(), which itself registers no
     * item.
     */
    public static final Item PET_ROCK = item("pet_rock", p -> new PetRockItem(PET_ROCK_BLOCK, p),
            new Item.Properties().stacksTo(1));
    /**
     * The entity type is read through a supplier, so it is looked up when the toy is used rather
     * than when the item is built.
     */
    public static final Item RUBBER_DUCK = item("rubber_duck", p -> new PlaceableToyItem(p, () -> RUBBER_DUCK_ENTITY),
            new Item.Properties().stacksTo(16));
    public static final Item CHATTERING_TEETH = item("chattering_teeth", p -> new PlaceableToyItem(p, () -> CHATTERING_TEETH_ENTITY),
            new Item.Properties().stacksTo(16));
    /**
     * alwaysEdible lets the cookie be eaten on a full hunger bar; eating takes 1.2 seconds instead
     * of the default food duration.
     */
    public static final Item FORTUNE_COOKIE = item("fortune_cookie", FortuneCookieItem::new,
            new Item.Properties().stacksTo(64)
                    .food(new net.minecraft.world.food.FoodProperties.Builder()
                            .nutrition(2).saturationModifier(0.3f).alwaysEdible().build(),
                            net.minecraft.world.item.component.Consumables.defaultFood()
                                    .consumeSeconds(1.2f).build()));
    /**
     * Registered but kept out of TAB by the check in item(), and absent from the prize table.
     */
    public static final Item FORTUNE_PAPER = item("fortune_paper", FortunePaperItem::new,
            new Item.Properties().stacksTo(1));
    /**
     * Durability 24 gives a single-item stack with 24 uses before it breaks.
     */
    public static final Item JUMBO_LOLLIPOP = item("jumbo_lollipop", LollipopItem::new,
            new Item.Properties().durability(24));
    /**
     * Layer 0 is the outer box; opening it yields layer 1 (smaller), which yields layer 2 (tiny),
     * which pays out a prize. Only the outer box is in the prize table and the tab.
     */
    public static final Item MYSTERY_BOX = item("mystery_box", p -> new MysteryBoxItem(p, 0),
            new Item.Properties().stacksTo(16).rarity(net.minecraft.world.item.Rarity.UNCOMMON));
    public static final Item MYSTERY_BOX_SMALLER = item("mystery_box_smaller", p -> new MysteryBoxItem(p, 1),
            new Item.Properties().stacksTo(16));
    public static final Item MYSTERY_BOX_TINY = item("mystery_box_tiny", p -> new MysteryBoxItem(p, 2),
            new Item.Properties().stacksTo(16));

    // ─── Rare prizes ───
    public static final Item SNOW_GLOBE = item("snow_globe", p -> new SnowGlobeItem(SNOW_GLOBE_BLOCK, p),
            new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.RARE));

    /**
     * Index-aligned with LAVA_MAP: entry i of both arrays describes the same lamp, so they must
     * keep the same length and order.
     */
    public static final String[] LAVA_COLORS = {"orange", "pink", "purple", "cyan", "green", "red"};
    private static final MapColor[] LAVA_MAP = {MapColor.COLOR_ORANGE, MapColor.COLOR_PINK, MapColor.COLOR_PURPLE,
            MapColor.COLOR_CYAN, MapColor.COLOR_LIGHT_GREEN, MapColor.COLOR_RED};
    /**
     * Sized from LAVA_COLORS and filled by the static block below.
     */
    public static final Block[] LAVA_LAMPS = new Block[LAVA_COLORS.length];

    static {
        // Creates lava_lamp_orange through lava_lamp_red; each lamp registers both a block and its
        // item.
        for (int i = 0; i < LAVA_COLORS.length; i++) {
            LAVA_LAMPS[i] = lamp("lava_lamp_" + LAVA_COLORS[i], LAVA_MAP[i]);
        }
        // Prize table: id, item, price, claw weight, grip, rare.
        novelty("rubber_chicken", RUBBER_CHICKEN, 45, 2, 0.90f, false);
        novelty("sticky_hand", STICKY_HAND, 40, 2, 0.85f, false);
        novelty("slinky", SLINKY, 50, 2, 0.80f, false);
        novelty("bouncy_ball", BOUNCY_BALL, 20, 3, 0.70f, false);
        novelty("kazoo", KAZOO, 35, 2, 0.80f, false);
        novelty("ender_eight_ball", ENDER_EIGHT_BALL, 75, 1, 0.70f, false);
        novelty("groucho_glasses", GROUCHO_GLASSES, 55, 2, 0.85f, false);
        novelty("propeller_beanie", PROPELLER_BEANIE, 80, 1, 0.85f, false);
        novelty("foam_finger", FOAM_FINGER, 40, 2, 1.00f, false);
        novelty("pet_rock", PET_ROCK, 30, 2, 0.60f, false);
        novelty("rubber_duck", RUBBER_DUCK, 30, 3, 1.00f, false);
        novelty("chattering_teeth", CHATTERING_TEETH, 45, 2, 0.80f, false);
        novelty("fortune_cookie", FORTUNE_COOKIE, 12, 3, 0.70f, false);
        novelty("jumbo_lollipop", JUMBO_LOLLIPOP, 25, 2, 0.80f, false);
        novelty("mystery_box", MYSTERY_BOX, 90, 1, 0.75f, false);
        // The lamps enter the table as blocks; a Block is an ItemLike, so prize stacks made from
        // these entries resolve to the lamp's item.
        for (int i = 0; i < LAVA_COLORS.length; i++) {
            novelty("lava_lamp_" + LAVA_COLORS[i], LAVA_LAMPS[i], 70, 1, 0.75f, false);
        }
        // Rare entries are excluded by randomCommon; of the two, only the snow globe can still
        // come out of a mystery box.
        novelty("snow_globe", SNOW_GLOBE, 220, 1, 0.50f, true);
        novelty("golden_rubber_chicken", GOLDEN_RUBBER_CHICKEN, 400, 1, 0.45f, true);
    }

    /**
     * Only static members, so no instances.
     */
    private ModPrizes() {}

    /**
     * Invoking this static method first initialises the class, which runs every registration above
     * before ticks and payloads are registered.
     */
    public static void register() {
        PrizeTicks.register();
        EnderEightBallItem.registerPayloads();
    }

    /**
     * Linear scan by id over the table; ids outside it, such as the inner mystery boxes or the
     * fortune paper, return false.
     */
    public static boolean isNovelty(String id) {
        for (Novelty n : NOVELTIES) if (n.id.equals(id)) return true;
        return false;
    }

    /** A random novelty that is not marked rare. */
    public static ItemStack randomCommon(net.minecraft.util.RandomSource random) {
        // 21 of the 23 entries pass this filter. At least one must pass, since nextInt(0) throws.
        java.util.List<Novelty> common = NOVELTIES.stream().filter(n -> !n.rare()).toList();
        // Every common entry is equally likely (1 in 21 here); clawWeight plays no part.
        return new ItemStack(common.get(random.nextInt(common.size())).item());
    }

    /** The mystery box's final prize: one time in four a plushie, else any novelty except
     * the mystery boxes and the golden rubber chicken. */
    public static ItemStack randomBoxPrize(net.minecraft.util.RandomSource random) {
        // The nextInt(4) draw happens on every call, even when the plushie list is empty; in that
        // case every prize comes from the novelty pool below.
        if (random.nextInt(4) == 0 && !com.example.ModBlocks.PLUSHIES.isEmpty()) {
            return new ItemStack(com.example.ModBlocks.PLUSHIES.get(
                    random.nextInt(com.example.ModBlocks.PLUSHIES.size())));
        }
        // startsWith drops the only mystery box in the table, and the golden chicken is removed by
        // exact id, leaving 21 entries, including the rare snow globe.
        java.util.List<Novelty> pool = NOVELTIES.stream()
                .filter(n -> !n.id().startsWith("mystery_box")
                        && !n.id().equals("golden_rubber_chicken"))
                .toList();
        // With plushies present each novelty has chance 3/4 × 1/21 = 1/28; without them, 1/21.
        return new ItemStack(pool.get(random.nextInt(pool.size())).item());
    }

    /**
     * Appends one row; duplicate ids are not checked, and isNovelty stops at the first match.
     */
    private static void novelty(String id, net.minecraft.world.level.ItemLike item, int price,
                                int clawWeight, float grip, boolean rare) {
        NOVELTIES.add(new Novelty(id, item, price, clawWeight, grip, rare));
    }

    /**
     * Every path goes under the same fixed namespace, so two registrations of one path in the same
     * registry would collide.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    private static Item item(String path, java.util.function.Function<Item.Properties, Item> factory,
                             Item.Properties props) {
        // The key is set on the properties before the factory runs, so the item is built with the
        // same id it is registered under.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
        Item item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.setId(key)));
        // These three ids are registered normally but left out of the creative tab.
        if (!path.equals("mystery_box_smaller") && !path.equals("mystery_box_tiny")
                && !path.equals("fortune_paper")) {
            TAB.add(item);
        }
        return item;
    }

    /**
     * Registers one lamp block and a matching BlockItem under the same path and returns the block;
     * the item is reached through the block.
     */
    private static Block lamp(String path, MapColor color) {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id(path));
        // lightLevel returns 12 for every block state, so a lamp always glows at that level.
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, new LavaLampBlock(
                net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().setId(blockKey)
                        .mapColor(color).strength(0.6f).sound(SoundType.GLASS).noOcclusion()
                        .lightLevel(state -> 12)));
        // A separate key in the item registry with the same path as the block, so block and item
        // share one id.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id(path));
        Item item = Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // Lamp items always go into the tab; there is no exclusion list here.
        TAB.add(item);
        return block;
    }

    /**
     * Registers a block only; the pet rock and snow globe items are registered through item() with
     * the returned block.
     */
    private static Block block(String path, java.util.function.Function<net.minecraft.world.level.block.state
            .BlockBehaviour.Properties, Block> factory, net.minecraft.world.level.block.state
            .BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id(path));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(props.setId(key)));
    }

    /**
     * The builder needs the key to build the type, so the key is created first and used for both
     * the build and the registration.
     */
    private static <T extends net.minecraft.world.entity.Entity> net.minecraft.world.entity.EntityType<T> entity(
            String path, net.minecraft.world.entity.EntityType.Builder<T> builder) {
        ResourceKey<net.minecraft.world.entity.EntityType<?>> key =
                ResourceKey.create(Registries.ENTITY_TYPE, id(path));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
