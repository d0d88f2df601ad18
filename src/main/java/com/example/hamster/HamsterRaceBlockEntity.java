/*
 * Runs one hamster race track on the server and mirrors its state to clients. A right-click either
 * cycles the stake or pays it and drops the player into a random empty lane, and the first entry
 * opens the lobby. From then on tick moves the track from lobby to racing to result and back to
 * idle, measuring each phase from phaseStart. start fills the empty lanes with house racers,
 * shuffles the finishing places and rolls the seed that clients replay through HamsterRace. finish
 * pays tickets, stamps the winner's item and announces the result. Every state change ends in
 * sync, which pushes getUpdateTag to clients.
 */
package com.example.hamster;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.MachineOwners;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** The race track's whole state: four lanes, filled one entry per player.
 *
 *  An entry either brings the hamster the player holds (its look, its record, its name) or backs
 *  a house racer. Lanes still empty when the race starts get house racers. */
public class HamsterRaceBlockEntity extends BlockEntity {
    /**
     * One lane's entrant. name, backer, look, wins and place go to clients through getUpdateTag.
     * player, free, own and named stay on the server, and nothing here writes or reads them, so
     * they exist only in memory.
     */
    public static final class Lane {
        public String name = "";   // empty until the lane is taken
        public String backer = "";
        public int look;
        public int wins;
        public int place;          // 0 first .. LANES-1 last, once the run is rolled
        @Nullable UUID player;     // who entered it: gets the payout
        boolean free;              // entered without paying a stake

        // Not synced — only the server needs these, to credit a win to the right hamster.
        boolean own;    // it came from the player's own hamster item
        boolean named;  // ...and that hamster carried its own custom name

        /**
         * A lane counts as taken as soon as it has a name. Both entry and start's house fill set
         * one, so either marks the lane taken.
         */
        public boolean empty() {
            return name.isEmpty();
        }
    }

    /**
     * Server-side generator behind lane picks, house looks and names, the place shuffle, the race
     * seed and the footstep pitch.
     */
    private final Random random = new Random();
    private final Lane[] lanes = new Lane[HamsterRace.LANES];
    /**
     * One of the HamsterRace.PHASE_* values. phaseStart is the game time it began, and tick
     * measures every timer from it.
     */
    private int phase = HamsterRace.PHASE_IDLE;
    private int stake = HamsterRace.STAKES[0];
    private long phaseStart;
    /**
     * Rolled fresh in start and sent to clients. It stays 0 until the first race starts.
     */
    private long seed;

