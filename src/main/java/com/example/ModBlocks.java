/*
 * Registers all of the mod's arcade machines, plushies and glowing decor blocks, each paired with
 * an item, from static field initializers and static blocks that run when the class is first
 * touched. Every entry goes through registerBlock. It builds one id in the minigamesarcade
 * namespace, creates the block from a factory that receives the block's key, and then creates the
 * item from a second factory that receives the registered block. Machines start from the shared
 * machine properties. Plushies go through two registerPlush overloads that also collect them in
 * PLUSHIES. Java runs static initializers in textual order, so the sound events, the PLUSHIES list
 * and the color arrays are declared above the code that uses them.
 */
package com.example;

import com.example.block.AirHockeyBlock;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BearSnipMachineBlock;
import com.example.block.BeelineCabinetBlock;
import com.example.block.BlackjackTableBlock;
import com.example.block.BlockSlayerCabinetBlock;
import com.example.block.BowlingAlleyBlock;
import com.example.block.ChangeMachineBlock;
import com.example.block.ClawMachineBlock;
import com.example.block.CoinPusherBlock;
import com.example.block.DanceMachineBlock;
import com.example.block.GardenDefenseBlock;
import com.example.block.GiantBearPlushBlock;
import com.example.block.GoldenCabinetBlock;
import com.example.block.HoopShotBlock;
import com.example.block.LeaderboardBlock;
import com.example.block.MiniJukeboxBlock;
import com.example.block.NeonSignBlock;
import com.example.block.PhotoBoothBlock;
import com.example.block.PinballMachineBlock;
import com.example.block.PlinkoMachineBlock;
import com.example.block.PlushBlock;
import com.example.block.PrizeCounterBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.RaceCabinetBlock;
import com.example.block.RouletteTableBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.SlotMachineBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.TicketMuncherBlock;
import com.example.block.WhackMachineBlock;
import com.example.item.DecorBlockItem;
import com.example.item.MiniJukeboxItem;
import com.example.item.PlushItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Registers the mod's blocks and their items. Each block is registered before its item. */
public final class ModBlocks {
    /**
     * Private so the class is never instantiated; all of its work happens during static
     * initialization.
     */
    private ModBlocks() {}

