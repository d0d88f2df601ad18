package com.example.client;

import com.example.arcade.AirHockeySim;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.network.AirHockeyNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The client's side of air hockey: keeps the last two physics snapshots of each table and
 * interpolates between them for the renderer, remembers which seat the local player holds,
 * and predicts the local player's own mallet from where they look.
 */
public final class ClientAirHockey {

    /** A snapshot older than this no longer counts as live. */
    private static final long FRESH_MS = 500L;
    /** One server tick. */
    private static final long TICK_MS = 50L;

    /** One received snapshot: puck {@code {x, z, vx, vz}}, mallets {@code {x0, z0, x1, z1}}. */
    private record Snapshot(long ms, float[] puck, float[] mallets) {}

    /** The last two snapshots of a table. */
    private static final class Track {
        @Nullable Snapshot previous;
        @Nullable Snapshot latest;
    }

    private static final Map<BlockPos, Track> TABLES = new HashMap<>();

    /** The table the local player sits at, and the side; side -1 = seated nowhere. */
    private static BlockPos seatPos = BlockPos.ZERO;
    private static int seatSide = -1;

    private ClientAirHockey() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.SeatPayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    seatPos = p.pos();
                    seatSide = p.side();
                }));
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.StatePayload.TYPE,
                (p, c) -> c.client().execute(() -> onState(p)));
    }

    private static void onState(AirHockeyNetworking.StatePayload p) {
        Track t = TABLES.computeIfAbsent(p.pos().immutable(), k -> new Track());
        t.previous = t.latest;
        t.latest = new Snapshot(System.currentTimeMillis(), p.puck().clone(), p.mallets().clone());
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockEntity(p.pos()) instanceof AirHockeyBlockEntity be) {
            be.puckLive = p.puckLive();
        }
    }

    /** Whether a snapshot of this table arrived recently enough to draw from. */
    public static boolean fresh(AirHockeyBlockEntity be, long ms) {
        Track t = TABLES.get(be.getBlockPos());
        return t != null && t.latest != null && ms - t.latest.ms() < FRESH_MS;
    }

    /** The puck's {@code {x, z}} at {@code ms}, in table coordinates. */
    public static double[] puck(AirHockeyBlockEntity be, long ms) {
        Track t = TABLES.get(be.getBlockPos());
        if (t == null || t.latest == null)
            return new double[] { 0, 0 };
        return lerp(t, ms, s -> s.puck(), 0);
    }

    /** A mallet's {@code {x, z}} at {@code ms}, in table coordinates. */
    public static double[] mallet(AirHockeyBlockEntity be, int side, long ms) {
        Track t = TABLES.get(be.getBlockPos());
        if (t == null || t.latest == null)
            return new double[] { 0, AirHockeySim.home(side) };
        return lerp(t, ms, s -> s.mallets(), side * 2);
    }

    /**
     * Between the previous snapshot and the latest, by how far {@code ms} is into the tick
     * since the latest arrived (the drawing runs one tick behind the server).
     */
    private static double[] lerp(Track t, long ms, java.util.function.Function<Snapshot, float[]> part, int at) {
        float[] to = part.apply(t.latest);
        float[] from = t.previous == null ? to : part.apply(t.previous);
        double k = Math.max(0, Math.min(1, (ms - t.latest.ms()) / (double) TICK_MS));
        return new double[] { from[at] + (to[at] - from[at]) * k, from[at + 1] + (to[at + 1] - from[at + 1]) * k };
    }

    /** The side the local player holds at the table at {@code pos}, or -1. */
    public static int seatAt(BlockPos pos) {
        return seatSide >= 0 && seatPos.equals(pos) ? seatSide : -1;
    }

    /**
     * Where the local player's mallet is heading: the point their gaze meets the deck, kept to
     * their half, in table coordinates; null when they are not looking down at the table within
     * reach (as the server decides).
     */
    public static double @Nullable [] localAim(AirHockeyBlockEntity be, int side, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return null;
        Vec3 eye = mc.player.getEyePosition(partial);
        Vec3 look = mc.player.getViewVector(partial);
        BlockPos master = be.getBlockPos();
        double planeY = master.getY() + 0.75 + 0.02;
        if (look.y > -0.02)
            return null;
        double t = (planeY - eye.y) / look.y;
        if (t < 0 || t > 12)
            return null;
        Direction f = be.getBlockState().hasProperty(AirHockeyBlock.FACING)
                ? be.getBlockState().getValue(AirHockeyBlock.FACING) : Direction.NORTH;
        Vec3 c = AirHockeyBlock.centre(master, f);
        double hx = eye.x + look.x * t - c.x;
        double hz = eye.z + look.z * t - c.z;
        Direction r = f.getClockWise();
        double across = hx * r.getStepX() + hz * r.getStepZ();
        double along = hx * f.getStepX() + hz * f.getStepZ();
        return AirHockeySim.clampMallet(side, across, along);
    }
}
