package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.AmbientMusic;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PartyMode;
import com.example.block.MiniJukeboxBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mechanical heart of the Mini Jukebox. One block entity, two music sources that are always
 * mutually exclusive (a real jukebox plays one thing at a time):
 *
 * <ul>
 *   <li><b>Chiptune mode</b> toggles the procedural ambient / chiptune tracks ({@link AmbientMusic})
 *       by index. Switching only changes one synced int.</li>
 *   <li><b>Disc mode</b> inserts a vanilla music disc and hands playback to Minecraft's own
 *       {@link JukeboxSongPlayer}.</li>
 * </ul>
 *
 * While playing it registers with {@link com.example.arcade.PartyMode}.
 */
public class MiniJukeboxBlockEntity extends BlockEntity {

    // Client-side beat visuals are plugged in from client code so this class stays free of
    // client-only imports.
    public static BiConsumer<Level, MiniJukeboxBlockEntity>
            clientTicker = (level, be) -> {};

    /** Current track index into {@link AmbientMusic#TRACKS}. */
    private int track;
    /** Whether the ambient/chiptune source is playing. */
    private boolean chip;

    /** The disc currently loaded (empty = none). */
    private ItemStack disc = ItemStack.EMPTY;
    /** Whether the disc source is playing. */
    private boolean discPlaying;

    /** Tick the current source started; the beat is derived from it. */
    private long start;
    /** Whether the current playback was kicked off by a redstone pulse (and so auto-stops). */
    private boolean byRedstone;
    /** Song position recovered from disk until the song object is available again. */
    private long pendingSongTicks = -1L;

    /** Vanilla jukebox logic for disc playback. */
    private final JukeboxSongPlayer songPlayer;

    // Cached surroundings for party mode, rescanned periodically (server side).
    private final List<BlockPos> machines = new ArrayList<>();
    private final List<Mob> dancers = new ArrayList<>();
    private long nextScan;
    private long lastBeat = -1;
    private boolean registered;
    private boolean removing;

