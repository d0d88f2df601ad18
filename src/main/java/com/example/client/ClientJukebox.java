package com.example.client;

import com.example.ModDecor;
import com.example.arcade.AmbientMusic;
import com.example.arcade.PartyMode;
import com.example.block.decor.DiscoBallBlock;
import com.example.block.entity.MiniJukeboxBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the mini jukebox parties: a chiptune loop at each chiptune jukebox with
 * distance-based volume, beat-synced particles on nearby disco floors, disco balls and
 * machines, and ducking of the ambient music while a party is in earshot.
 */
public final class ClientJukebox {

    private ClientJukebox() {}

    private static final class Party {
        final BlockPos pos;              // the jukebox block
        /**
         * Value of ticks when the block entity last reported; tick() drops the party if this isn't
         * the current tick.
         */
        int seen;

        // Current loop, plus the previous one while it fades out after a track change.
        Loop loop, fading;
        int loopBorn;                    // tick the current loop was started
        int retryAt;                     // tick before which a refused start is not retried
        List<BlockPos> machines = List.of();
        List<BlockPos> floors = List.of();   // disco floor tiles to flash
        List<BlockPos> balls = List.of();
        int nextScan;
        long lastBeat = -1;
        boolean chip;

        Party(BlockPos pos) {
            this.pos = pos;
        }

        // Beat clock: chiptune parties count from the client's own start time, the others
        // from the server's start tick and tempo.
        int track = -1;                  // current chiptune track, -1 when none
        long start;                      // server start tick
        /**
         * 10 ticks per beat is 2 beats per second.
         */
        double tpb = 10;
        int meter = 4;                   // beats per bar
        long startNanos;                 // client start time
        Level level;                     // level the party was seen in

        double beats(Level level) {
            // Chiptune parties time from the client clock so beats follow the locally started
            // loop.
            double sec = chip
                    ? (System.nanoTime() - startNanos) / 1e9
                    : (level.getGameTime() - start) / 20.0;
            // Example: tpb 10 and 3s elapsed gives 60 / 10 = 6 beats. Negative elapsed time is
            // clamped to beat 0.
            return Math.max(0, sec * 20.0 / tpb);
        }
    }

    // Parties by jukebox position, kept alive by the block entity ticker.
    private static final Long2ObjectOpenHashMap<Party> PARTIES = new Long2ObjectOpenHashMap<>();
    private static int ticks;
    private static float ambientDuck = 1f;

    public static void register() {
        MiniJukeboxBlockEntity.clientTicker = ClientJukebox::seen;
        ClientTickEvents.END_CLIENT_TICK.register(ClientJukebox::tick);

        // Drop all party state and sounds on world change and disconnect.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> stopAll());
        // Handed to client.execute so the stop runs on the client thread, like the rest of the
        // party code.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(ClientJukebox::stopAll));
    }

    // === Block-side ticker ===

    private static void seen(Level level, MiniJukeboxBlockEntity be) {
        long key = be.getBlockPos().asLong();
        Party p = PARTIES.get(key);
        if (p == null) {
            p = new Party(be.getBlockPos().immutable());
            PARTIES.put(key, p);
        }
        // A track, start or level change restarts the beat clock and retires the current loop.
        boolean chip = be.chiptune();
        int track = chip ? be.track() : -1;
        // The level is compared by identity, so moving to a new level object restarts the clock
        // even at the same position.
        if (p.chip != chip || p.track != track || p.start != be.startTick() || p.level != level) {
            p.chip = chip;
            p.track = track;
            p.start = be.startTick();
            p.level = level;
            p.tpb = be.ticksPerBeat();
            p.meter = be.meter();
            p.startNanos = System.nanoTime();
            p.lastBeat = -1;
            // A new track may start at once, without waiting out a backoff left by the old one.
            p.retryAt = 0;
            retire(p, Minecraft.getInstance().getSoundManager());
        }
        // Block entities tick before END_CLIENT_TICK, so a party still present carries seen ==
        // ticks when tick() checks it.
        p.seen = ticks;
    }

    /** Stops a loop that is already fading and moves the current loop into the fading slot. */
    private static void retire(Party p, SoundManager sounds) {
        // Only one loop can fade at a time; an older fading loop is cut off at once.
        if (p.fading != null) {
            p.fading.dying = true;
            sounds.stop(p.fading);
            p.fading = null;
        }
        if (p.loop != null) {
            p.loop.dying = true;
            p.fading = p.loop;   // fade the outgoing track while its slot is freed for the new one
            p.loop = null;
        }
    }

