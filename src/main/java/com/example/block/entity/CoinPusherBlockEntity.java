package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.CoinPusherSim;
import com.example.block.CoinPusherBlock;
import com.example.network.ArcadeNetworking;
import com.example.network.CoinPusherNetworking;
import com.example.prize.ModPrizes;
import com.mojang.serialization.Codec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Coin Pusher cabinet. The server runs the simulation and broadcasts its state
 * (CoinPusherNetworking); the client keeps the previous snapshot for interpolation.
 *
 * The playfield is laid out in the block's local plane and rotated into the world
 * by {@link #world} / {@link #facing()}.
 */
public class CoinPusherBlockEntity extends BlockEntity {
    /** Pentatonic step table — consecutive wins climb the scale and reset on a gap. */
    private static final int[] PENTATONIC = {0, 2, 4, 7, 9, 12, 14, 16, 19, 21, 24};

    // ---- simulation ----
    public final CoinPusherSim sim = new CoinPusherSim();
    private boolean seeded;
    private final Random random = new Random();

    // ---- session (reset on player switch) ----
    private @Nullable UUID operator;
    /** Whether wins are credited to the operator. */
    private boolean payOut = true;
    /**
     * The session fields are not saved, so a reloaded cabinet starts inactive with no operator.
     */
    private boolean active;
    private long lastInsert = -100000;
    private int pendingTickets;
    private int sessionTickets;
    private int meter;
    /** Shower drops still to come. */
    private int showerLeft;
    /** Inserts since the last capsule was queued. */
    private int sinceCapsule;
    /** Ticks of recent ticket wins — the avalanche gauge. */
    private final ArrayDeque<Long> recentWins = new ArrayDeque<>();
    private long lastAvalanche = -100000;
    /** Rate limit: last insert tick per player. */
    private final java.util.Map<UUID, Long> lastBy = new java.util.HashMap<>();
    /** The next queued drop type (0 coin, 1 gold, 2 capsule). */
    private int nextType;
    /** Win streak on the pentatonic ladder (consecutive wins within 30 ticks). */
    private int streak;
    /**
     * The far-past start value makes the first win begin the streak at 0.
     */
    private long lastWinTick = -100000;
    /** Falls collected since the last broadcast. */
    private final List<Integer> fallsOut = new ArrayList<>();
    private int flashOut; // bit 0: avalanche
    /** Fall types 1 (gold) / 2 (capsule) that earn a flash. */
    private static final int EVENT_GOLD = 1, EVENT_CAPSULE = 2;

    // ---- client presentation: snapshot interpolation ----
    /** id → { x, y, level, timer, layer } at the last received snapshot. */
    public final Map<Integer, double[]> prev = new HashMap<>();
    /** id → ms when a coin left the chute */
    public final Map<Integer, Long> landedAt = new HashMap<>();
    /** {x, type, win, ms} of recent falls */
    public final List<double[]> tipping = new ArrayList<>();
    public long recvMs, simTickAtRecv;
    /** ms when a new coin last appeared in the chute */
    public long chuteKickMs;
    public boolean live;
    public int display;
    public int displayMeter;
    public int displayShower;
    public int displayPending;
    public int displayNext;
    public String flashText = "";
    public int flashColor;
    public long flashUntil;

    public CoinPusherBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COIN_PUSHER, pos, state);
    }

    // ---- interaction (server) ----

    public void insert(ServerPlayer player) {
        if (!(level instanceof ServerLevel server) || !ArcadeNetworking.inReach(player, worldPosition))
            return;
        long now = server.getGameTime();
        // Per-player rate limit on inserts.
        Long last = lastBy.get(player.getUUID());
        if (last != null && now - last < ArcadeEconomy.PUSHER_INSERT_COOLDOWN)
            return;
        // Players with infinite materials play without paying. The flag is passed on to the
        // progress tracking.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), ArcadeEconomy.PUSHER_COST)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.PUSHER_COST));
            return;
        }
        // The cooldown is recorded only after payment succeeds, so a refused insert does not block
        // the player's next try.
        lastBy.put(player.getUUID(), now);
        ensureSeeded();
        if (!player.getUUID().equals(operator)) {
            // This must run before operator is reassigned, because payPending looks up the player
            // through the operator field.
            payPending(server); // settle the previous operator first
            operator = player.getUUID();
            sessionTickets = 0;
        }
        payOut = true;
        lastInsert = now;
        active = true;
        // Latency compensation: drop at the chute position from when the player clicked.
        int lag = 1 + Math.min(6, player.connection.latency() / 50);
        double x = CoinPusherSim.chuteX(now - lag);
        int type = nextType;
        sim.drop(x, type, random);
        sinceCapsule++;
        rollNext();
        // This checks the newly rolled next type, so the message warns about the coin after this
        // one.
        if (nextType == CoinPusherSim.CAPSULE)
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin_pusher.capsule")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        Vec3 chute = world(x, 31.0, 1.6);
        server.playSound(null, chute.x, chute.y, chute.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5F, 1.7F);
        server.playSound(null, chute.x, chute.y, chute.z, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, 1.9F);
        ArcadeProgress.onCoinPusherInsert(player, free);
        broadcast(server);
    }

    // ---- simulation (server, 20 Hz) ----

    /** Inserts after which a capsule is queued, provided none is on the table. */
    private static final int CAPSULE_EVERY = 60;

    private void rollNext() {
        // Otherwise a 1-in-16 chance of a gold coin.
        if (sinceCapsule >= CAPSULE_EVERY && sim.count(CoinPusherSim.CAPSULE) == 0) {
            nextType = EVENT_CAPSULE;
            sinceCapsule = 0;
        } else
            nextType = random.nextInt(ArcadeEconomy.PUSHER_GOLD_ODDS) == 0 ? CoinPusherSim.GOLD : CoinPusherSim.COIN;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CoinPusherBlockEntity be) {
        if (level instanceof ServerLevel server)
            be.tick(server);
    }

    private void tick(ServerLevel server) {
        ensureSeeded();
        if (!active)
            return;
        long now = server.getGameTime();
        ServerPlayer op = operator == null ? null : server.getServer().getPlayerList().getPlayer(operator);
        Vec3 center = Vec3.atCenterOf(worldPosition);
        // Abandonment: operator walked off / logged out / 15s idle with no shower running.
        boolean gone = op == null || op.level() != server || op.distanceToSqr(center) > 64.0;
        // A running shower keeps the session alive even with no recent insert.
        boolean idle = now - lastInsert > ArcadeEconomy.PUSHER_IDLE_TICKS && showerLeft == 0;
        if (gone || idle) {
            stop(server);
            return;
        }
        // shower: one free coin every 5 ticks near the middle of the chute
        if (showerLeft > 0 && now % 5 == 0) {
            // Drop x is spread evenly over [18, 78), centred on 48.
            double x = 48.0 + (random.nextDouble() - 0.5) * 60.0;
            sim.drop(x, CoinPusherSim.COIN, random);
            showerLeft--;
            Vec3 at = world(x, 31.0, 1.6);
            server.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.BLOCKS, 0.4F, 1.2F + showerLeft * 0.12F);
            server.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0.01);
        }
        for (CoinPusherSim.Fall f : sim.step()) {
            fallsOut.add(CoinPusherNetworking.packFall(f));
            onFall(server, op, f, now);
        }
        // coins coming down the chute rattle on the way
        for (CoinPusherSim.Coin c : sim.coins)
            if (c.level == 2 && (sim.timer(c) == 4 || sim.timer(c) == 2)) {
                Vec3 at = world(c.x, c.y, 1.5);
                server.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 0.25F,
                        1.8F + sim.timer(c) * 0.05F);
            }
        for (CoinPusherSim.Coin c : sim.landed) {
            if (c.type == CoinPusherSim.GOLD) {
                // a few wax particles on a freshly landed gold coin
                Vec3 at = world(c.x, c.y, 0.85);
                server.sendParticles(ParticleTypes.WAX_ON, at.x, at.y, at.z, 3, 0.03, 0.02, 0.03, 0.0);
            }
            Vec3 at = world(c.x, c.y, c.level == 1 ? 0.88 : 0.8);
            if (c.type == CoinPusherSim.CAPSULE)
                server.playSound(null, at.x, at.y, at.z, SoundEvents.BAMBOO_HIT, SoundSource.BLOCKS, 0.6F, 1.6F);
            else
                server.playSound(null, at.x, at.y, at.z,
                        c.level == 1 ? SoundEvents.COPPER_HIT : SoundEvents.CHAIN_HIT,
                        SoundSource.BLOCKS, 0.35F, 1.6F + random.nextFloat() * 0.4F);
        }
        if (now % 20 == 0)
            payPending(server); // pay out pending tickets once a second
        // Falls from both ticks pile up in fallsOut and go out together.
        if (now % 2 == 0) // broadcast every other tick
            broadcast(server);
    }

    /**
     * This is only called from tick after the gone check, so op is non-null here.
     */
    private void onFall(ServerLevel server, ServerPlayer op, CoinPusherSim.Fall f, long now) {
        Vec3 tray = tray();
        if (!f.win()) {
            server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.2F, 0.6F);
            // The meter counts non-winning falls. Reaching the threshold adds to any shower still
            // running rather than replacing it.
            if (++meter >= ArcadeEconomy.PUSHER_SHOWER_METER) {
                meter = 0;
                showerLeft += ArcadeEconomy.PUSHER_SHOWER_COINS;
                server.playSound(null, tray.x, tray.y + 1.5, tray.z,
                        SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.8F, 1.1F);
                op.sendOverlayMessage(Component.translatable("minigamesarcade.coin_pusher.shower")
                        .withStyle(ChatFormatting.GOLD));
                ArcadeProgress.award(op, "make_it_rain", "shower");
            }
            return;
        }
        // a won capsule pays out a mystery box
        if (f.type() == CoinPusherSim.CAPSULE) {
            // payOut gates only the prize. The sounds, message and award still happen.
            if (payOut)
                ArcadeNetworking.giveStack(op, new ItemStack(ModPrizes.MYSTERY_BOX_SMALLER));
            server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.7F,
                    1.4F);
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER, tray.x, tray.y + 0.1, tray.z, 12, 0.25, 0.1, 0.15,
                    0.0);
            op.sendOverlayMessage(Component.translatable("minigamesarcade.coin_pusher.capsule_won")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            ArcadeProgress.award(op, "capsule_catcher", "capsule");
            return;
        }
        boolean gold = f.type() == CoinPusherSim.GOLD;
        int tickets = gold ? ArcadeEconomy.PUSHER_GOLD_TICKETS : ArcadeEconomy.PUSHER_COIN_TICKETS;
        if (payOut) {
            pendingTickets += tickets;
            sessionTickets += tickets;
        }
        // escalating scale: the pitch climbs with the win streak
        streak = now - lastWinTick <= 30 ? streak + 1 : 0;
        lastWinTick = now;
        int semis = PENTATONIC[Math.min(streak, PENTATONIC.length - 1)];
        // The pitch is 0.7 × 2^(semis/12). Streak 0 gives 0.7, 12 semitones give 1.4, and 16 give
        // about 1.76. From 19 semitones (about 2.1) on, the pitch is capped at 2.0, so the top
        // three steps sound the same.
        float pitch = Math.min(2.0F, 0.7F * (float) Math.pow(2.0, semis / 12.0));
        server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 0.45F, pitch);
        server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.CHAIN_FALL, SoundSource.BLOCKS, 0.3F,
                1.4F + random.nextFloat() * 0.3F);
        if (gold) {
            server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 0.7F, 1.5F);
            server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.BLOCKS, 0.6F, 1.2F);
            server.sendParticles(ParticleTypes.WAX_ON, tray.x, tray.y + 0.1, tray.z, 8, 0.2, 0.1, 0.1, 0.0);
        }
        // avalanche: 8 ticket wins within 40 ticks, at most once every 80 ticks
        recentWins.addLast(now);
        // Win ticks are added in rising order, so only the front can fall outside the window.
        while (!recentWins.isEmpty() && now - recentWins.peekFirst() > ArcadeEconomy.PUSHER_AVALANCHE_TICKS)
            recentWins.removeFirst();
        // The -100000 start value lets the first avalanche fire at once. After that there is an
        // 80-tick cooldown.
        if (recentWins.size() >= ArcadeEconomy.PUSHER_AVALANCHE && now - lastAvalanche > 80) {
            lastAvalanche = now;
            flashOut = CoinPusherNetworking.FLASH_AVALANCHE;
            op.sendOverlayMessage(Component.translatable("minigamesarcade.coin_pusher.avalanche")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            for (int i = 0; i < 3; i++) // three rising notes
                server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.NOTE_BLOCK_PLING.value(),
                        SoundSource.BLOCKS, 0.6F, 1.0F + i * 0.26F);
            ArcadeProgress.award(op, "avalanche", "avalanche");
        }
    }

    private void payPending(ServerLevel server) {
        if (pendingTickets <= 0 || operator == null)
            return;
        ServerPlayer op = server.getServer().getPlayerList().getPlayer(operator);
        if (op != null) {
            ArcadeNetworking.giveTickets(op, pendingTickets);
            ArcadeProgress.onCoinPusherPaid(op, pendingTickets);
            Vec3 tray = tray();
            server.playSound(null, tray.x, tray.y, tray.z, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8F, 1.5F);
        }
        // Pending tickets are cleared even when the operator is offline, so they never carry over
        // to a later payout.
        pendingTickets = 0;
    }

    /**
     * Pending tickets are settled before operator is cleared, since payPending needs the operator
     * to find the player.
     */
    private void stop(ServerLevel server) {
        payPending(server);
        active = false;
        operator = null;
        showerLeft = 0;
        recentWins.clear();
        broadcast(server);
        sync();
    }

    /**
     * Seeding happens on the server only. loadAdditional sets seeded when a saved pile exists, so
     * a reloaded pile is not replaced.
     */
    private void ensureSeeded() {
        if (!seeded && level != null && !level.isClientSide()) {
            seeded = true;
            sim.seed(random);
            sync();
        }
    }

    private void broadcast(ServerLevel server) {
        // HUD: session tickets, meter, shower left, pending tickets, next type, flash bits
        List<Integer> hud = List.of(sessionTickets, meter, showerLeft,
                pendingTickets,
                nextType, flashOut);
        CoinPusherNetworking.broadcast(server, worldPosition, new CoinPusherNetworking.StatePayload(
                worldPosition, sim.tick, active, CoinPusherNetworking.packAll(sim), List.copyOf(fallsOut), hud));
        // Falls and the flash are cleared after sending, so each reaches clients exactly once.
        fallsOut.clear();
        flashOut = CoinPusherNetworking.FLASH_NONE;
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    // ---- geometry: local playfield plane → the rotated world ----

    private Direction facing() {
        BlockState state = getBlockState();
        // A state without FACING falls back to NORTH, the unrotated layout.
        return state.hasProperty(CoinPusherBlock.FACING) ? state.getValue(CoinPusherBlock.FACING) : Direction.NORTH;
    }

    /**
     * Playfield coords (bx, by) in the block's local plane → a world position at
     * height dy above the block's base, rotated to the block's facing.
     */
    private Vec3 world(double bx, double by, double dy) {
        // At this scale, bx = 48 maps to lx = 0.90625 − 0.40625 − 0.5 = 0, the block's centre
        // line.
        double s = 0.008463541666666666;
        double lx = 0.90625 - bx * s - 0.5, lz = 0.9375 - by * s - 0.5;
        double wx, wz;
        // NORTH uses the local plane unchanged, SOUTH turns it half a turn, and EAST and WEST turn
        // it a quarter turn each way.
        switch (facing()) {
            case SOUTH -> {
                wx = -lx;
                wz = -lz;
            }
            case EAST -> {
                wx = -lz;
                wz = lx;
            }
            case WEST -> {
                wx = lz;
                wz = -lx;
            }
            default -> {
                wx = lx;
                wz = lz;
            }
        }
        return new Vec3(worldPosition.getX() + 0.5 + wx, worldPosition.getY() + dy, worldPosition.getZ() + 0.5 + wz);
    }

    private Vec3 tray() {
        Direction f = facing();
        // the payout tray, toward the front of the cabinet just above its base
        return Vec3.atBottomCenterOf(worldPosition).add(f.getStepX() * 0.60, 0.22, f.getStepZ() * 0.60);
    }

    // ---- client: snapshot buffering ----

    public void clientState(CoinPusherNetworking.StatePayload p) {
        long now = System.currentTimeMillis();
        prev.clear();
        for (CoinPusherSim.Coin c : sim.coins)
            prev.put(c.id, new double[]{c.x, c.y, c.level, sim.timer(c), c.layer});
        sim.coins.clear();
        for (long v : p.coins()) {
            CoinPusherSim.Coin c = sim.restore(CoinPusherNetworking.id(v), CoinPusherNetworking.type(v),
                    CoinPusherNetworking.x(v), CoinPusherNetworking.y(v), CoinPusherNetworking.level(v),
                    CoinPusherNetworking.timer(v), CoinPusherNetworking.layer(v));
            double[] before = prev.get(c.id);
            // A coin that was in the chute last snapshot and is now on the table counts as just
            // landed.
            if (before != null && (int) before[2] == 2 && c.level != 2)
                landedAt.put(c.id, now);
            else if (before == null && c.level == 2 && !prev.isEmpty())
                // a new coin appeared in the chute
                chuteKickMs = now;
        }
        // Landing and tipping marks expire after one second.
        landedAt.values().removeIf(t -> now - t > 1000);
        tipping.removeIf(t -> now - (long) t[3] > 1000);
        for (int raw : p.falls()) {
            int type = CoinPusherNetworking.fallType(raw);
            boolean paid = CoinPusherNetworking.fallWin(raw);
            tipping.add(new double[]{CoinPusherNetworking.fallX(raw), type, paid ? 1 : 0, now});
            if (paid && type == EVENT_GOLD)
                flash("+8!", 0xFFFFE680, now, 1400);
            else if (paid && type == EVENT_CAPSULE)
                flash(Component.translatable("minigamesarcade.coin_pusher.display.prize").getString(),
                        0xFFFF7AD0, now, 2000);
        }
        // the avalanche flash shows for every player the cabinet broadcasts to
        if (p.hud(CoinPusherNetworking.HUD_FLASH) == CoinPusherNetworking.FLASH_AVALANCHE)
            flash(Component.translatable("minigamesarcade.coin_pusher.avalanche").getString(), 0xFFFFC93C,
                    now, 2200);
        sim.tick = p.tick();
        // Paired with recvMs, this lets the client extrapolate the sim tick from elapsed wall
        // time.
        simTickAtRecv = p.tick();
        live = p.active();
        display = p.hud(CoinPusherNetworking.HUD_WON);
        displayMeter = p.hud(CoinPusherNetworking.HUD_METER);
        displayShower = p.hud(CoinPusherNetworking.HUD_SHOWER);
        displayPending = p.hud(CoinPusherNetworking.HUD_PENDING);
        displayNext = p.hud(CoinPusherNetworking.HUD_NEXT);
        recvMs = now;
    }

    private void flash(String text, int color, long now, long ms) {
        flashText = text;
        flashColor = color;
        flashUntil = now + ms;
    }

    // ---- persistence: the pile survives reloads ----

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key leaves seeded false, so the server seeds a fresh pile on the next tick or
        // insert.
        List<Integer> data = input.read("coins", Codec.INT.listOf()).orElse(null);
        sim.coins.clear();
        if (data != null) {
            seeded = true;
            // The pile is read in groups of five ints. A trailing partial group is ignored.
            for (int i = 0; i + 5 <= data.size(); i += 5)
                // level in the low two bits, layer from bit 4 up
                sim.restore(data.get(i), data.get(i + 1), data.get(i + 2) / 100.0, data.get(i + 3) / 100.0,
                        data.get(i + 4) & 3, 0, data.get(i + 4) >> 4);
        }
        sim.tick = input.getLongOr("tick", 0);
        meter = input.getIntOr("meter", 0);
        sinceCapsule = input.getIntOr("since_capsule", 0);
        // the queued type is clamped to a valid drop type (0..2)
        nextType = Math.max(0, Math.min(2, input.getIntOr("next", 0)));
        // client display starts quiet until the first snapshot
        prev.clear();
        simTickAtRecv = sim.tick;
        live = false;
        displayMeter = meter;
        displayNext = nextType;
        displayPending = 0;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An unseeded cabinet writes no coins key, which keeps it unseeded on the next load.
        if (seeded) {
            List<Integer> data = new ArrayList<>(sim.coins.size() * 5);
            for (CoinPusherSim.Coin c : sim.coins) {
                // a coin still in the chute (level 2) is saved as level 0; layer rides from bit 4
                int level = c.level == 2 ? 0 : c.level;
                data.add(c.id);
                data.add(c.type);
                // Positions are stored in hundredths. For example, x = 12.345 is saved as 1235 and
                // read back as 12.35.
                data.add((int) Math.round(c.x * 100));
                data.add((int) Math.round(c.y * 100));
                // Layer is shifted past the two level bits. Level 1 with layer 3 packs as 1 | 48 =
                // 49.
                data.add(level | (c.layer << 4));
            }
            output.store("coins", Codec.INT.listOf(), data);
        }
        output.putLong("tick", sim.tick);
        output.putInt("meter", meter);
        output.putInt("since_capsule", sinceCapsule);
        output.putInt("next", nextType);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the same fields as a save, and loadAdditional fills the display
        // fields from them.
        return saveCustomOnly(registries);
    }
}