    public MiniJukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINI_JUKEBOX, pos, state);
        this.songPlayer = new JukeboxSongPlayer(this::onSongChanged, pos);
    }

    // --------------------------------------------------------------------------------------------
    // State read by the block + renderer. Everything here is synced via saveCustomOnly.
    // --------------------------------------------------------------------------------------------

    public boolean isPlaying() {
        return chip || discPlaying;
    }

    /** Whether the ambient/chiptune source is the one playing (otherwise the disc is). */
    public boolean chiptune() {
        return chip;
    }

    /** Whether a loaded disc is playing. */
    public boolean discMode() {
        // False whenever chip is set, even if discPlaying is still true.
        return !chip && discPlaying;
    }

    public int track() {
        return track;
    }

    public boolean hasDisc() {
        return !disc.isEmpty();
    }

    /** The loaded disc; empty when none is in. */
    public ItemStack disc() {
        return disc;
    }

    /** Game tick the current source started; the renderer turns it into a beat phase. */
    public long startTick() {
        return start;
    }

    /** Tempo of whatever is currently playing, in game ticks per beat. */
    public double ticksPerBeat() {
        if (!chip) {
            ArcadeDiscs.Disc arcade = ArcadeDiscs.of(disc);
            // There are 1200 game ticks per minute (20 per second), so 120 bpm is 10 ticks per
            // beat.
            return 1200.0 / (arcade != null ? arcade.bpm() : ArcadeEconomy.JUKEBOX_DISC_BPM);
        }
        return AmbientMusic.ticksPerBeat(track);
    }

    /** Beats per bar of whatever is currently playing. Discs use their arcade entry's meter
        (4 when unknown); ambient carries its own time signature. */
    public int meter() {
        if (!chip) {
            ArcadeDiscs.Disc arcade = ArcadeDiscs.of(disc);
            // Discs without an arcade entry count as 4 beats per bar.
            return arcade != null ? arcade.meter() : 4;
        }
        return AmbientMusic.meter(track);
    }

    /** Machines found by the last party scan (server side). */
    public List<BlockPos> machines() {
        // Returns the live list, which rescan and changed() mutate in place.
        return machines;
    }

    /** 1..15 while chiptune plays, else the loaded disc's comparator strength (0 when empty). */
    public int comparatorOutput() {
        // floorMod keeps this in 1..15 for any track, e.g. track 14 gives 15 and track 15 gives 1,
        // so a playing chiptune never reads as 0.
        if (chip) return 1 + Math.floorMod(track, 15);
        if (!disc.isEmpty()) {
            Optional<Holder<JukeboxSong>> song = JukeboxSong.fromStack(disc);
            if (song.isPresent()) return song.get().value().comparatorOutput();
        }
        return 0;
    }

    // --------------------------------------------------------------------------------------------
    // Source control — driven by the block's use / signal handling. All server-side.
    // --------------------------------------------------------------------------------------------

    /** Start the chiptune on the given track. No-op on the client. */
    public void playTrack(int index, boolean viaRedstone) {
        if (level == null || level.isClientSide()) return;
        track = Math.floorMod(index, AmbientMusic.TRACKS.length);
        chip = true;
        byRedstone = viaRedstone;
        // Either flag can be set on its own, so both are checked before stopping the vanilla
        // player.
        if (discPlaying || songPlayer.isPlaying()) {
            discPlaying = false;
            songPlayer.stop(level, getBlockState());
        }
        // Strictly increasing start tick so every new track gets a fresh beat phase.
        long now = level.getGameTime();
        // If start is at or past the current tick, it is bumped instead: start 500, switching
        // twice at tick 500 gives 501, then 502.
        start = now > start ? now : start + 1;
        changed();
    }

    /** Skip to the next chiptune track (wraps); starts the current track when chiptune is off. */
    public int nextTrack() {
        // When chiptune is off, this starts the current track without advancing.
        playTrack(chip ? Math.floorMod(track + 1, AmbientMusic.TRACKS.length) : track, false);
        return track;
    }

    /** Switch off whatever is playing. */
    public void turnOff() {
        if (level == null || level.isClientSide()) return;
        if (discPlaying) songPlayer.stop(level, getBlockState());
        discPlaying = false;
        chip = false;
        byRedstone = false;
        changed();
    }

    /** Redstone ON edge: (re)start whatever is loaded — disc if present, else the current chiptune. */
    public void powerOn() {
        // A source that is already playing is left alone, so a pulse cannot take over hand-started
        // music and powerOff will not stop it.
        if (isPlaying() || level == null) return;
        if (!disc.isEmpty()) {
            playDisc();
            // Set after playDisc, because playDisc clears byRedstone on every start.
            byRedstone = true;
        } else {
            playTrack(track, true);
        }
    }

    /** Redstone OFF edge: stop the signal-started source. A disc left running by hand plays on. */
    public void powerOff() {
        if (byRedstone) turnOff();
    }

    /** Load a music disc and start it. The previous disc must already have been ejected. */
    public void insertDisc(ItemStack one) {
        if (level == null || level.isClientSide() || one.isEmpty()) return;
        disc = one;
        // When the disc does not resolve to a song, playDisc returns false without syncing, so the
        // loaded disc is still persisted and sent here.
        if (!playDisc()) changed();
    }

    /** Start {@link #disc} through the vanilla song player. */
    private boolean playDisc() {
        Optional<Holder<JukeboxSong>> song = JukeboxSong.fromStack(disc);
        if (song.isEmpty() || level == null) return false;
        chip = false;
        byRedstone = false;
        start = level.getGameTime();
        songPlayer.play(level, song.get());
        discPlaying = true;
        changed();
        return true;
    }

    /** Stop the disc and pop it back out (like right-clicking a stock jukebox). */
    public void ejectDisc() {
        if (level == null || level.isClientSide() || disc.isEmpty()) return;
        if (discPlaying) songPlayer.stop(level, getBlockState());
        discPlaying = false;
        ItemStack out = disc;
        disc = ItemStack.EMPTY;
        Block.popResourceFromFace(level, worldPosition, Direction.UP, out);
        changed();
    }

    /** Vanilla callback whenever the song player starts or stops. */
    private void onSongChanged() {
        // The song player's stop can fire this callback while the block is being removed; without
        // this guard, changed() would rewrite the block state and re-register with PartyMode on a
        // jukebox that is going away.
        if (removing) return;
        boolean now = songPlayer.isPlaying();
        // The chip check keeps chiptune in charge: once playTrack has set chip, a late stop
        // notification from the song player never touches the disc flag.
        if (discPlaying != now && !chip) {
            discPlaying = now;
            changed();
        }
    }

    /** Persist, sync to clients, refresh the block's visual state / comparator, and follow
        party-mode on/off. */
    private void changed() {
        setChanged();
        Level lvl = level; // local so the null-check sticks inside the instanceof pattern
        if (lvl == null || lvl.isClientSide()) return;
        BlockState st = getBlockState();
        if (st.getBlock() instanceof MiniJukeboxBlock) {
            var next = st
                    .setValue(MiniJukeboxBlock.PLAYING, isPlaying())
                    .setValue(MiniJukeboxBlock.HAS_RECORD, !disc.isEmpty());
            // setValue returns the same instance when nothing changes, so identity comparison
            // skips redundant block updates.
            if (next != st) {
                // Flag 3 notifies neighbours and sends the change to clients; setBlockState then
                // keeps this entity's cached state in step.
                lvl.setBlock(worldPosition, next, 3);
                setBlockState(next);
            }
            // Comparators measure the music (disc's signal strength, or a track-based value on chiptune).
            lvl.updateNeighbourForOutputSignal(worldPosition, st.getBlock());
        }
        // Sent even when the block state is unchanged so clients get the new fields through
        // getUpdatePacket.
        lvl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        if (isPlaying()) {
            // Resetting lastBeat to -1 makes beat 0 fire on the next tick.
            nextScan = 0; // party mode picks up the surroundings on the next tick
            lastBeat = -1;
        } else {
            machines.clear();
            dancers.clear();
        }
        // Start is called on every change while playing, not only on the off-to-on edge;
        // registered tracks whether a stop is owed.
        if (lvl instanceof ServerLevel sl) {
            if (isPlaying()) {
                PartyMode.start(sl, this);
                registered = true;
            } else if (registered) {
                PartyMode.stop(sl, this);
                registered = false;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Ticking
    // --------------------------------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, MiniJukeboxBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;

        // Saved play position from loadAdditional, applied on the first server tick without
        // restarting the song; -1 means nothing is pending. If the disc no longer resolves to a
        // song, the position is dropped.
        if (be.pendingSongTicks >= 0) {
            JukeboxSong.fromStack(be.disc).ifPresent(song -> be.songPlayer.setSongWithoutPlaying(song, be.pendingSongTicks));
            be.pendingSongTicks = -1;
        }

        // The song player ticks while the disc is marked playing or the player itself is playing.
        if (be.discPlaying || be.songPlayer.isPlaying()) be.songPlayer.tick(level, state);

        if (!be.isPlaying()) return;
        // After a reload the source can be playing while registered is still false, so the first
        // tick registers with party mode.
        if (!be.registered) {
            PartyMode.start(sl, be);
            be.registered = true;
        }

        long now = level.getGameTime();
        if (now >= be.nextScan) {
            be.nextScan = now + ArcadeEconomy.PARTY_SCAN_INTERVAL; // surroundings move slowly; a 2s rescan is plenty
            be.rescan(sl);
        }
        // Example: 120 bpm gives 10 ticks per beat, so now - start = 25 is beat 2; a new beat
        // number fires onBeat once.
        long beat = (long) Math.floor((now - be.start) / be.ticksPerBeat());
        if (beat != be.lastBeat) {
            be.lastBeat = beat;
            be.onBeat(sl);
        }
    }

    /** Client tick: hands the playing jukebox to the client-side visuals. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, MiniJukeboxBlockEntity be) {
        if (be.isPlaying()) clientTicker.accept(level, be);
    }

    /** Re-find party machines and nearby dancers, and grant atmosphere Speed to players in range. */
    private void rescan(ServerLevel sl) {
        int radius = ArcadeEconomy.PARTY_RANGE;
        machines.clear();
        PartyMode.scanMachines(sl, worldPosition, radius, machines);

        AABB box = new AABB(worldPosition).inflate(radius);
        dancers.clear();
        for (Mob m : sl.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && !m.isNoAi() && !m.isPassenger() && !m.isVehicle())) {
            // Mobs past the cap are ignored, in the order getEntitiesOfClass returns them.
            if (dancers.size() >= ArcadeEconomy.PARTY_MAX_DANCERS) break;
            dancers.add(m);
        }

        // Squared distance avoids a square root; players are checked against a sphere around the
        // block centre, while mobs come from a cube.
        double r2 = (double) radius * radius;
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || p.distanceToSqr(Vec3.atCenterOf(worldPosition)) > r2) continue;
            // Amplifier 0 is Speed I; ambient, no particles, icon shown.
            p.addEffect(new MobEffectInstance(MobEffects.SPEED, ArcadeEconomy.PARTY_SPEED_TICKS, 0, true, false, true));
        }
    }

    /** One beat: a random dancer from the cached list pops (villagers also show happy particles).
        Sparing by design — everything nearby bouncing at once reads as noise, not a beat. */
    private void onBeat(ServerLevel sl) {
        if (dancers.isEmpty()) return;
        // A beat only moves a dancer when the roll is below PARTY_DANCE_CHANCE.
        if (sl.getRandom().nextFloat() >= ArcadeEconomy.PARTY_DANCE_CHANCE) return;
        Mob m = dancers.get(sl.getRandom().nextInt(dancers.size()));
        // Cached mobs may have died, unloaded, changed level or left the ground since the last
        // rescan.
        if (!m.isAlive() || m.isRemoved() || m.level() != sl || !m.onGround()) return;
        m.push(0, 0.3, 0);
        if (m instanceof Villager) sl.broadcastEntityEvent(m, (byte) 14); // happy-villager particles
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (registered && level instanceof ServerLevel sl) {
            PartyMode.stop(sl, this);
            registered = false;
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // When the block goes away: stop the source cleanly and pop the disc out.
        if (level != null && !level.isClientSide()) {
            // Set before the stop call so the callback it triggers returns early.
            removing = true;
            if (discPlaying) songPlayer.stop(level, state);
            discPlaying = false;
            chip = false;
            if (!disc.isEmpty()) {
                Block.popResource(level, pos, disc);
                disc = ItemStack.EMPTY;
            }
            // Stop is sent regardless of the registered flag.
            if (level instanceof ServerLevel sl) {
                PartyMode.stop(sl, this);
                registered = false;
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    // --------------------------------------------------------------------------------------------
    // Persistence + client sync
    // --------------------------------------------------------------------------------------------

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // floorMod brings any saved index back into the current track range.
        track = Math.floorMod(input.getIntOr("track", 0), AmbientMusic.TRACKS.length);
        chip = input.getBooleanOr("chip", false);
        disc = input.read("disc", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // A disc can only be marked playing when one was actually loaded.
        discPlaying = input.getBooleanOr("disc_playing", false) && !disc.isEmpty();
        start = input.getLongOr("start", 0L);
        byRedstone = input.getBooleanOr("by_redstone", false);
        long pos = input.getLongOr("song_ticks", -1L);
        // The position is kept only for a disc that was playing.
        pendingSongTicks = discPlaying && pos >= 0 ? pos : -1;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("track", track);
        output.putBoolean("chip", chip);
        // The disc is omitted when empty; loading defaults it to EMPTY.
        if (!disc.isEmpty()) output.store("disc", ItemStack.CODEC, disc);
        output.putBoolean("disc_playing", discPlaying);
        output.putLong("start", start);
        output.putBoolean("by_redstone", byRedstone);
        // Play position so a reload resumes the song instead of restarting from 0.
        if (discPlaying) output.putLong("song_ticks", songPlayer.getTicksSinceSongStarted());
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data, including song_ticks, goes to clients.
        return saveCustomOnly(registries);
    }
}