    /** Strongest beat envelope (0..1) of the parties within 12 blocks, or -1 when none is near. */
    public static float hype(BlockPos pos) {
        if (PARTIES.isEmpty()) return -1f;
        Level level = Minecraft.getInstance().level;
        float best = -1f;
        double r2 = 12 * 12;
        for (Party p : PARTIES.values()) {
            if (p.level == level && p.pos.distSqr(pos) <= r2) {
                best = Math.max(best, envelope(p, level));
            }
        }
        return best;
    }

    /** Nearest party within 12 blocks in the current level, or null. */
    private static Party nearestParty(BlockPos pos) {
        if (PARTIES.isEmpty()) return null;
        Level level = Minecraft.getInstance().level;
        Party best = null;
        // Boundary is inclusive, and of equally near parties the last one visited wins.
        double bestD = 12 * 12;
        for (Party p : PARTIES.values()) {
            if (p.level != level) continue;
            double d = p.pos.distSqr(pos);
            if (d <= bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Passes each party's disco floor tiles in the current level, with its beat position and
     *  meter, to the sink. */
    public static void visitFloors(FloorSink sink) {
        if (PARTIES.isEmpty()) return;
        Level level = Minecraft.getInstance().level;
        for (Party p : PARTIES.values()) {
            if (p.level != level || p.floors.isEmpty()) continue;
            // Meter is floored at 1 so sinks can take a modulo by it safely.
            sink.accept(p.floors, p.beats(level), Math.max(1, p.meter));
        }
    }

    /** See {@link #visitFloors}. */
    public interface FloorSink {
        void accept(List<BlockPos> floors, double beatsNow, int meterNow);
    }

    /** Beat position of the nearest party, or -1 when none is near. */
    public static double partyBeats(BlockPos pos) {
        Party p = nearestParty(pos);
        return p == null ? -1 : p.beats(p.level);
    }

    public static int partyMeter(BlockPos pos) {
        Party p = nearestParty(pos);
        return p == null ? 4 : Math.max(1, p.meter);
    }

    /** Beat envelope of the party at this jukebox, or 0 when there is none. */
    public static float envelope(BlockPos pos) {
        Party p = PARTIES.get(pos.asLong());
        Level level = Minecraft.getInstance().level;
        if (p == null || p.level != level) return 0f;
        return envelope(p, level);
    }

    /** Integer beat of the party at this jukebox (0 if none loaded). */
    public static long beat(BlockPos pos) {
        Party p = PARTIES.get(pos.asLong());
        Level level = Minecraft.getInstance().level;
        return (p == null || p.level != level) ? 0 : (long) Math.floor(p.beats(level));
    }

    private static float envelope(Party p, Level level) {
        double b = p.beats(level);
        double frac = b - Math.floor(b);
        // Decays over each beat: 1 on the beat, about 0.08 halfway, about 0.007 just before the
        // next.
        return (float) Math.exp(-5.0 * frac);
    }

    public static float ambientDuck() {
        return ambientDuck;
    }

    // === Client tick (sound + effects) ===

    /** Dust colours for the floor flashes. */
    private static final int[] DISCO = {
            0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A, 0xFFFFD54F, 0xFFB388FF, 0xFFFF8A3D};

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            // World gone: never keep a loop playing against a dead level.
            if (!PARTIES.isEmpty()) stopAll();
            return;
        }
        // Paused: leave the parties and the ambient duck as they are.
        if (mc.isPaused()) return;

        Vec3 ear = mc.player.getEyePosition();
        SoundManager sounds = mc.getSoundManager();
        float duck = 1f;
        // Any party within 24 blocks lowers the ambient music to 0.15.
        int hear = 24;

        var it = PARTIES.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Party p = entry.getValue();
            // A party not reported this tick, or from another level, is dropped; its current loop
            // fades out through its own tick().
            if (p.seen != ticks || p.level != level) {
                retire(p, sounds);   // stop every sound this party owned
                it.remove();
                continue;
            }
            // Free the fading slot once the outgoing track has finished
            if (p.fading != null && (p.fading.isStopped() || !sounds.isActive(p.fading))) {
                p.fading = null;
            }
            double dist = Vec3.atCenterOf(p.pos).distanceTo(ear);
            // Several nearby parties still duck to the same 0.15, not a stacked value.
            if (dist <= hear) duck = 0.15f;

            // Only chiptune parties play their own loop.
            if (p.chip) sound(p, level, sounds, dist);

            // Re-scan floor/ball/machine lists every 2s while the player is nearby
            if (ticks >= p.nextScan) {
                // 40 ticks is 2 seconds.
                p.nextScan = ticks + 40;
                if (dist <= hear + 12) rescan(p, level);
            }

            // Beat effects, only within 48 blocks
            long beat = (long) Math.floor(p.beats(level));
            // A jump of several beats fires one effect, not one per skipped beat.
            if (beat != p.lastBeat) {
                p.lastBeat = beat;
                if (dist <= 48) onBeat(p, level, beat);
            }
        }
        ambientDuck = duck;
        // Incremented only after the loop, so seen stamps from this tick stay equal to ticks
        // during the check.
        ticks++;
    }

