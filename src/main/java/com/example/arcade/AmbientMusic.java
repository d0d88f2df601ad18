package com.example.arcade;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModLaserTag;
import com.example.block.AirHockeyBlock;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BowlingAlleyBlock;
import com.example.block.DanceMachineBlock;
import com.example.block.HoopShotBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.RaceCabinetBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.WhackMachineBlock;
import com.example.block.WideMachineBlock;
import com.example.hamster.HamsterRaceBlock;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jspecify.annotations.Nullable;

/**
 * Ambient machine music: the track names with their tempo and meter, the registered
 * variable-range sound events, and the mapping from machine blocks to tracks.
 */
public final class AmbientMusic {
    /** Ambient tracks, each registered as an {@code ambient.<name>} variable-range sound event. */
    public static final String[] TRACKS = {
            "cabinet_classic", "cabinet_neon", "cabinet_creeper", "cabinet_gold", "cabinet_ruby", "golden_cabinet",
            "claw", "skee_ball", "pinball", "plinko", "prize_wheel", "stacker",
            "photo_booth", "hoop_shot", "dance_dash", "air_hockey", "silverfish_smash", "pig_rush",
            "gumball_machine", "ticket_muncher", "change_machine", "prize_counter", "garden_defense",
            "bowling", "laser_tag"
    };

    /** Tempo of each track in {@link #TRACKS}, in beats per minute. */
    public static final int[] TRACK_BPM = {
            140, 112, 118, 128, 152, 104, 132, 168, 170, 116, 124, 146, 96, 104, 124, 150,
            136, 176, 92, 120, 112, 100, 118, 116, 138
    };

    /** The tick count of a beat at the given track's BPM (120 for an unknown track): 1200.0 / bpm. */
    public static double ticksPerBeat(int track) {
        // An index outside the table falls back to 120 BPM. At 20 ticks a second a minute is 1200
        // ticks, so 140 BPM gives about 8.57 ticks a beat and 120 gives 10.
        int bpm = track >= 0 && track < TRACK_BPM.length ? TRACK_BPM[track] : 120;
        return 1200.0 / bpm;
    }

    /** Beats per bar of each track in {@link #TRACKS}. */
    public static final int[] TRACK_METER = {
            4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 4, 4, 4, 4, 4, 4
    };

    /**
     * TRACK_BPM and TRACK_METER are parallel to TRACKS (25 entries each), so any reorder must move
     * all three together; skee_ball at index 7 is in 3.
     */
    public static int meter(int track) {
        return track >= 0 && track < TRACK_METER.length ? TRACK_METER[track] : 4;
    }

    /**
     * Filled only by register(), in TRACKS order; lookups before that return null.
     */
    private static final Map<String, SoundEvent> EVENTS = new LinkedHashMap<>();
    /** Machine → ambient track name, built on first use. */
    private static @Nullable Map<Block, String> machines;

    private AmbientMusic() {
    }

