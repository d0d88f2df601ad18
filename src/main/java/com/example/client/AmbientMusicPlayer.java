package com.example.client;

import com.example.arcade.AmbientMusic;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PartyMode;
import com.example.network.AmbientNetworking;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client player of the machines' ambient loops. Every few ticks it finds the machines within the
 * configured range of the player, and the nearest {@link ArcadeClientConfig#ambientMaxSources}
 * that nobody muted play their track ({@link AmbientMusic#track}, or the one the sound tuner
 * picked on this client), louder the closer they are, ducked while a jukebox party is in earshot
 * or a screen is open. Receives the level's muted set ({@link AmbientNetworking.MutedPayload})
 * and its changes ({@link AmbientNetworking.TogglePayload}).
 */
public final class AmbientMusicPlayer {

    /** What one client knows and plays. */
    private static final class State {
        final LongOpenHashSet muted = new LongOpenHashSet();
        /** Tuner choices: machine position -> index into {@link AmbientMusic#TRACKS}. */
        final Long2IntOpenHashMap tuned = new Long2IntOpenHashMap();
        final Long2ObjectOpenHashMap<Loop> loops = new Long2ObjectOpenHashMap<>();
        final List<Loop> fading = new ArrayList<>();
        int ticks;
    }

    /** One state per client (the host may run several). */
    private static final Map<Minecraft, State> STATES = new WeakHashMap<>();

    private AmbientMusicPlayer() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.MutedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    State s = state(context.client());
                    s.muted.clear();
                    s.muted.addAll(payload.muted());
                }));
        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.TogglePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    State s = state(context.client());
                    long key = payload.pos().asLong();
                    if (payload.muted()) {
                        s.muted.add(key);
                    } else {
                        s.muted.remove(key);
                    }
                }));
        ClientTickEvents.END_CLIENT_TICK.register(AmbientMusicPlayer::tick);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> stopAll(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            stopAll(client);
            State s = state(client);
            s.muted.clear();
            s.tuned.clear();
        }));
    }

    private static State state(Minecraft client) {
        return STATES.computeIfAbsent(client, c -> new State());
    }

    /** Whether the machine at {@code pos} is muted in this client's level. */
    public static boolean isMuted(BlockPos pos) {
        return state(Minecraft.getInstance()).muted.contains(pos.asLong());
    }

    /** The track playing at a machine on this client, or null when none is. */
    public static @Nullable String playing(BlockPos pos) {
        Loop loop = state(Minecraft.getInstance()).loops.get(pos.asLong());
        return loop == null || loop.dying ? null : loop.track;
    }

    /** The track a machine plays on this client: the tuner's pick, else the machine's own. */
    public static @Nullable String trackAt(BlockPos pos, BlockState state) {
        State s = state(Minecraft.getInstance());
        if (s.tuned.containsKey(pos.asLong())) return AmbientMusic.TRACKS[s.tuned.get(pos.asLong())];
        return AmbientMusic.track(state);
    }

    /**
     * Moves a machine on to the next track on this client (the first pick follows the machine's
     * own track). The loop changes at the next scan. Returns the new track.
     */
    public static String cycle(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        State s = state(mc);
        long key = pos.asLong();
        int current;
        if (s.tuned.containsKey(key)) {
            current = s.tuned.get(key);
        } else {
            String own = mc.level == null ? null : AmbientMusic.track(mc.level.getBlockState(pos));
            current = own == null ? -1 : List.of(AmbientMusic.TRACKS).indexOf(own);
        }
        int next = Math.floorMod(current + 1, AmbientMusic.TRACKS.length);
        s.tuned.put(key, next);
        s.ticks = 0; // rescan on the next tick
        return AmbientMusic.TRACKS[next];
    }

    // === Client tick ===

    private static void tick(Minecraft mc) {
        State s = state(mc);
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            stopAll(mc);
            return;
        }
        if (mc.isPaused()) return;
        SoundManager sounds = mc.getSoundManager();
        s.fading.removeIf(l -> l.isStopped() || !sounds.isActive(l));
        if (s.ticks-- > 0) {
            followVolumes(mc, s);
            return;
        }
        s.ticks = ArcadeEconomy.AMBIENT_SCAN_INTERVAL - 1;

        // The machines to hear: in range, unmuted, nearest first.
        List<BlockPos> wanted = new ArrayList<>();
        if (ArcadeClientConfig.ambientMusic && !ArcadeClientConfig.muteAllMachines) {
            Vec3 ear = mc.player.getEyePosition();
            int range = ArcadeClientConfig.ambientRange;
            List<BlockPos> found = new ArrayList<>();
            PartyMode.scanMachines(level, mc.player.blockPosition(), range, found);
            for (BlockPos p : found) {
                if (s.muted.contains(p.asLong())) continue;
                if (trackAt(p, level.getBlockState(p)) == null) continue;
                if (Vec3.atCenterOf(p).distanceTo(ear) > range) continue;
                wanted.add(p);
            }
            wanted.sort(Comparator.comparingDouble(p -> Vec3.atCenterOf(p).distanceToSqr(ear)));
            int max = Math.max(1, ArcadeClientConfig.ambientMaxSources);
            if (wanted.size() > max) wanted = new ArrayList<>(wanted.subList(0, max));
        }

        // Retire loops no longer wanted or whose track changed.
        var it = s.loops.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Loop loop = it.next().getValue();
            BlockPos p = loop.pos;
            boolean keep = wanted.contains(p) && loop.level == level && !loop.isStopped()
                    && loop.track.equals(trackAt(p, level.getBlockState(p)));
            if (!keep) {
                loop.dying = true;
                s.fading.add(loop);
                it.remove();
            }
        }
        // Start loops for new machines.
        for (BlockPos p : wanted) {
            if (s.loops.containsKey(p.asLong())) continue;
            BlockState state = level.getBlockState(p);
            String track = trackAt(p, state);
            SoundEvent event = track == null ? null : AmbientMusic.event(track);
            if (event == null) continue;
            Loop loop = new Loop(event, track, p, level, AmbientMusic.sourceHeight(state));
            s.loops.put(p.asLong(), loop);
            sounds.play(loop);
        }
        // The first (nearest) source plays full, the others at the secondary gain.
        int i = 0;
        for (BlockPos p : wanted) {
            Loop loop = s.loops.get(p.asLong());
            if (loop != null) loop.rank = i++;
        }
        followVolumes(mc, s);
    }

    /** Sets each loop's target volume from distance, rank, config and ducking. */
    private static void followVolumes(Minecraft mc, State s) {
        if (mc.player == null) return;
        Vec3 ear = mc.player.getEyePosition();
        float duck = ClientJukebox.ambientDuck();
        if (mc.gui.screen() != null && ArcadeClientConfig.ambientDuckScreens) {
            duck *= mc.gui.screen() instanceof ArcadeGameScreen
                    ? ArcadeEconomy.AMBIENT_PLAY_DUCK : ArcadeEconomy.AMBIENT_SCREEN_DUCK;
        }
        float base = ArcadeClientConfig.ambientVolume * ArcadeSoundSettings.gain(0) * duck;
        int range = Math.max(1, ArcadeClientConfig.ambientRange);
        float full = ArcadeEconomy.AMBIENT_FULL_VOLUME_DISTANCE;
        for (Loop loop : s.loops.values()) {
            double d = Vec3.atCenterOf(loop.pos).distanceTo(ear);
            double f = d <= full ? 1 : Math.max(0, 1 - (d - full) / Math.max(1, range - full));
            float rankGain = loop.rank == 0 ? 1f : ArcadeEconomy.AMBIENT_SECONDARY_GAIN;
            loop.target = (float) Math.min(1, base * f * rankGain);
        }
    }

    private static void stopAll(Minecraft mc) {
        State s = state(mc);
        SoundManager sounds = mc.getSoundManager();
        for (Loop loop : s.loops.values()) sounds.stop(loop);
        for (Loop loop : s.fading) sounds.stop(loop);
        s.loops.clear();
        s.fading.clear();
        s.ticks = 0;
    }

    /** Sound category named by the client config, or RECORDS when none matches. */
    private static SoundSource category() {
        for (SoundSource s : SoundSource.values()) {
            if (s.getName().equalsIgnoreCase(ArcadeClientConfig.ambientCategory)) return s;
        }
        return SoundSource.RECORDS;
    }

    /** A machine's looping track; fades in toward {@code target}, and a dying loop fades out and stops. */
    private static final class Loop extends AbstractTickableSoundInstance implements ArcadeSoundSettings.Tagged {
        final String track;
        final BlockPos pos;
        final Level level;
        float target;
        int rank;
        boolean dying;

        Loop(SoundEvent event, String track, BlockPos pos, Level level, double height) {
            super(event, category(), SoundInstance.createUnseededRandom());
            this.track = track;
            this.pos = pos.immutable();
            this.level = level;
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.NONE; // distance falloff is applied by hand
            this.relative = false;
            this.x = pos.getX() + 0.5;
            this.y = pos.getY() + height;
            this.z = pos.getZ() + 0.5;
            this.volume = 0;
            this.pitch = 1f;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        // ArcadeSoundSettings.Tagged: kind 0, a machine's ambient loop
        @Override public int arcadeKind() { return 0; }
        @Override public BlockPos arcadePos() { return pos; }

        @Override
        public void tick() {
            if (Minecraft.getInstance().level != level) {
                stop();
                return;
            }
            float goal = dying ? 0f : target;
            float step = 1f / (dying ? ArcadeEconomy.AMBIENT_FADE_OUT_TICKS : ArcadeEconomy.AMBIENT_FADE_IN_TICKS);
            volume = volume < goal ? Math.min(goal, volume + step) : Math.max(goal, volume - step);
            if (dying && volume <= 0.0001f) stop();
        }
    }
}