    /** Starts or updates this party's chiptune loop, with volume falling off with distance. */
    private static void sound(Party p, ClientLevel level, SoundManager sounds, double dist) {
        int hear = 24;
        float near = 3;
        // Full volume within 3 blocks, silent at 24: at 13.5 blocks f = 1 - 10.5 / 21 = 0.5.
        // Squared this is 0.25, then scaled by ambientVolume * 1.6 and capped at 1.
        double f = dist <= near ? 1 : Math.max(0, 1 - (dist - near) / Math.max(1, hear - near));
        float target = (float) Math.min(1, f * f * ArcadeClientConfig.ambientVolume * 1.6f);

        // A loop the engine no longer plays (checked after its first second) is released so it
        // can be started again.
        if (p.loop != null && !p.loop.isStopped() && ticks - p.loopBorn > 20
                && !sounds.isActive(p.loop)) {
            p.loop = null;
        }

        if (p.loop == null || p.loop.isStopped()) {
            p.loop = null;
            // Nothing to start while silent or without a track.
            if (target <= 0 || p.track < 0) return;
            // Back off after a refused start.
            if (ticks < p.retryAt) return;
            SoundEvent event = AmbientMusic.event(
                    AmbientMusic.TRACKS[Math.floorMod(p.track, AmbientMusic.TRACKS.length)]);
            if (event == null) return;
            Loop loop = new Loop(event, p.pos, level);
            loop.target = target;
            if (sounds.play(loop) == SoundEngine.PlayResult.NOT_STARTED) {
                // 10 ticks of backoff.
                p.retryAt = ticks + 10;   // ~0.5s before this party may try again
                return;
            }
            p.loop = loop;
            p.loopBorn = ticks;
            // Restart the beat clock with the loop so the effects line up with the audio.
            p.startNanos = System.nanoTime();
            p.lastBeat = -1;
            return;
        }
        // Steady state: follow the distance-based volume
        p.loop.target = target;
    }

    /** Re-finds this party's machines, disco floor tiles and disco balls (chunks can load in late). */
    private static void rescan(Party p, ClientLevel level) {
        int r = 12;                       // scan radius
        List<BlockPos> ms = new ArrayList<>();
        PartyMode.scanMachines(level, p.pos, r, ms);
        List<BlockPos> floors = new ArrayList<>();
        List<BlockPos> balls = new ArrayList<>();
        PartyMode.scan(level, p.pos, r, Math.max(3, r / 2),
                s -> s.is(ModDecor.DISCO_FLOOR) || s.is(ModDecor.DISCO_BALL),
                (pos, s) -> {
                    if (s.is(ModDecor.DISCO_BALL)) {
                        // Caps of 16 balls and 512 tiles bound the work done each beat.
                        if (balls.size() < 16) balls.add(pos.immutable());
                    } else if (floors.size() < 512) {
                        floors.add(pos.immutable());
                    }
                });
        p.machines = ms;
        p.floors = floors;
        p.balls = balls;
    }