    public HamsterRaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModHamsters.RACE_TRACK_ENTITY, pos, state);
        // Every lane starts as a fresh Lane with an empty name, so all four read as free.
        for (int i = 0; i < lanes.length; i++) lanes[i] = new Lane();
    }

    public Lane lane(int i) { return lanes[i]; }
    public int phase() { return phase; }
    public int stake() { return stake; }
    public long phaseStart() { return phaseStart; }
    public long seed() { return seed; }

    /**
     * The checks run in a fixed order. Refusals during the race or the podium come before the
     * stake toggle, and the stake toggle comes before entry, so sneaking during a lobby enters the
     * player rather than changing a stake others already paid.
     */
    public void use(ServerPlayer player) {
        if (!(level instanceof ServerLevel server) || !inReach(player)) return;
        if (phase == HamsterRace.PHASE_RACING || phase == HamsterRace.PHASE_RESULT) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.hamster_race.running")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (phase == HamsterRace.PHASE_IDLE && player.isShiftKeyDown()) {
            // Sneak-use cycles the stake, only while no race is gathering.
            int at = 0;
            // Finds the current stake's index, which stays 0 if the stake isn't listed. With {1,
            // 2, 5}, stake 5 gives at = 2, and (2 + 1) % 3 = 0 wraps it back to 1. The click pitch
            // uses the old index: 1.0, 1.2 or 1.4.
            for (int i = 0; i < HamsterRace.STAKES.length; i++) if (HamsterRace.STAKES[i] == stake) at = i;
            stake = HamsterRace.STAKES[(at + 1) % HamsterRace.STAKES.length];
            server.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS, 0.5f, 1f + at * 0.2f);
            player.sendOverlayMessage(Component.translatable("minigamesarcade.hamster_race.stake", stake)
                    .withStyle(ChatFormatting.GOLD));
            sync();
            return;
        }

        // Collects the empty lanes and refuses a player who already backs one. Both checks finish
        // before any stake is taken.
        List<Integer> gaps = new ArrayList<>();
        for (int i = 0; i < lanes.length; i++) {
            if (player.getUUID().equals(lanes[i].player)) { // one lane per player
                player.sendOverlayMessage(Component.translatable("minigamesarcade.hamster_race.already")
                        .withStyle(ChatFormatting.YELLOW));
                return;
            }
            if (lanes[i].empty()) gaps.add(i);
        }
        // With a full track the click does nothing, with no message and no charge.
        if (gaps.isEmpty()) return; // every lane is taken

        // The stake is paid up front; players with infinite materials race free.
        boolean free = player.hasInfiniteMaterials();
        // Payment comes before a lane is chosen, so a failed payment changes nothing. The
        // short-circuit keeps free players from ever reaching takeItems.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), stake)) {
            player.sendOverlayMessage(
                            Component.translatable("minigamesarcade.coin.need",
                                    MachineOwners.price(player, stake))
                                    .withStyle(ChatFormatting.RED));
            server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.4f, 0.6f);
            return;
        }

        // The lane is drawn at random among the empty ones, so entering first doesn't fix a lane.
        Lane lane = lanes[gaps.get(random.nextInt(gaps.size()))];
        ItemStack held = player.getMainHandItem();
        // own is set on every entry. The house branch leaves wins and named at the defaults of the
        // Lane objects the reset creates.
        lane.own = held.getItem() instanceof HamsterItem;
        if (lane.own) {
            // This packed int is what recordWin later compares against the inventory to find the
            // same hamster.
            lane.look = HamsterItem.look(held, server.getRandom()).pack();
            lane.wins = held.getOrDefault(ModHamsters.WINS, 0);
            Component custom = held.get(DataComponents.CUSTOM_NAME);
            lane.named = custom != null;
            // A custom name wins. Without one the lane is called after the player with "'s" added.
            // Either way clip caps it at 14 characters.
            lane.name = custom != null
                    ? clip(custom.getString())
                    : clip(player.getPlainTextName() + "'s");
        } else {
            lane.look = HamsterLook.randomRacer(random).pack();
            lane.name = houseName();
        }
        lane.backer = player.getPlainTextName();
        lane.player = player.getUUID();
        lane.free = free;

        // Only the first entry opens the lobby and sets its clock. Later entries leave phaseStart
        // alone, so LOBBY_TICKS counts from the first entry.
        if (phase == HamsterRace.PHASE_IDLE) {
            phase = HamsterRace.PHASE_LOBBY;
            phaseStart = server.getGameTime();
        }
        ArcadeProgress.award(player, "hamster_race", "played");
        server.playSound(null, worldPosition, SoundEvents.RABBIT_AMBIENT, SoundSource.BLOCKS, 0.8f, 1.7f);
        server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5f, 1.2f);
        player.sendOverlayMessage(Component.translatable(
                lane.own ? "minigamesarcade.hamster_race.entered" : "minigamesarcade.hamster_race.backed", lane.name)
                .withStyle(ChatFormatting.GREEN));
        sync();
    }

    /** Reach is measured to any block of the track, not just this one. */
    private boolean inReach(ServerPlayer player) {
        // If the block here is no longer a race track, nothing is in reach. Otherwise the loop
        // tests LANES positions, stepping from this block along the track's direction.
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof HamsterRaceBlock)) return false;
        for (int part = 0; part < HamsterRace.LANES; part++) {
            if (ArcadeNetworking.inReach(player, worldPosition.relative(HamsterRaceBlock.along(state), part))) return true;
        }
        return false;
    }

    /** Bump the win count stamped on the hamster that raced, matched by the look it entered with
     *  and the name it wears now. Only the first match gets the win. */
    private static void recordWin(ServerPlayer player, Lane lane) {
        // Scans slots in inventory order and stops at the first match. The look must equal the
        // entered one. An unnamed item matches only a lane entered unnamed, and a named item
        // matches only if its clipped name equals lane.name. A hamster renamed after entry
        // therefore gets no win, and with no match nothing changes.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            HamsterLook look = stack.getItem() instanceof HamsterItem ? HamsterItem.peek(stack) : null;
            if (look == null || look.pack() != lane.look) continue;
            Component custom = stack.get(DataComponents.CUSTOM_NAME);
            if (custom == null ? lane.named : !clip(custom.getString()).equals(lane.name)) continue;
            stack.set(ModHamsters.WINS, stack.getOrDefault(ModHamsters.WINS, 0) + 1);
            return;
        }
    }

    /**
     * Strips the name, falls back to "Hamster" when nothing is left, and keeps the first 14
     * characters. For example, "  Sir Reginald Fluffbottom " becomes "Sir Reginald F".
     */
    private static String clip(String name) {
        String s = name.strip();
        return s.isEmpty() ? "Hamster" : s.length() > 14 ? s.substring(0, 14) : s;
    }

    /**
     * Copies the house list and removes every name a lane already uses, so house racers never
     * share a name. With 16 names and 4 lanes, the list can't run out.
     */
    private String houseName() {
        List<String> names = new ArrayList<>(List.of(HamsterRace.HOUSE_NAMES));
        for (Lane l : lanes) names.remove(l.name);
        return names.get(random.nextInt(names.size()));
    }

    /**
     * Ticker hook. The race advances only on the server.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, HamsterRaceBlockEntity be) {
        if (level instanceof ServerLevel server) be.tick(server);
    }

    private void tick(ServerLevel server) {
        // Ticks elapsed since the current phase began.
        long t = server.getGameTime() - phaseStart;
        BlockPos at = worldPosition;
        switch (phase) {
            case HamsterRace.PHASE_LOBBY -> {
                boolean full = true;
                // The lobby is full only when no lane is empty.
                for (Lane l : lanes) full &= !l.empty();
                if (full || t >= HamsterRace.LOBBY_TICKS) start(server); // fill and it fires, or the clock does
            }
            case HamsterRace.PHASE_RACING -> {
                // run counts from GO. Across the COUNTDOWN_TICKS ticks before it, beeps fall at t
                // = 0, 10 and 20.
                long run = t - HamsterRace.COUNTDOWN_TICKS;
                if (run < 0) { // countdown beeps, then a higher one at GO
                    if (t % 10 == 0) server.playSound(null, at, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.7f, 0.8f);
                } else if (run == 0) {
                    server.playSound(null, at, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.9f, 1.6f);
                    server.playSound(null, at, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.7f, 1.3f);
                } else {
                    // Footsteps play every third tick until the last hamster's finish tick.
                    if (run % 3 == 0 && run < HamsterRace.raceTicks(seed)) {
                        server.playSound(null, at, SoundEvents.WOOL_STEP, SoundSource.BLOCKS, 0.35f,
                                1.7f + random.nextFloat() * 0.3f); // pattering feet while anyone is still running
                    }
                    // Photo-finish tease: a rising hi-hat over the leader's last stretch, up to
                    // the moment the winner crosses the line.
                    int home = HamsterRace.finishTick(seed, 0);
                    // The hi-hat window runs from 65% of the winner's finish tick up to just
                    // before it, on even ticks. For example, with home = 200 it covers runs 132 to
                    // 198, and the pitch climbs from about 0.93 to 0.9 + 68/70 ≈ 1.87.
                    if (run > home * 0.65 && run < home && run % 2 == 0) {
                        server.playSound(null, at, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.35f,
                                0.9f + (run - home * 0.65f) / (home * 0.35f));
                    }
                    // run rises by one each tick, so the fanfare fires exactly once, on the
                    // winner's tick.
                    if (run == HamsterRace.finishTick(seed, 0)) { // the winner crosses the line
                        server.playSound(null, at, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1.0f, 1.4f);
                        server.playSound(null, at, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.5f, 1.5f);
                        server.playSound(null, at, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.7f, 1.2f);
                        server.playSound(null, at, SoundEvents.VILLAGER_CELEBRATE, SoundSource.BLOCKS, 0.6f, 1.3f);
                        server.sendParticles(ParticleTypes.WAX_ON,
                                at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5,
                                14, 0.7, 0.2, 0.7, 0.0);
                    }
                }
                // Six ticks after the last finisher the race settles. finish changes the phase, so
                // it runs only once.
                if (run >= HamsterRace.raceTicks(seed) + 6) finish(server);
            }
            case HamsterRace.PHASE_RESULT -> {
                if (t >= HamsterRace.RESULT_TICKS) {
                    // Fresh Lane objects drop names and backers together, freeing every lane and
                    // every player for the next race.
                    for (int i = 0; i < lanes.length; i++) lanes[i] = new Lane();
                    phase = HamsterRace.PHASE_IDLE;
                    phaseStart = server.getGameTime();
                    sync();
                }
            }
            default -> {}
        }
    }

    private void start(ServerLevel server) {
        // Every lane index goes into the list, and the shuffle makes a random permutation of them.
        // Place p goes to lane order[p], so each place 0 to LANES-1 is used once. The winner is
        // decided here, before anything is shown.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < lanes.length; i++) {
            Lane l = lanes[i];
            if (l.empty()) {
                // An empty lane runs a house racer, so a half-empty field still races.
                l.look = HamsterLook.randomRacer(random).pack();
                // houseName sees the names filled earlier in this same loop, so the house racers
                // stay distinct.
                l.name = houseName();
            }
            order.add(i);
        }
        Collections.shuffle(order, random);
        for (int place = 0; place < order.size(); place++) {
            lanes[order.get(place)].place = place;
        }
        // The seed is rolled after the places. It shapes only the timing and the wobble, never the
        // finishing order.
        seed = random.nextLong();
        phase = HamsterRace.PHASE_RACING;
        phaseStart = server.getGameTime();
        sync();
    }

    /**
     * House-filled lanes have no player. The loop still reads their name when they win, then skips
     * the payout. Payouts are stake × 3 for first and stake × 1 for second, so a stake of 2 pays
     * 6, 2, 0 and 0.
     */
    private void finish(ServerLevel server) {
        String winner = "";
        for (Lane l : lanes) {
            if (l.place == 0) winner = l.name;
            // Backers who aren't online at the finish are skipped, so they get no tickets and no
            // message.
            ServerPlayer player = l.player == null ? null
                    : server.getServer().getPlayerList().getPlayer(l.player);
            if (player == null) continue;
            int tickets = l.place == 0 ? stake * HamsterRace.WIN_PAYS
                    : l.place == 1 ? stake * HamsterRace.PLACE_PAYS : 0;
            if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
            if (l.place == 0) {
                ArcadeProgress.award(player, "hamster_champion", "won");
                if (l.own) recordWin(player, l); // stamp the win on the hamster that raced
                server.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.4f);
            }
            if (tickets > 0) server.playSound(null, player.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.2f);
            // The message key carries the place number, 0 to 3.
            player.sendOverlayMessage(Component.translatable(
                    "minigamesarcade.hamster_race.place." + l.place, l.name, tickets)
                    .withStyle(l.place == 0 ? ChatFormatting.GOLD
                            : l.place == 1 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        // Onlookers nearby who didn't race are told who won, too.
        Component call = Component.translatable("minigamesarcade.hamster_race.winner", winner)
                .withStyle(ChatFormatting.YELLOW);
        // Onlookers are players in this level within 10 blocks of the block's centre (squared
        // distance below 100) who back no lane.
        for (ServerPlayer near : server.players()) {
            boolean racing = false;
            for (Lane l : lanes) racing |= near.getUUID().equals(l.player);
            if (!racing && near.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                    worldPosition.getZ() + 0.5) < 100) {
                near.sendOverlayMessage(call);
            }
        }
        phase = HamsterRace.PHASE_RESULT;
        phaseStart = server.getGameTime();
        sync();
    }

    /**
     * Marks the block entity for saving. On the server it also sends a block update, which carries
     * getUpdateTag to clients.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The stake is accepted only if it's one of the listed stakes. Any other value falls back
        // to the first.
        int saved = input.getIntOr("stake", HamsterRace.STAKES[0]);
        stake = HamsterRace.STAKES[0];
        for (int s : HamsterRace.STAKES) if (s == saved) stake = s;
        // These keys match the ones getUpdateTag writes, so this method applies client updates as
        // well as saved data. A missing lane key reads as empty, which is how clients learn a lane
        // has cleared.
        phase = input.getIntOr("phase", HamsterRace.PHASE_IDLE);
        phaseStart = input.getLongOr("start", 0L);
        seed = input.getLongOr("seed", 0L);
        for (int i = 0; i < lanes.length; i++) {
            Lane l = lanes[i];
            l.name = input.getStringOr("n" + i, "");
            l.backer = input.getStringOr("b" + i, "");
            l.look = input.getIntOr("l" + i, 0);
            l.wins = input.getIntOr("v" + i, 0);
            l.place = input.getIntOr("p" + i, 0);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the stake is written for saving. Phase, clock, seed and lanes go out in
        // getUpdateTag alone, so after a reload they read as their defaults: idle with empty
        // lanes.
        output.putInt("stake", stake);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the saved data, which is the stake, then adds the live race state.
        CompoundTag tag = saveCustomOnly(registries);
        tag.putInt("phase", phase);
        tag.putLong("start", phaseStart);
        tag.putLong("seed", seed);
        for (int i = 0; i < lanes.length; i++) {
            Lane l = lanes[i];
            // Empty lanes are left out. The reader treats their missing keys as an empty lane.
            if (l.empty()) continue;
            tag.putString("n" + i, l.name);
            tag.putString("b" + i, l.backer);
            tag.putInt("l" + i, l.look);
            tag.putInt("v" + i, l.wins);
            tag.putInt("p" + i, l.place);
        }
        return tag;
    }
}
