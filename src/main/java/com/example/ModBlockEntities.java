/*
 * Creates each block entity type of the mod, registers it in the built-in block entity registry
 * under the mod's namespace, and ties it to the block or blocks allowed to host it. All the work
 * is done in static field initializers. These run top to bottom the first time the class is
 * initialized, which calling register() triggers. Each initializer reads block fields from
 * ModBlocks or ModDecor, so those holders get initialized first and their blocks must already be
 * built. Registry.register returns the object it was given, so each field holds the same instance
 * the registry stores.
 */
package com.example;

import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.block.entity.ClawMachineBlockEntity;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The types are kept as public constants so other code can use the exact registered instance
 * instead of looking it up by id.
 */
public final class ModBlockEntities {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ModBlockEntities() {}

    /**
     * One type is shared by five cabinet blocks. The block list is passed as varargs and becomes
     * the type's set of valid blocks. A new cabinet variant must be added to this list, or its
     * block entity type will not recognise it.
     */
    public static final BlockEntityType<ArcadeCabinetBlockEntity> ARCADE_CABINET = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "arcade_cabinet"),
            FabricBlockEntityTypeBuilder.create(ArcadeCabinetBlockEntity::new,
                    ModBlocks.ARCADE_CABINET, ModBlocks.GOLDEN_CABINET,
                    ModBlocks.BLOCK_SLAYER_CABINET, ModBlocks.BEAR_SNIP_MACHINE,
                    ModBlocks.BEELINE_CABINET).build());

    /**
     * The factory is a constructor reference. The builder calls it with a position and a block
     * state each time one of the listed blocks needs its entity.
     */
    public static final BlockEntityType<ClawMachineBlockEntity> CLAW_MACHINE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "claw_machine"),
            FabricBlockEntityTypeBuilder.create(ClawMachineBlockEntity::new,
                    ModBlocks.CLAW_MACHINE).build());

    /**
     * This is one of the two types bound to a block from ModDecor rather than ModBlocks; the other
     * is DISCO_BALL. Reading ModDecor.PRIZE_SHELF here initializes that class before this field.
     */
    public static final BlockEntityType<com.example.block.entity.PrizeShelfBlockEntity> PRIZE_SHELF = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "prize_shelf"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.PrizeShelfBlockEntity::new,
                    ModDecor.PRIZE_SHELF).build());

    /**
     * Here the registry path matches the field name, but that is not required. The id is built
     * only from the string argument.
     */
    public static final BlockEntityType<com.example.block.entity.NeonSignBlockEntity> NEON_SIGN = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "neon_sign"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.NeonSignBlockEntity::new,
                    ModBlocks.NEON_SIGN).build());

    /**
     * The saved id is "leaderboard_board", not "leaderboard". Block entity data is keyed by this
     * id, so renaming the path changes which type existing data maps to.
     */
    public static final BlockEntityType<com.example.block.entity.LeaderboardBlockEntity> LEADERBOARD = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "leaderboard_board"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.LeaderboardBlockEntity::new,
                    ModBlocks.LEADERBOARD).build());

    /**
     * The entity type is named for a lane, while the block it is bound to is SKEE_BALL.
     */
    public static final BlockEntityType<com.example.block.entity.SkeeLaneBlockEntity> SKEE_LANE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "skee_lane"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.SkeeLaneBlockEntity::new,
                    ModBlocks.SKEE_BALL).build());

    /**
     * This is a single-block binding. Placing any other block will not create this entity type.
     */
    public static final BlockEntityType<com.example.block.entity.PrizeWheelBlockEntity> PRIZE_WHEEL = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "prize_wheel"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.PrizeWheelBlockEntity::new,
                    ModBlocks.PRIZE_WHEEL).build());

    /**
     * The path "block_stacker" is unrelated to the field name STACKER_MACHINE. Search by the
     * string when tracing ids from data or resources.
     */
    public static final BlockEntityType<com.example.block.entity.StackerMachineBlockEntity> STACKER_MACHINE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "block_stacker"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.StackerMachineBlockEntity::new,
                    ModBlocks.STACKER_MACHINE).build());

    /**
     * The field is named HOOP_MACHINE, but both the block and the id use hoop_shot.
     */
    public static final BlockEntityType<com.example.block.entity.HoopMachineBlockEntity> HOOP_MACHINE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "hoop_shot"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.HoopMachineBlockEntity::new,
                    ModBlocks.HOOP_SHOT).build());

    /**
     * Each path must be unique in the mod's namespace. Registering a second type under
     * "mini_jukebox" would fail during class initialization.
     */
    public static final BlockEntityType<com.example.block.entity.MiniJukeboxBlockEntity> MINI_JUKEBOX = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "mini_jukebox"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.MiniJukeboxBlockEntity::new,
                    ModBlocks.MINI_JUKEBOX).build());

    /**
     * The id "bowling_alley" follows the block name, not the lane entity class name.
     */
    public static final BlockEntityType<com.example.block.entity.BowlingLaneBlockEntity> BOWLING_LANE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "bowling_alley"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.BowlingLaneBlockEntity::new,
                    ModBlocks.BOWLING_ALLEY).build());

    /**
     * The id "dance_dash" follows the block name, not the dance machine entity class name.
     */
    public static final BlockEntityType<com.example.block.entity.DanceMachineBlockEntity> DANCE_MACHINE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "dance_dash"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.DanceMachineBlockEntity::new,
                    ModBlocks.DANCE_DASH).build());

    /**
     * The registry key is "air_hockey_table". Code that resolves this type by id must use that
     * full path.
     */
    public static final BlockEntityType<com.example.block.entity.AirHockeyBlockEntity> AIR_HOCKEY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "air_hockey_table"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.AirHockeyBlockEntity::new,
                    ModBlocks.AIR_HOCKEY).build());

    /**
     * The id "silverfish_smash" shares no words with the field or block name WHACK_MACHINE. That
     * makes it the easiest mapping here to break by accident.
     */
    public static final BlockEntityType<com.example.block.entity.WhackMachineBlockEntity> WHACK_MACHINE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "silverfish_smash"),
            FabricBlockEntityTypeBuilder.create(com.example.block.entity.WhackMachineBlockEntity::new,
                    ModBlocks.WHACK_MACHINE).build());

    /**
     * The id "pig_rush" is bound to the RACE_CABINET block. The remaining fields wrap the call
     * differently, but the steps are the same: build, register, assign.
     */
    public static final BlockEntityType<com.example.block.entity.RaceCabinetBlockEntity> RACE_CABINET =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "pig_rush"),
                    FabricBlockEntityTypeBuilder.create(com.example.block.entity.RaceCabinetBlockEntity::new,
                            ModBlocks.RACE_CABINET).build());

    /**
     * Because this block comes from ModDecor, ModDecor's static initialization must have finished
     * by the time this initializer runs.
     */
    public static final BlockEntityType<com.example.block.entity.DiscoBallBlockEntity> DISCO_BALL =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "disco_ball"),
                    FabricBlockEntityTypeBuilder.create(com.example.block.entity.DiscoBallBlockEntity::new,
                            ModDecor.DISCO_BALL).build());

    /**
     * The id follows the field name; this entity type is bound only to the COIN_PUSHER block.
     */
    public static final BlockEntityType<com.example.block.entity.CoinPusherBlockEntity> COIN_PUSHER =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "coin_pusher"),
                    FabricBlockEntityTypeBuilder.create(com.example.block.entity.CoinPusherBlockEntity::new,
                            ModBlocks.COIN_PUSHER).build());

    /**
     * A failing registration in any initializer, such as a duplicate id or a null block, aborts
     * initialization of the whole class. That leaves every field after it unset.
     */
    public static final BlockEntityType<com.example.block.entity.SlotMachineBlockEntity> SLOT_MACHINE =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "slot_machine"),
                    FabricBlockEntityTypeBuilder.create(
                            com.example.block.entity.SlotMachineBlockEntity::new,
                            ModBlocks.SLOT_MACHINE).build());

    /**
     * The id "roulette_table" follows the block field name ROULETTE_TABLE, not the shorter field
     * name ROULETTE.
     */
    public static final BlockEntityType<com.example.block.entity.RouletteBlockEntity> ROULETTE =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "roulette_table"),
                    FabricBlockEntityTypeBuilder.create(
                            com.example.block.entity.RouletteBlockEntity::new,
                            ModBlocks.ROULETTE_TABLE).build());

    /**
     * This is the last initializer, so it runs after all the types above have been registered.
     */
    public static final BlockEntityType<com.example.block.entity.BlackjackBlockEntity> BLACKJACK =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "blackjack_table"),
                    FabricBlockEntityTypeBuilder.create(
                            com.example.block.entity.BlackjackBlockEntity::new,
                            ModBlocks.BLACKJACK_TABLE).build());

    /** Force-loads this holder so its static fields get registered. */
    public static void register() {}
}