    /** Beat effects: a note at the jukebox and floor dust every beat; disco ball bursts and
     *  machine notes on the first beat of each bar. */
    private static void onBeat(Party p, ClientLevel level, long beat) {
        RandomSource rnd = level.getRandom();
        // First beat of a bar, from the party's meter
        boolean bar = Math.floorMod(beat, Math.max(1, p.meter)) == 0;
        // A note above the jukebox, its colour stepping each beat
        level.addParticle(ParticleTypes.NOTE,
                p.pos.getX() + 0.5, p.pos.getY() + 0.85, p.pos.getZ() + 0.5,
                Math.floorMod(beat * 5, 24) / 24.0, 0, 0);
        // Dust over random uncovered floor tiles: 8 on the bar's first beat, 3 otherwise
        int flashes = Math.min(p.floors.size(), bar ? 8 : 3);
        for (int i = 0; i < flashes; i++) {
            BlockPos f = p.floors.get(rnd.nextInt(p.floors.size()));
            if (!level.getBlockState(f.above()).isAir()) continue;
            int col = DISCO[Math.floorMod(beat + i, DISCO.length)];
            // Drops the alpha byte, leaving the RGB colour.
            level.addParticle(new DustParticleOptions(col & 0xFFFFFF, 1.2f),
                    f.getX() + 0.2 + rnd.nextDouble() * 0.6,
                    f.getY() + 1.05,
                    f.getZ() + 0.2 + rnd.nextDouble() * 0.6,
                    0, 0.02, 0);
        }
        // Lit disco balls throw a rotating ring of end rod particles on the bar's first beat
        for (BlockPos b : p.balls) {
            if (!bar) break;
            BlockState bs = level.getBlockState(b);
            // The list is up to 2s old, so the block is checked again before LIT is read; getValue
            // throws on a block without that property.
            if (!bs.is(ModDecor.DISCO_BALL) || !bs.getValue(DiscoBallBlock.LIT)) continue;
            int n = 10;
            for (int i = 0; i < n; i++) {
                // The ring turns 0.4 radians further on each bar.
                double a = Math.PI * 2 * i / n + beat * 0.4;
                level.addParticle(ParticleTypes.END_ROD,
                        b.getX() + 0.5, b.getY() + 0.34, b.getZ() + 0.5,
                        Math.cos(a) * 0.12, -0.03 - rnd.nextDouble() * 0.04, Math.sin(a) * 0.12);
            }
        }
        // Notes above up to 16 nearby machines on the bar's first beat
        if (bar) {
            int n = 0;
            for (BlockPos m : p.machines) {
                // n is incremented before it is used, so the first machine's colour uses n = 1.
                if (n++ >= 16) break;
                BlockState s = level.getBlockState(m);
                level.addParticle(ParticleTypes.NOTE,
                        m.getX() + 0.5, m.getY() + AmbientMusic.sourceHeight(s) + 1.3, m.getZ() + 0.5,
                        (Math.floorMod(beat + n * 3, 24)) / 24.0, 0, 0);
            }
        }
    }

    private static void stopAll() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Party p : PARTIES.values()) {
            // Stops at once, without the fade.
            if (p.loop != null) sounds.stop(p.loop);
            if (p.fading != null) sounds.stop(p.fading);
        }
        PARTIES.clear();
        ambientDuck = 1f;
    }

    /** Looping party sound at the jukebox; its volume slews toward {@code target}, and a
     *  {@code dying} loop fades out and stops itself. */
    private static final class Loop extends AbstractTickableSoundInstance implements ArcadeSoundSettings.Tagged {
        final Level level; // the loop stops once the client level changes
        final BlockPos pos;
        float gain;        // slewed actual volume
        float target;      // distance-based desired volume
        boolean dying;

        Loop(SoundEvent event, BlockPos pos, Level level) {
            // The category is read once here; a config change only affects loops started later.
            super(event, category(), SoundInstance.createUnseededRandom());
            this.level = level;
            this.pos = pos.immutable();
            this.looping = true;
            this.delay = 0;
            // No engine attenuation; distance falloff comes from sound() through target.
            this.attenuation = SoundInstance.Attenuation.NONE; // distance falloff is applied by hand
            this.relative = false;
            this.x = pos.getX() + 0.5;
            this.y = pos.getY() + 0.5;
            this.z = pos.getZ() + 0.5;
            this.volume = 0;   // silent until tick() ramps it in
            this.pitch = 1f;
        }

        @Override
        public boolean canStartSilent() {
            return true; // starts at volume 0 and ramps in
        }

        // ArcadeSoundSettings.Tagged: kind 1 at the jukebox position
        @Override public int arcadeKind() { return 1; }
        @Override public BlockPos arcadePos() { return pos; }

        @Override
        public void tick() {
            // Stops itself when the client level changes, even if tick() never retires it.
            if (Minecraft.getInstance().level != level) {
                stop();
                return;
            }
            // Ramp out fast, in more gently; a dying loop stops once silent.
            float t = dying ? 0f : target;
            float step = dying ? 0.15f : 0.08f;
            // Runs once per tick: fading in from 0 to 1 takes 13 ticks at 0.08, fading out takes 7
            // at 0.15.
            gain = gain < t ? Math.min(t, gain + step) : Math.max(t, gain - step);
            volume = gain;
            if (dying && gain <= 0.0001f) stop();
        }
    }

    /** Sound category named by the client config, or RECORDS when none matches. */
    private static SoundSource category() {
        for (SoundSource s : SoundSource.values()) {
            // Matched case-insensitively against each category's name.
            if (s.getName().equalsIgnoreCase(ArcadeClientConfig.ambientCategory)) return s;
        }
        return SoundSource.RECORDS;
    }
}