    public static void register() {
        for (String track : TRACKS) {
            // Ids take the form minigamesarcade:ambient.<track>, so call this once only.
            Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "ambient." + track);
            EVENTS.put(track, Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                    SoundEvent.createVariableRangeEvent(id)));
        }
    }

    /**
     * Null for any name not in TRACKS, including the bare "cabinet" key that track() expands.
     */
    public static @Nullable SoundEvent event(String track) {
        return EVENTS.get(track);
    }

    /**
     * Built on the first query rather than at class load, and keyed by block identity.
     */
    private static Map<Block, String> machines() {
        Map<Block, String> m = machines;
        if (m == null) {
            m = new IdentityHashMap<>(); // freshly mapped + never cleared: read-only after first use
            // "cabinet" is not a track itself; track() replaces it with a skin-specific name.
            m.put(ModBlocks.ARCADE_CABINET, "cabinet");
            m.put(ModBlocks.GOLDEN_CABINET, "golden_cabinet");
            m.put(ModBlocks.CLAW_MACHINE, "claw");
            m.put(ModBlocks.SKEE_BALL, "skee_ball");
            m.put(ModBlocks.PINBALL_MACHINE, "pinball");
            m.put(ModBlocks.GARDEN_DEFENSE, "garden_defense");
            m.put(ModBlocks.PLINKO_MACHINE, "plinko");
            m.put(ModBlocks.PRIZE_WHEEL, "prize_wheel");
            m.put(ModBlocks.STACKER_MACHINE, "stacker");
            m.put(ModBlocks.PHOTO_BOOTH, "photo_booth");
            m.put(ModBlocks.HOOP_SHOT, "hoop_shot");
            m.put(ModBlocks.BOWLING_ALLEY, "bowling");
            m.put(ModBlocks.DANCE_DASH, "dance_dash");
            m.put(ModBlocks.AIR_HOCKEY, "air_hockey");
            // Several machines use track names that differ from their block names, as with this
            // one and the race cabinet.
            m.put(ModBlocks.WHACK_MACHINE, "silverfish_smash");
            m.put(ModBlocks.RACE_CABINET, "pig_rush");
            m.put(ModDecor.GUMBALL_MACHINE, "gumball_machine");
            m.put(ModBlocks.TICKET_MUNCHER, "ticket_muncher");
            m.put(ModBlocks.CHANGE_MACHINE, "change_machine");
            m.put(ModBlocks.PRIZE_COUNTER, "prize_counter");
            m.put(ModLaserTag.CONSOLE, "laser_tag");
            machines = m;
        }
        return m;
    }

    public static boolean isMachine(BlockState state) {
        return machines().containsKey(state.getBlock());
    }

    /** The ambient track a machine's state selects, or null if it has none. */
    public static @Nullable String track(BlockState state) {
        String t = machines().get(state.getBlock());
        // The result has an event only if the skin's serialized name matches a cabinet_ suffix in
        // TRACKS; a cabinet without the SKIN property plays cabinet_classic.
        if ("cabinet".equals(t)) {
            return state.hasProperty(ArcadeCabinetBlock.SKIN)
                    ? "cabinet_" + state.getValue(ArcadeCabinetBlock.SKIN).getSerializedName()
                    : "cabinet_classic";
        }
        return t;
    }

    /**
     * The machine's primary block: the position its multi-block parts resolve to, or the lower
     * half of a double-height block; any other block is its own primary.
     */
    public static BlockPos primary(BlockState state, BlockPos pos) {
        // Multi-block machines resolve every part to one position, so a single machine yields one
        // source.
        return switch (state.getBlock()) {
            case AirHockeyBlock ignored -> AirHockeyBlock.masterPos(state, pos);
            case WhackMachineBlock ignored -> WhackMachineBlock.masterPos(state, pos);
            case RaceCabinetBlock ignored -> RaceCabinetBlock.masterPos(state, pos);
            case SkeeBallBlock ignored -> SkeeBallBlock.startPos(state, pos);
            case BowlingAlleyBlock ignored -> BowlingAlleyBlock.startPos(state, pos);
            case HoopShotBlock ignored -> HoopShotBlock.startPos(state, pos);
            case DanceMachineBlock ignored -> DanceMachineBlock.padPos(state, pos);
            case HamsterRaceBlock ignored -> HamsterRaceBlock.mainPos(state, pos);
            case WideMachineBlock ignored -> WideMachineBlock.mainPos(state, pos);
            case PrizeWheelBlock ignored -> PrizeWheelBlock.center(state, pos);
            default -> state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
                    ? pos.below() : pos;
        };
    }

    public static boolean isPrimary(BlockState state, BlockPos pos) {
        // Non-machines are never primary, even though primary() would return their own position.
        return isMachine(state) && primary(state, pos).equals(pos);
    }

    /** Whether this machine's ambient music can be toggled: every machine except the air hockey table. */
    public static boolean toggleable(BlockState state) {
        return isMachine(state) && !(state.getBlock() instanceof AirHockeyBlock);
    }

    /**
     * The height of the sound source above the machine's base: 1.0 for double-height machines,
     * 0.6 otherwise.
     */
    public static double sourceHeight(BlockState state) {
        // Any block with a half property counts as tall, whichever half is passed in.
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) ? 1.0 : 0.6;
    }
}
