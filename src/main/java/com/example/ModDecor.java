/*
 * Registers the decoration blocks, one block item per block and the gumball food items under the
 * "minigamesarcade" namespace while the class initialises, and appends each new item to TAB in
 * registration order. Java runs static field initialisers and static blocks top to bottom, so the
 * first static block (carpets and tubes) runs first, then the single-block fields, then the second
 * static block (wall panels and gumballs). Each block goes through block(), which builds its
 * properties with props() and registers the block and its item under one identifier. Gumballs go
 * through item(). Calling the empty register() is what triggers all of this.
 */
package com.example;

import com.example.block.decor.ArcadeStoolBlock;
import com.example.block.decor.DiscoBallBlock;
import com.example.block.decor.DiscoFloorBlock;
import com.example.block.decor.FacingDecorBlock;
import com.example.block.decor.GumballMachineBlock;
import com.example.block.decor.MarqueeLightsBlock;
import com.example.block.decor.NeonTubeBlock;
import com.example.block.decor.PrizeShelfBlock;
import com.example.block.decor.ShapedDecorBlock;
import com.example.block.decor.TicketPileBlock;
import com.example.block.decor.VelvetRopeBlock;
import com.example.item.DecorBlockItem;
import com.example.item.GumballItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * All decoration blocks and items. Every block item and gumball registered
 * here is added to {@link #TAB} so the creative tab can show them.
 */
public final class ModDecor {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private ModDecor() {}

    /** Every decoration item, collected for the creative tab. */
    public static final List<Item> TAB = new ArrayList<>();

    /** All display styles a carpet ships in. */
    public static final String[] CARPET_STYLES = {"cosmic", "confetti", "galaxy", "jazz"};
    /** All neon tube colours. */
    public static final String[] TUBE_COLORS =
            {"white", "red", "orange", "yellow", "lime", "cyan", "blue", "purple", "pink"};
    /** All wall-panel groove patterns. */
    public static final String[] PANEL_STYLES = {"grid", "chevron", "wave", "stripe"};
    /** All gumball flavour colours. */
    public static final String[] GUMBALL_COLORS =
            {"red", "orange", "yellow", "green", "blue", "purple", "pink", "white"};

    /** The cabinet games we ship poster paintings for. */
    public static final String[] POSTERS = {
            "claw_machine", "skee_ball", "hoop_shot", "dance_dash", "air_hockey",
            "pinball", "plinko", "block_stacker", "prize_wheel", "flappy_phantom"
    };

    /** {@code poster_<game>} — the key of a poster painting variant. */
    public static ResourceKey<PaintingVariant> poster(final String game) {
        // Builds only a key and registers nothing. For example, "pinball" gives
        // minigamesarcade:poster_pinball in the painting variant registry, which the creative tab
        // later looks up.
        return ResourceKey.create(Registries.PAINTING_VARIANT,
                Identifier.fromNamespaceAndPath("minigamesarcade", "poster_" + game));
    }

    /**
     * Filled by index in the first static block, one entry per CARPET_STYLES entry. These arrays
     * must be declared above the static blocks, because the blocks write into them as soon as they
     * run.
     */
    public static final Block[] CARPET_BLOCKS = new Block[CARPET_STYLES.length];

    /**
     * Flat carpet counterparts of CARPET_BLOCKS, using the same index for the same style.
     */
    public static final Block[] CARPETS = new Block[CARPET_STYLES.length];
    /**
     * One light-emitting tube per TUBE_COLORS entry, in the same order.
     */
    public static final Block[] NEON_TUBES = new Block[TUBE_COLORS.length];
    /**
     * Filled in the second static block, one panel per PANEL_STYLES entry.
     */
    public static final Block[] WALL_PANELS = new Block[PANEL_STYLES.length];
    /**
     * One gumball per GUMBALL_COLORS entry, so GUMBALL_RGB and GUMBALL_EFFECTS must have at least
     * as many entries.
     */
    public static final Item[] GUMBALLS = new Item[GUMBALL_COLORS.length];

    /** Dye RGB for each gumball colour (same order as {@link #GUMBALL_COLORS}). */
    public static final int[] GUMBALL_RGB = {
            0xE8344A, 0xFF9A2E, 0xFFE04A, 0x5CE07A, 0x4AA8FF, 0xB46CFF, 0xFF7AD0, 0xF4F4F4
    };
    /**
     * Index i is the effect for GUMBALL_COLORS[i], with durations in ticks at 20 per second. For
     * example, red gets Speed for 20 * 20 = 400 ticks, or 20 s, and white gets Fire Resistance for
     * 300 ticks. The raw Supplier array is used because Java cannot create a generic array
     * directly.
     */
    private static final Supplier<MobEffectInstance>[] GUMBALL_EFFECTS = new Supplier[] {
            () -> new MobEffectInstance(MobEffects.SPEED, 20 * 20),
            () -> new MobEffectInstance(MobEffects.HASTE, 30 * 20),
            () -> new MobEffectInstance(MobEffects.LUCK, 60 * 20),
            () -> new MobEffectInstance(MobEffects.JUMP_BOOST, 20 * 20),
            () -> new MobEffectInstance(MobEffects.SLOW_FALLING, 12 * 20),
            () -> new MobEffectInstance(MobEffects.NIGHT_VISION, 30 * 20),
            () -> new MobEffectInstance(MobEffects.REGENERATION, 5 * 20),
            () -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 15 * 20)
    };

    // Carpet blocks, flat carpets and neon tubes, one per style / colour.
    // Registered before the single blocks below so the tab keeps this order.
    static {
        // Map colour per carpet style, read at the same index as CARPET_STYLES. Adding a style
        // without adding a colour here would overflow this array during class initialisation.
        final MapColor[] carpetMap = {MapColor.COLOR_BLACK, MapColor.COLOR_BLACK,
                MapColor.COLOR_BLUE, MapColor.SNOW};
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            // The value is copied into a final local because the lambda cannot capture the
            // changing loop index i.
            final MapColor mc = carpetMap[i];
            // A style of "galaxy" gives arcade_carpet_block_galaxy. Every style shares the family
            // "arcade_carpet_block", which goes to its DecorBlockItem. Strength 0.8 becomes
            // hardness 0.8 and resistance 3.0 through props().
            CARPET_BLOCKS[i] = block("arcade_carpet_block_" + CARPET_STYLES[i], "arcade_carpet_block",
                    k -> new Block(props(k, mc, 0.8f, SoundType.WOOL).ignitedByLava()));
        }
        // A separate loop after the first one, so all full carpet blocks come before every flat
        // carpet in TAB.
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            final MapColor mc = carpetMap[i];
            CARPETS[i] = block("arcade_carpet_" + CARPET_STYLES[i], "arcade_carpet",
                    k -> new CarpetBlock(props(k, mc, 0.1f, SoundType.WOOL).ignitedByLava()));
        }
        // Tubes have no collision and a constant light level of 11, whatever their state.
        for (int i = 0; i < TUBE_COLORS.length; i++) {
            NEON_TUBES[i] = block("neon_tube_" + TUBE_COLORS[i], "neon_tube",
                    k -> new NeonTubeBlock(props(k, MapColor.NONE, 0.3f, SoundType.GLASS)
                            .noCollision().noOcclusion().lightLevel(s -> 11)));
        }
    }

    /**
     * The light level follows the LIT state: 12 when lit, 0 otherwise.
     */
    public static final Block DISCO_FLOOR = block("disco_floor", "disco_floor",
            k -> new DiscoFloorBlock(props(k, MapColor.COLOR_MAGENTA, 1.2f, SoundType.GLASS)
                    .lightLevel(s -> s.getValue(DiscoFloorBlock.LIT) ? 12 : 0)));
    /**
     * Unlike the floor, the ball still gives light 3 when LIT is false, and 13 when it is true.
     */
    public static final Block DISCO_BALL = block("disco_ball", "disco_ball",
            k -> new DiscoBallBlock(props(k, MapColor.METAL, 0.8f, SoundType.GLASS)
                    .noOcclusion().lightLevel(s -> s.getValue(DiscoBallBlock.LIT) ? 13 : 3)));
    public static final Block ARCADE_STOOL = block("arcade_stool", "arcade_stool",
            k -> new ArcadeStoolBlock(props(k, MapColor.COLOR_RED, 1.5f, SoundType.METAL)
                    .noOcclusion()));
    /**
     * The shape is in sixteenths of a block: a top 14 wide at y 14–16, a 2×2 post from y 1 to 14,
     * and a 10×10 base plate at y 0–1.
     */
    public static final Block BAR_TABLE = block("bar_table", "bar_table",
            k -> new ShapedDecorBlock(props(k, MapColor.METAL, 1.5f, SoundType.METAL).noOcclusion(),
                    Shapes.or(Block.box(1, 14, 1, 15, 16, 15),
                            Block.box(7, 1, 7, 9, 14, 9),
                            Block.box(3, 0, 3, 13, 1, 13))));
    public static final Block VELVET_ROPE_POST = block("velvet_rope_post", "velvet_rope_post",
            k -> new VelvetRopeBlock(props(k, MapColor.GOLD, 1.0f, SoundType.METAL).noOcclusion(), true));
    public static final Block VELVET_ROPE = block("velvet_rope", "velvet_rope",
            k -> new VelvetRopeBlock(props(k, MapColor.COLOR_RED, 0.3f, SoundType.WOOL)
                    .noOcclusion(), false));
    /**
     * The counter body runs along z from 1 to 16 up to a height of 14. A full-depth top from y 14
     * to 16 overhangs to z 0.
     */
    public static final Block TICKET_BOOTH_COUNTER = block("ticket_booth_counter", "ticket_booth_counter",
            k -> new FacingDecorBlock(props(k, MapColor.COLOR_RED, 1.5f, SoundType.WOOD).noOcclusion(),
                    Shapes.or(Block.box(0, 0, 1, 16, 14, 16),
                            Block.box(0, 14, 0, 16, 16, 16))));
    /**
     * The shape is a 2-pixel-thick pane along z 0–2 plus a ledge at y 13–16 reaching out to z 6.
     * The block gives a constant light level of 5.
     */
    public static final Block TICKET_BOOTH_WINDOW = block("ticket_booth_window", "ticket_booth_window",
            k -> new FacingDecorBlock(props(k, MapColor.COLOR_RED, 1.0f, SoundType.WOOD)
                    .noOcclusion().lightLevel(s -> 5),
                    Shapes.or(Block.box(0, 0, 0, 16, 16, 2),
                            Block.box(0, 13, 0, 16, 16, 6))));
    public static final Block GUMBALL_MACHINE = block("gumball_machine", "gumball_machine",
            k -> new GumballMachineBlock(props(k, MapColor.COLOR_RED, 1.0f, SoundType.GLASS)
                    .noOcclusion()));
    public static final Block MARQUEE_LIGHTS = block("marquee_lights", "marquee_lights",
            k -> new MarqueeLightsBlock(props(k, MapColor.GOLD, 0.3f, SoundType.GLASS)
                    .noCollision().noOcclusion().lightLevel(s -> 12)));
    /**
     * A full, collidable cube with light 13, unlike MARQUEE_LIGHTS, which has no collision.
     */
    public static final Block MARQUEE_BLOCK = block("marquee_block", "marquee_block",
            k -> new Block(props(k, MapColor.GOLD, 1.0f, SoundType.GLASS).lightLevel(s -> 13)));
    public static final Block TICKET_PILE = block("ticket_pile", "ticket_pile",
            k -> new TicketPileBlock(props(k, MapColor.COLOR_ORANGE, 0.2f, SoundType.WOOL)
                    .noOcclusion()));
    public static final Block PRIZE_SHELF = block("prize_shelf", "prize_shelf",
            k -> new PrizeShelfBlock(props(k, MapColor.WOOD, 1.5f, SoundType.WOOD).noOcclusion()));

    /** Checkerboard floor tile with its slab and stairs. */
    public static final Block CHECKER_TILE = block("checker_tile", "checker_tile",
            k -> new Block(props(k, MapColor.QUARTZ, 1.5f, SoundType.STONE)));
    public static final Block CHECKER_TILE_SLAB = block("checker_tile_slab", "checker_tile_slab",
            k -> new SlabBlock(props(k, MapColor.QUARTZ, 1.5f, SoundType.STONE)));
    /**
     * This uses CHECKER_TILE.defaultBlockState(), so CHECKER_TILE must be initialised on an
     * earlier line. The empty braces make an anonymous subclass of StairBlock.
     */
    public static final Block CHECKER_TILE_STAIRS = block("checker_tile_stairs", "checker_tile_stairs",
            k -> new StairBlock(CHECKER_TILE.defaultBlockState(),
                    props(k, MapColor.QUARTZ, 1.5f, SoundType.STONE)) {});

    // Wall panels and gumballs, one per style / colour.
    static {
        // Map colour per panel style, read at the same index as PANEL_STYLES.
        final MapColor[] panelMap = {MapColor.COLOR_CYAN, MapColor.COLOR_PINK,
                MapColor.COLOR_PURPLE, MapColor.COLOR_LIGHT_GREEN};
        for (int i = 0; i < PANEL_STYLES.length; i++) {
            final MapColor mc = panelMap[i];
            // Every panel gives light 7. Strength 1.5 becomes resistance 3.0 through props().
            WALL_PANELS[i] = block("neon_wall_panel_" + PANEL_STYLES[i], "neon_wall_panel",
                    k -> new Block(props(k, mc, 1.5f, SoundType.STONE).lightLevel(s -> 7)));
        }
        for (int i = 0; i < GUMBALL_COLORS.length; i++) {
            final String color = GUMBALL_COLORS[i];
            // Each colour gets one effect instance, built once here and handed to that gumball's
            // consume effect.
            final MobEffectInstance effect = GUMBALL_EFFECTS[i].get();
            // Gumballs stack to 64, restore 1 nutrition with saturation modifier 0.2, and take 0.8
            // s to eat. alwaysEdible lets a player eat one on a full hunger bar, and the colour's
            // effect is applied on consumption. The item id is set later, inside item().
            final Item.Properties props = new Item.Properties().stacksTo(64)
                    .food(new FoodProperties.Builder()
                            .nutrition(1).saturationModifier(0.2f).alwaysEdible().build(),
                            Consumables.defaultFood()
                                    .consumeSeconds(0.8f)
                                    .onConsume(new ApplyStatusEffectsConsumeEffect(effect))
                                    .build());
            // For example, index 0 is red with RGB 0xE8344A, and it is passed to GumballItem
            // together with the colour name.
            final int rgb = GUMBALL_RGB[i];
            // Gumballs have no block, so they use item() instead of block(), but they still end up
            // in TAB after all the blocks.
            GUMBALLS[i] = item("gumball_" + color, props, p -> new GumballItem(p, color, rgb));
        }
    }

    /**
     * strength sets both hardness and blast resistance, with resistance raised to at least 3.0. A
     * carpet at 0.1 gets hardness 0.1 and resistance 3.0, while a value above 3.0 would keep its
     * own resistance. setId ties the properties to the key the block is registered under.
     */
    private static BlockBehaviour.Properties props(final ResourceKey<Block> key, final MapColor color,
                                                   final float strength, final SoundType sound) {
        return BlockBehaviour.Properties.of().setId(key)
                .mapColor(color).strength(strength, Math.max(strength, 3.0f)).sound(sound);
    }

    /**
     * The factory receives the block key so it can pass it to props() before the block is built.
     * The block and its item share the same identifier in their two registries. Only the block is
     * returned, and the item is added to TAB.
     */
    private static Block block(final String name, final String family,
                               final Function<ResourceKey<Block>, Block> factory) {
        final Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", name);
        final ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
        final Block registered = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(blockKey));
        final ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
        // useBlockDescriptionPrefix makes the item use the block's translation key. The family
        // string is handed to DecorBlockItem as given.
        final Item item = Registry.register(BuiltInRegistries.ITEM, itemKey, new DecorBlockItem(registered,
                new Item.Properties().setId(itemKey).useBlockDescriptionPrefix(), family));
        TAB.add(item);
        return registered;
    }

    /**
     * setId is applied to the caller's properties before the factory runs, so the item is built
     * with its registry key already set.
     */
    private static Item item(final String name, final Item.Properties properties,
                             final Function<Item.Properties, Item> factory) {
        final ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("minigamesarcade", name));
        final Item item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
        TAB.add(item);
        return item;
    }

    /** Force the class to initialise. */
    public static void register() {}
}