    /**
     * Base properties shared by many machines: hardness 2.5, blast resistance 6.0, metal sound, no
     * occlusion so neighbours still render behind the model, and PushReaction.BLOCK so pistons
     * cannot move them. setId ties the properties to the key registerBlock registers the block
     * under. Callers chain a map color and light level onto the result, and a later setter such as
     * sound(SoundType.WOOD) replaces the value set here.
     */
    private static BlockBehaviour.Properties machine(ResourceKey<Block> key) {
        return BlockBehaviour.Properties.of().setId(key)
                .strength(2.5F, 6.0F).sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.BLOCK);
    }

    /**
     * Filled by the long registerPlush overload in registration order. It must be initialized
     * above the first registerPlush call (CREEPER_PLUSH), or that call would meet a null list
     * during class initialization. The giant plushies are registered through registerBlock
     * directly and are not added here.
     */
    public static final List<Block> PLUSHIES = new ArrayList<>();

    /** Custom squeak used by the raccoon plushies. */
    public static final net.minecraft.sounds.SoundEvent RACCOON_SQUEAK = registerSound("plush.raccoon_squeak");

    /**
     * Registered at class initialization like RACCOON_SQUEAK; registerSound turns the path into
     * the id minigamesarcade:disco_ball.shimmer.
     */
    public static final net.minecraft.sounds.SoundEvent DISCO_SHIMMER = registerSound("disco_ball.shimmer");

    /**
     * Each name is appended to "neon_carpet_" to form an id, and the array length fixes how many
     * carpets exist; the neon carpet static block pairs index i with the i-th MapColor in its own
     * list.
     */
    public static final String[] NEON_COLORS = {"pink", "cyan", "purple", "lime", "yellow"};
    /**
     * Sized from NEON_COLORS; its entries stay null until the neon carpet static block further
     * down runs.
     */
    public static final Block[] NEON_CARPETS = new Block[NEON_COLORS.length];

    /**
     * Same scheme for the "glow_tile_" ids; the glow tile static block pairs "rainbow" with
     * MapColor.COLOR_MAGENTA.
     */
    public static final String[] TILE_COLORS = {"pink", "cyan", "rainbow"};
    /**
     * Sized from TILE_COLORS and filled by the glow tile static block.
     */
    public static final Block[] GLOW_TILES = new Block[TILE_COLORS.length];

    // ---- arcade basics ------------------------------------------------------------------------
    public static final Block ARCADE_CABINET = registerBlock("arcade_cabinet",
            key -> new ArcadeCabinetBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_PURPLE).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 9 : 4)
                    .pushReaction(PushReaction.BLOCK)),
            DoubleHighBlockItem::new);

    /**
     * Single-block machine on the machine base, with a constant light of 5 whatever its state, and
     * a plain BlockItem.
     */
    public static final Block CHANGE_MACHINE = registerBlock("change_machine",
            key -> new ChangeMachineBlock(machine(key).mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(s -> 5)),
            BlockItem::new);

    /**
     * Same shape as CHANGE_MACHINE, with a pink map color and a constant light of 6.
     */
    public static final Block PRIZE_COUNTER = registerBlock("prize_counter",
            key -> new PrizeCounterBlock(machine(key).mapColor(MapColor.COLOR_PINK).lightLevel(s -> 6)),
            BlockItem::new);

    /**
     * Uses its own properties instead of machine: wood sound, hardness 1.5, default push reaction,
     * and light 10 only while the PLAYING state is true, otherwise 0. Its item is a
     * MiniJukeboxItem rather than a BlockItem.
     */
    public static final Block MINI_JUKEBOX = registerBlock("mini_jukebox",
            key -> new MiniJukeboxBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.DIRT).strength(1.5F, 6.0F).sound(SoundType.WOOD)
                    .lightLevel(s -> s.getValue(MiniJukeboxBlock.PLAYING) ? 10 : 0).noOcclusion()),
            MiniJukeboxItem::new);

    // ---- plush blocks -----------------------------------------------------------------------
    private static Block registerPlush(String name, MapColor color, float half, float height,
                                       net.minecraft.sounds.@org.jspecify.annotations.Nullable SoundEvent voice) {
        // Convenience overload for ordinary plushies. A non-null mob sound is wrapped by
        // PlushBlock.Voice.mob and null stays null; the pitch shift is 0, the rarity comes from
        // the name and there is no tooltip key. For example, "slime_plush" gets a Voice built from
        // SLIME_SQUISH_SMALL and Rarity.UNCOMMON.
        return registerPlush(name, color, half, height,
                voice == null ? null : PlushBlock.Voice.mob(voice), 0.0F, plushRarity(name), null);
    }

    /** Default rarity: {@code golden_*} and Warden plushies are rare, all others uncommon. */
    private static net.minecraft.world.item.Rarity plushRarity(String name) {
        // Only the prefix is tested: "golden_capybara_plush" and "warden_plush" give RARE, while
        // "yuzu_capybara_plush" gives UNCOMMON because "golden_" is not at its start.
        return name.startsWith("golden_") || name.startsWith("warden")
                ? net.minecraft.world.item.Rarity.RARE : net.minecraft.world.item.Rarity.UNCOMMON;
    }

    /**
     * Full overload that every plush goes through; it registers the block and its item and records
     * the block in PLUSHIES. Plushies that need their own Voice, pitch shift, rarity or tooltip
     * key, such as the raccoon and trash plushies, call it directly.
     */
    private static Block registerPlush(String name, MapColor color, float half, float height,
                                       PlushBlock.@org.jspecify.annotations.Nullable Voice voice,
                                       float pitchShift, net.minecraft.world.item.Rarity rarity,
                                       @org.jspecify.annotations.Nullable String tooltipKey) {
        // strength(0.4F) sets hardness and blast resistance to the same 0.4; plushies use the wool
        // sound and can be set alight by lava. half and height go to PlushBlock along with the
        // voice and pitch shift. The item gets the chosen rarity and an EQUIPPABLE component for
        // the HEAD slot, so it can be worn on the head.
        Block plush = registerBlock(name,
                key -> new PlushBlock(BlockBehaviour.Properties.of().setId(key).mapColor(color)
                        .strength(0.4F).sound(SoundType.WOOL).noOcclusion().ignitedByLava(),
                        half, height, voice, pitchShift),
                (block, props) -> new PlushItem(block,
                        props.rarity(rarity)
                                .component(net.minecraft.core.component.DataComponents.EQUIPPABLE,
                                        net.minecraft.world.item.equipment.Equippable.builder(
                                                net.minecraft.world.entity.EquipmentSlot.HEAD).build()),
                        tooltipKey));
        // Runs only after both registrations return, so if a registration throws, the list gains
        // no entry.
        PLUSHIES.add(plush);
        return plush;
    }

    /**
     * The first four plushies keep named fields, while the ones in the static block below are
     * reachable only through PLUSHIES or the registries. All four use the short overload and come
     * out UNCOMMON.
     */
    public static final Block CREEPER_PLUSH = registerPlush("creeper_plush", MapColor.COLOR_LIGHT_GREEN, 4.6F, 15.0F,
            null);
    public static final Block CAPYBARA_PLUSH = registerPlush("capybara_plush", MapColor.COLOR_BROWN, 5.0F, 12.0F,
            null);
    public static final Block CRAB_PLUSH = registerPlush("crab_plush", MapColor.COLOR_ORANGE, 6.5F, 10.0F,
            null);
    /**
     * The only one of the four with a mob voice; its sound event goes straight to Voice.mob.
     */
    public static final Block SLIME_PLUSH = registerPlush("slime_plush", MapColor.COLOR_LIGHT_GREEN, 4.6F, 9.0F,
            net.minecraft.sounds.SoundEvents.SLIME_SQUISH_SMALL);

    static {
        // Registered for the side effect alone: the returned blocks are dropped here and stay
        // reachable through PLUSHIES, where they follow SLIME_PLUSH in this order. Plushies that
        // pass null get a null Voice.
        registerPlush("pig_plush", MapColor.COLOR_PINK, 4.5F, 13.0F,
                null);
        registerPlush("cow_plush", MapColor.SNOW, 4.8F, 13.5F,
                null);
        registerPlush("sheep_plush", MapColor.SNOW, 4.8F, 12.5F,
                null);
        registerPlush("chicken_plush", MapColor.SNOW, 4.2F, 13.0F,
                null);
        registerPlush("axolotl_plush", MapColor.COLOR_PINK, 5.5F, 10.0F,
                net.minecraft.sounds.SoundEvents.AXOLOTL_IDLE_AIR);
        registerPlush("frog_plush", MapColor.COLOR_LIGHT_GREEN, 5.0F, 9.0F,
                net.minecraft.sounds.SoundEvents.FROG_AMBIENT);
        registerPlush("fox_plush", MapColor.COLOR_ORANGE, 5.0F, 14.0F,
                null);
        registerPlush("bee_plush", MapColor.COLOR_YELLOW, 4.6F, 11.0F,
                net.minecraft.sounds.SoundEvents.BEE_POLLINATE);
        registerPlush("allay_plush", MapColor.COLOR_LIGHT_BLUE, 4.8F, 11.0F,
                net.minecraft.sounds.SoundEvents.ALLAY_ITEM_GIVEN);
        // plushRarity matches the "warden" prefix, so this plush is RARE.
        registerPlush("warden_plush", MapColor.COLOR_CYAN, 5.0F, 14.0F,
                null);
        registerPlush("enderman_plush", MapColor.COLOR_BLACK, 4.5F, 13.0F,
                null);
        registerPlush("ghast_plush", MapColor.SNOW, 4.8F, 13.0F,
                null);
        registerPlush("panda_plush", MapColor.SNOW, 4.8F, 13.0F,
                null);
        // CAT_PURR_BABY is a holder, so .value() unwraps it to the SoundEvent this overload takes;
        // WOLF_AMBIENT_BABY below is handled the same way.
        registerPlush("cat_plush", MapColor.COLOR_ORANGE, 4.8F, 14.0F,
                net.minecraft.sounds.SoundEvents.CAT_PURR_BABY.value());
        registerPlush("sniffer_plush", MapColor.COLOR_RED, 5.5F, 11.0F,
                null);
        // The "golden_" prefix makes plushRarity return RARE for this one.
        registerPlush("golden_capybara_plush", MapColor.GOLD, 5.0F, 12.0F,
                null);
        registerPlush("yuzu_capybara_plush", MapColor.COLOR_BROWN, 5.0F, 14.2F,
                null);
        // ---- raccoon plushies use the custom squeak sound -------------------------------------
        registerPlush("raccoon_plush", MapColor.COLOR_GRAY, 5.0F, 14.5F,
                new PlushBlock.Voice(RACCOON_SQUEAK, 0.95F, 0.15F, 0.9F, 0.6F),
                0.0F, net.minecraft.world.item.Rarity.UNCOMMON, null);
        // Shares the raccoon squeak but differs from raccoon_plush in the second Voice value (1.3
        // against 0.95). It also adds a 0.25 pitch shift, is RARE and carries a tooltip
        // translation key. raccoon_plush passes UNCOMMON explicitly, which is what plushRarity
        // would give it anyway.
        registerPlush("trash_plush", MapColor.COLOR_LIGHT_GRAY, 5.0F, 14.5F,
                new PlushBlock.Voice(RACCOON_SQUEAK, 1.3F, 0.15F, 0.9F, 0.6F),
                0.25F, net.minecraft.world.item.Rarity.RARE, "block.minigamesarcade.trash_plush.tooltip");
        registerPlush("wolf_plush", MapColor.SNOW, 5.0F, 14.0F,
                net.minecraft.sounds.SoundEvents.WOLF_AMBIENT_BABY.value());
        registerPlush("rabbit_plush", MapColor.COLOR_BROWN, 4.6F, 15.5F,
                net.minecraft.sounds.SoundEvents.RABBIT_AMBIENT);
        registerPlush("polar_bear_plush", MapColor.SNOW, 5.0F, 13.5F,
                net.minecraft.sounds.SoundEvents.POLAR_BEAR_AMBIENT_BABY);
        registerPlush("armadillo_plush", MapColor.TERRACOTTA_PINK, 5.5F, 9.6F,
                net.minecraft.sounds.SoundEvents.ARMADILLO_PEEK);
        registerPlush("strider_plush", MapColor.COLOR_RED, 5.0F, 16.0F,
                net.minecraft.sounds.SoundEvents.STRIDER_HAPPY);
    }

    // ---- game machines -----------------------------------------------------------------------
    public static final Block CLAW_MACHINE = registerBlock("claw_machine",
            key -> new ClawMachineBlock(machine(key).mapColor(MapColor.COLOR_PINK)
                    .lightLevel(s -> s.getValue(ClawMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 10 : 5)),
            DoubleHighBlockItem::new);

    /**
     * Single block with a constant light of 6 and a plain BlockItem.
     */
    public static final Block TICKET_MUNCHER = registerBlock("ticket_muncher",
            key -> new TicketMuncherBlock(machine(key).mapColor(MapColor.COLOR_YELLOW).lightLevel(s -> 6)),
            BlockItem::new);

    /**
     * Built inline with the wood sound, hardness 1.5 and resistance 4.0, below the machine base's
     * 6.0, yet it still blocks pistons.
     */
    public static final Block SKEE_BALL = registerBlock("skee_ball",
            key -> new SkeeBallBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.WOOD).strength(1.5F, 4.0F).sound(SoundType.WOOD).noOcclusion()
                    .pushReaction(PushReaction.BLOCK).lightLevel(s -> 4)),
            BlockItem::new);

    /**
     * Two-high machines take their light from the HALF state, here 11 for the upper half and 6 for
     * the lower. DoubleHighBlockItem places the block as a stacked pair.
     */
    public static final Block PINBALL_MACHINE = registerBlock("pinball_machine",
            key -> new PinballMachineBlock(machine(key).mapColor(MapColor.COLOR_GREEN)
                    .lightLevel(s -> s.getValue(PinballMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 11 : 6)),
            DoubleHighBlockItem::new);

    public static final Block GARDEN_DEFENSE = registerBlock("garden_defense",
            key -> new GardenDefenseBlock(machine(key).mapColor(MapColor.COLOR_GREEN)
                    .lightLevel(s -> s.getValue(GardenDefenseBlock.HALF) == DoubleBlockHalf.UPPER ? 11 : 7)),
            DoubleHighBlockItem::new);

    /**
     * Upper half 10, lower half 7.
     */
    public static final Block PLINKO_MACHINE = registerBlock("plinko_machine",
            key -> new PlinkoMachineBlock(machine(key).mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .lightLevel(s -> s.getValue(PlinkoMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 10 : 7)),
            DoubleHighBlockItem::new);

    /**
     * The rarity is set on the item properties before DoubleHighBlockItem is built, so the
     * properties prepared by registerBlock carry RARE into the item; SLOT_MACHINE does the same.
     */
    public static final Block COIN_PUSHER = registerBlock("coin_pusher",
            key -> new CoinPusherBlock(machine(key).mapColor(MapColor.COLOR_RED).noOcclusion()
                    .lightLevel(s -> s.getValue(CoinPusherBlock.HALF) == DoubleBlockHalf.UPPER ? 9 : 6)),
            (block, props) -> new DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    public static final Block SLOT_MACHINE = registerBlock("slot_machine",
            key -> new SlotMachineBlock(machine(key).mapColor(MapColor.COLOR_PURPLE)
                    .lightLevel(s -> s.getValue(SlotMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 10 : 6)),
            (block, props) -> new DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * Starts from machine, but sound(SoundType.WOOD) replaces the metal sound because the later
     * setter wins. The item is a plain BlockItem marked RARE.
     */
    public static final Block ROULETTE_TABLE = registerBlock("roulette_table",
            key -> new RouletteTableBlock(machine(key).sound(SoundType.WOOD)
                    .mapColor(MapColor.COLOR_GREEN).lightLevel(s -> 7)),
            (block, props) -> new BlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * Same setup as the roulette table, with light 5.
     */
    public static final Block BLACKJACK_TABLE = registerBlock("blackjack_table",
            key -> new BlackjackTableBlock(machine(key).sound(SoundType.WOOD)
                    .mapColor(MapColor.COLOR_GREEN).lightLevel(s -> 5)),
            (block, props) -> new BlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * Built inline with resistance 8.0 instead of the machine's 6.0, and an EPIC item. Its light
     * reads ArcadeCabinetBlock.HALF, so GoldenCabinetBlock's states must include that property or
     * getValue throws when the light is computed. The next three cabinets follow the same rule.
     */
    public static final Block GOLDEN_CABINET = registerBlock("golden_arcade_cabinet",
            key -> new GoldenCabinetBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.GOLD).strength(2.5F, 8.0F).sound(SoundType.METAL)
                    .noOcclusion().lightLevel(s -> s.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 12 : 7)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.EPIC)));

    /**
     * Nether-brick sound and NETHER map color; upper half 11, lower half 6.
     */
    public static final Block BLOCK_SLAYER_CABINET = registerBlock("block_slayer_cabinet",
            key -> new BlockSlayerCabinetBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.NETHER).strength(2.5F, 8.0F).sound(SoundType.NETHER_BRICKS)
                    .noOcclusion().lightLevel(s -> s.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 11 : 6)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * Pink metal cabinet lit from ArcadeCabinetBlock.HALF, upper half 10 and lower half 5, with a
     * RARE item.
     */
    public static final Block BEAR_SNIP_MACHINE = registerBlock("bear_snip_machine",
            key -> new BearSnipMachineBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_PINK).strength(2.5F, 8.0F).sound(SoundType.METAL)
                    .noOcclusion().lightLevel(s -> s.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 10 : 5)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    /** Two-block-tall giant plushies. */
    public static final Block GIANT_BEAR_PLUSH = registerBlock("giant_bear_plush",
            key -> new GiantBearPlushBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_BROWN).strength(0.8F).sound(SoundType.WOOL)
                    .noOcclusion().pushReaction(PushReaction.DESTROY)),
            (block, props) -> new DoubleHighBlockItem(block,
                    props.rarity(net.minecraft.world.item.Rarity.EPIC).stacksTo(1)));
    /**
     * Same block class and settings as GIANT_BEAR_PLUSH but with a snow map color.
     * PushReaction.DESTROY makes a piston break it, and its item is EPIC and stacks only to 1.
     */
    public static final Block GIANT_PANDA_PLUSH = registerBlock("giant_panda_plush",
            key -> new GiantBearPlushBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.SNOW).strength(0.8F).sound(SoundType.WOOL)
                    .noOcclusion().pushReaction(PushReaction.DESTROY)),
            (block, props) -> new DoubleHighBlockItem(block,
                    props.rarity(net.minecraft.world.item.Rarity.EPIC).stacksTo(1)));

    /**
     * Wood-sounding cabinet lit from ArcadeCabinetBlock.HALF like the golden cabinet, upper half
     * 11 and lower half 6.
     */
    public static final Block BEELINE_CABINET = registerBlock("beeline_cabinet",
            key -> new BeelineCabinetBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_YELLOW).strength(2.5F, 8.0F).sound(SoundType.WOOD)
                    .noOcclusion().lightLevel(s -> s.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 11 : 6)
                    .pushReaction(PushReaction.BLOCK)),
            (block, props) -> new DoubleHighBlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * noCollision lets entities pass through the sign, and its light is a constant 12.
     * DecorBlockItem receives "neon_sign" as its extra string argument.
     */
    public static final Block NEON_SIGN = registerBlock("neon_sign",
            key -> new NeonSignBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_PINK).strength(0.8F).sound(SoundType.GLASS)
                    .noOcclusion().noCollision().lightLevel(s -> 12)),
            (block, props) -> new DecorBlockItem(block, props, "neon_sign"));

    /**
     * Registered as leaderboard_board rather than under the field name; strength(1.5F) sets
     * hardness and resistance alike.
     */
    public static final Block LEADERBOARD = registerBlock("leaderboard_board",
            key -> new LeaderboardBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_BLACK).strength(1.5F).sound(SoundType.METAL)
                    .noOcclusion().lightLevel(s -> 8)),
            BlockItem::new);

    /**
     * Placed by a plain BlockItem; the light uses the block's own PART property, 9 for the TOP
     * part and 4 for every other part.
     */
    public static final Block HOOP_SHOT = registerBlock("hoop_shot",
            key -> new HoopShotBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_ORANGE).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> s.getValue(HoopShotBlock.PART) == HoopShotBlock.Part.TOP ? 9 : 4)),
            BlockItem::new);

    /**
     * Light is picked per part by the switch below, so a multi-part lane glows unevenly.
     */
    public static final Block BOWLING_ALLEY = registerBlock("bowling_alley",
            key -> new BowlingAlleyBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.WOOD).strength(2.0F, 6.0F).sound(SoundType.WOOD)
                    .noOcclusion().pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> switch (s.getValue(BowlingAlleyBlock.PART)) {
                        // The hood is the brightest part, at 10.
                        case HOOD -> 10;
                        // Deck and return share 6.
                        case DECK, RETURN -> 6;
                        // Any part not named above gets 3.
                        default -> 3;
                    })),
            BlockItem::new);

    /**
     * Registered as dance_dash and built from DanceMachineBlock.
     */
    public static final Block DANCE_DASH = registerBlock("dance_dash",
            key -> new DanceMachineBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_MAGENTA).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> switch (s.getValue(DanceMachineBlock.PART)) {
                        // Brightness falls from 11 on the top part through 8 in the middle to 6 on
                        // the pad; any other part gets 4.
                        case TOP -> 11; case MID -> 8; case PAD -> 6; default -> 4;
                    })),
            BlockItem::new);

    /**
     * Registered as air_hockey_table, with a constant light of 6.
     */
    public static final Block AIR_HOCKEY = registerBlock("air_hockey_table",
            key -> new AirHockeyBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_CYAN).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.BLOCK).lightLevel(s -> 6)),
            BlockItem::new);

    /**
     * The registries use the id silverfish_smash, not the field name. Renaming WHACK_MACHINE
     * leaves the id unchanged, while editing the string changes it.
     */
    public static final Block WHACK_MACHINE = registerBlock("silverfish_smash",
            key -> new WhackMachineBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_PURPLE).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.BLOCK).lightLevel(s -> 5)),
            BlockItem::new);

    /**
     * Registered as pig_rush; light is 10 for RaceCabinetBlock.Part.UPPER and 3 for every other
     * part.
     */
    public static final Block RACE_CABINET = registerBlock("pig_rush",
            key -> new RaceCabinetBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_PINK).strength(2.0F, 6.0F).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> s.getValue(RaceCabinetBlock.PART) == RaceCabinetBlock.Part.UPPER ? 10 : 3)),
            BlockItem::new);

    /**
     * Placed by a DoubleHighBlockItem, but its light stays a constant 6 and does not read a half.
     */
    public static final Block PHOTO_BOOTH = registerBlock("photo_booth",
            key -> new PhotoBoothBlock(machine(key).mapColor(MapColor.COLOR_RED).lightLevel(s -> 6)),
            DoubleHighBlockItem::new);

    /**
     * Registered as block_stacker; upper half 12 and lower half 9, the brightest of the two-high
     * machines.
     */
    public static final Block STACKER_MACHINE = registerBlock("block_stacker",
            key -> new StackerMachineBlock(machine(key).mapColor(MapColor.COLOR_YELLOW)
                    .lightLevel(s -> s.getValue(StackerMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 12 : 9)),
            DoubleHighBlockItem::new);

    /**
     * Single block with a constant light of 9 and a RARE item.
     */
    public static final Block PRIZE_WHEEL = registerBlock("prize_wheel",
            key -> new PrizeWheelBlock(BlockBehaviour.Properties.of().setId(key)
                    .mapColor(MapColor.COLOR_RED).strength(2.0F, 6.0F).sound(SoundType.WOOD)
                    .noOcclusion().pushReaction(PushReaction.BLOCK).lightLevel(s -> 9)),
            (block, props) -> new BlockItem(block, props.rarity(net.minecraft.world.item.Rarity.RARE)));

    // ---- neon carpets: slim glowing carpets ---------------------------------------------------
    static {
        // Parallel to NEON_COLORS, so index 3 pairs "lime" with COLOR_LIGHT_GREEN. It needs at
        // least as many entries as NEON_COLORS, or the loop throws ArrayIndexOutOfBoundsException.
        net.minecraft.world.level.material.MapColor[] colors = {
                MapColor.COLOR_PINK, MapColor.COLOR_CYAN, MapColor.COLOR_PURPLE,
                MapColor.COLOR_LIGHT_GREEN, MapColor.COLOR_YELLOW
        };
        for (int i = 0; i < NEON_COLORS.length; i++) {
            // Copied into a final local because the lambda cannot capture the changing loop index;
            // each iteration's factory keeps its own color.
            final MapColor mc = colors[i];
            // For i = 0 this registers minigamesarcade:neon_carpet_pink as a vanilla CarpetBlock
            // with light 3 and stores it in NEON_CARPETS[0].
            NEON_CARPETS[i] = registerBlock("neon_carpet_" + NEON_COLORS[i],
                    key -> new net.minecraft.world.level.block.CarpetBlock(BlockBehaviour.Properties.of()
                            .setId(key).mapColor(mc).strength(0.1F).sound(SoundType.WOOL)
                            .ignitedByLava().lightLevel(s -> 3)),
                    (block, props) -> new DecorBlockItem(block, props, "neon_carpet"));
        }
    }

    // ---- glow tiles: full-cube glowing blocks -------------------------------------------------
    static {
        // Parallel to TILE_COLORS, so index 2 pairs "rainbow" with COLOR_MAGENTA; it needs at
        // least TILE_COLORS.length entries.
        net.minecraft.world.level.material.MapColor[] colors = {
                MapColor.COLOR_PINK, MapColor.COLOR_CYAN, MapColor.COLOR_MAGENTA
        };
        for (int i = 0; i < TILE_COLORS.length; i++) {
            final MapColor mc = colors[i];
            // Glow tiles are plain full-cube Block instances with hardness 1.2, resistance 6.0,
            // glass sound and a constant light of 12.
            GLOW_TILES[i] = registerBlock("glow_tile_" + TILE_COLORS[i],
                    key -> new Block(BlockBehaviour.Properties.of()
                            .setId(key).mapColor(mc).strength(1.2F, 6.0F).sound(SoundType.GLASS)
                            .lightLevel(s -> 12)),
                    (block, props) -> new DecorBlockItem(block, props, "glow_tile"));
        }
    }

    /** Touching this method runs the static registration above. */
    public static void register() {}

    // --- helpers -------------------------------------------------------------------------------

    private static net.minecraft.sounds.SoundEvent registerSound(String path) {
        // Sounds share the minigamesarcade namespace with the blocks, so "plush.raccoon_squeak"
        // becomes minigamesarcade:plush.raccoon_squeak.
        net.minecraft.resources.Identifier id =
                net.minecraft.resources.Identifier.fromNamespaceAndPath("minigamesarcade", path);
        // A variable-range event is heard over a distance that scales with its volume. The
        // registered event is returned so that a static field can hold it.
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT,
                id, net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * The only path blocks take into the registries here: the block and its item share one id, and
     * the item is built from the block after it is registered.
     */
    private static Block registerBlock(String name,
                                       java.util.function.Function<ResourceKey<Block>, Block> factory,
                                       java.util.function.BiFunction<Block, Item.Properties, Item> itemFactory) {
        // The game rejects an id whose path has characters it does not allow, so every name string
        // above must keep to lowercase letters, digits and the allowed punctuation.
        net.minecraft.resources.Identifier id =
                net.minecraft.resources.Identifier.fromNamespaceAndPath("minigamesarcade", name);
        // The key is created first and passed to the factory, so the properties can call setId
        // with the same key the block is registered under.
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
        // Registering a second entry under an existing id fails, so each name passed in must be
        // unique.
        Block block = net.minecraft.core.Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(blockKey));
        // The item reuses the block's id in the item registry, so the block and its item share one
        // name.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
        // useBlockDescriptionPrefix gives the item the block's translation key. Item factories may
        // add a rarity, a stack size or components to these properties before building the item.
        net.minecraft.core.Registry.register(BuiltInRegistries.ITEM, itemKey,
                itemFactory.apply(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // Only the block is returned; code that needs the item looks it up in the item registry
        // under the same id.
        return block;
    }
}
