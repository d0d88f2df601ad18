package com.example.arcade;

import com.example.block.entity.MiniJukeboxBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Jukebox parties. A playing {@link MiniJukeboxBlockEntity} registers here; players standing at
 * one of the machines its scan found get {@link ArcadeEconomy#PARTY_TICKET_BONUS} extra tickets
 * on their payouts. The block scans are shared with the client's beat visuals.
 */
public final class PartyMode {
    /** Playing jukeboxes per level, in the order they started. */
    private static final Map<ServerLevel, Set<MiniJukeboxBlockEntity>> ACTIVE = new HashMap<>();

    private PartyMode() {
    }

    /** Forgets every party when the server stops. */
    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVE.clear());
    }

    /** A jukebox started playing. */
    public static void start(ServerLevel level, MiniJukeboxBlockEntity jukebox) {
        ACTIVE.computeIfAbsent(level, l -> new LinkedHashSet<>()).add(jukebox);
    }

    /** A jukebox stopped playing or went away. */
    public static void stop(ServerLevel level, MiniJukeboxBlockEntity jukebox) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        if (set == null) return;
        set.remove(jukebox);
        if (set.isEmpty()) ACTIVE.remove(level);
    }

    /** The jukeboxes playing in a level right now. */
    public static List<MiniJukeboxBlockEntity> active(ServerLevel level) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        return set == null ? List.of() : new ArrayList<>(set);
    }

    /**
     * Party bonus on a payout of {@code tickets}: {@link ArcadeEconomy#PARTY_TICKET_BONUS} of it,
     * rounded up, when the player stands within {@link ArcadeEconomy#PARTY_PLAYER_REACH} of a
     * machine of a playing jukebox's party; 0 otherwise.
     */
    public static int bonus(ServerPlayer player, int tickets) {
        if (tickets <= 0 || !(player.level() instanceof ServerLevel level)) return 0;
        double reach2 = ArcadeEconomy.PARTY_PLAYER_REACH * ArcadeEconomy.PARTY_PLAYER_REACH;
        for (MiniJukeboxBlockEntity jukebox : active(level)) {
            if (jukebox.isRemoved() || !jukebox.isPlaying()) continue;
            for (BlockPos machine : jukebox.machines()) {
                if (player.distanceToSqr(Vec3.atCenterOf(machine)) <= reach2) {
                    return (int) Math.ceil(tickets * ArcadeEconomy.PARTY_TICKET_BONUS);
                }
            }
        }
        return 0;
    }

    /** Adds the primary position of every arcade machine within {@code r} blocks of {@code center}. */
    public static void scanMachines(Level level, BlockPos center, int r, List<BlockPos> out) {
        scan(level, center, r, Math.max(3, r / 2), AmbientMusic::isMachine, (pos, state) -> {
            if (AmbientMusic.isPrimary(state, pos)) out.add(pos.immutable());
        });
    }

    /**
     * Visits the blocks within {@code r} blocks horizontally and {@code dy} vertically of
     * {@code center} whose state passes {@code filter}. The position handed to {@code sink} is
     * reused between calls; keep {@code pos.immutable()}.
     */
    public static void scan(Level level, BlockPos center, int r, int dy, Predicate<BlockState> filter,
            BiConsumer<BlockPos, BlockState> sink) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = -dy; y <= dy; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && filter.test(state)) sink.accept(pos, state);
                }
            }
        }
    }
}
