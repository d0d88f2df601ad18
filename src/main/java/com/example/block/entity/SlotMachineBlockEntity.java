/*
 * Runs a three-reel slot machine on the server. A click on the base cycles the bet. Any other
 * click either takes coins and starts a spin, or lets the player who pulled speed the spin up.
 * Each server tick checks the staggered stop times in stopAt, measured from spinStart, and lands
 * reels until all three are down; then finish scores the lines, pays the operator, and plays the
 * effects and coin chain. Every state change goes through sync, which sends the update tag so
 * clients can animate the reels from `from` to `stops` with the same timings. Only the bet and
 * stops are written to disk.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.MachineOwners;
import com.example.arcade.SlotReels;
import com.example.network.ArcadeNetworking;

import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class SlotMachineBlockEntity extends BlockEntity {
    /**
     * Chooses each reel's landing position when the lever is pulled, so the result is fixed before
     * the reels start moving.
     */
    private final Random random = new Random();

    private int bet = 1;
    /**
     * Landing position of each reel for the current or last spin, kept in 0..STOPS-1.
     */
    private final int[] stops = new int[3];
    /**
     * Position each reel showed before the current spin, sent to clients as the start of the reel
     * animation.
     */
    private final int[] from = new int[3];
    /**
     * Far in the past, so a new machine never looks mid-spin to code that measures time from
     * spinStart.
     */
    private long spinStart = -100000L;
    /**
     * Tick offset from spinStart at which each reel lands. quickStop and the near-miss hold both
     * change these values.
     */
    private final int[] stopAt = new int[3];
    private boolean spinning;
    private int lastWin;
    /**
     * Highest win kind over all scored lines of the last spin; 0 means nothing won.
     */
    private int lastKind;
    /** One nibble per pay line holding the win kind on that line. */
    private int lineWins;
    /** Game tick the last spin ended. */
    private long resultTick = -100000L;
    /** Who pulled the lever – only they may quick-stop, and the payout goes to them. */
    private @Nullable UUID operator;
    /** The operator had infinite materials: no coin spent, no jackpot contribution. */
    private boolean free;
    /** Bet held for the whole spin, so scoring uses the bet that was paid. */
    private int spinBet = 1;
    /**
     * Number of reels landed in this spin, from 0 to 3, which is also the index of the next reel
     * to land.
     */
    private int reelsStopped;
    /**
     * Coin sounds still to play after a win; tick plays them only while no spin is running.
     */
    private int clinksLeft;

    public SlotMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SLOT_MACHINE, pos, state);
        for (int i = 0; i < 3; i++) {
            // Default positions 3, 8 and 13, the same fallbacks loadAdditional uses.
            stops[i] = from[i] = i * 5 + 3;
            stopAt[i] = ArcadeEconomy.SLOT_STOP_TICKS[i];
        }
    }

    public int bet() { return bet; }
    public int stop(int reel) { return stops[reel]; }
    public int from(int reel) { return from[reel]; }
    public long spinStart() { return spinStart; }
    public int stopAt(int reel) { return stopAt[reel]; }
    public boolean spinning() { return spinning; }
    public int lastWin() { return lastWin; }
    public int lastKind() { return lastKind; }
    public long resultTick() { return resultTick; }
    public int lineWin(int line) { return (lineWins >> (line * 4)) & 0xF; }

    // -------------------------------------------------------------------------
    // Interaction
    // -------------------------------------------------------------------------

    public void use(ServerPlayer player, boolean base) {
        // Client-side calls and players out of reach are ignored.
        if (!(level instanceof ServerLevel server) || !ArcadeNetworking.inReach(player, worldPosition)) {
            return;
        }
        long now = server.getGameTime();
        if (spinning) {
            // During a spin, only the operator's click does anything, and it only speeds up the
            // reels; the bet cannot change mid-spin.
            if (player.getUUID().equals(operator)) {
                quickStop(server, now);
            }
            return;
        }

        if (base) {
            // Cycles the bet 1, 2, ..., SLOT_MAX_BET and back to 1; at the maximum, max % max + 1
            // = 1. The click pitch rises with the bet.
            bet = bet % ArcadeEconomy.SLOT_MAX_BET + 1;
            server.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS, 0.5F, 0.9F + bet * 0.2F);
            player.sendOverlayMessage(Component.translatable("minigamesarcade.slot.bet." + bet,
                    SlotReels.lines(bet)).withStyle(ChatFormatting.GOLD));
            sync();
            return;
        }

        // Enforces an 8-tick pause after a result before the next pull. The initial resultTick
        // makes this pass on a fresh machine.
        if (now - resultTick < 8) {
            return;
        }
        free = player.hasInfiniteMaterials();

        // The cost in coins equals the number of lines the bet covers, and the same count decides
        // which lines finish scores.
        int cost = SlotReels.lines(bet);
        // Because of the short-circuit, players with infinite materials are never charged.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), cost)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need",
                    MachineOwners.price(player, cost)).withStyle(ChatFormatting.RED));
            server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.4F, 0.6F);
            return;
        }
        // Set only after payment succeeds, so a failed pull leaves the previous operator in place.
        operator = player.getUUID();

        spinBet = bet;
        for (int i = 0; i < 3; i++) {
            // Saves the old landing spot before picking the new one, so the animation continues
            // from what the player last saw.
            from[i] = stops[i];
            stops[i] = random.nextInt(SlotReels.STOPS);
            // Resets the stop times, because quickStop and the tease hold from the previous spin
            // may have changed them.
            stopAt[i] = ArcadeEconomy.SLOT_STOP_TICKS[i];
        }
        if (SlotReels.tease(stops[0], stops[1])) {
            // Near-miss: hold the third reel longer.
            stopAt[2] += ArcadeEconomy.SLOT_TEASE_TICKS;
        }
        spinning = true;
        spinStart = now;
        reelsStopped = 0;
        lastWin = 0;
        lastKind = 0;
        lineWins = 0;
        // Cuts off any coin chain still playing from the previous win.
        clinksLeft = 0;
        if (!free) {
            // Paid spins feed the shared jackpot.
            ArcadeJackpotSavedData.get(server.getServer()).add(cost * 2);
        }
        ArcadeProgress.onSlotSpin(player, cost, free);

        server.playSound(null, worldPosition.above(), SoundEvents.LEVER_CLICK,
                SoundSource.BLOCKS, 0.7F, 0.7F);
        server.playSound(null, worldPosition.above(), SoundEvents.CHAIN_PLACE,
                SoundSource.BLOCKS, 0.5F, 0.8F);
        sync();
    }

    /**
     * Skip the spin wind-up: the next reel lands five ticks from now and the
     * remaining reels keep their stagger. Only the pulling player may do this.
     */
    private void quickStop(ServerLevel server, long now) {
        // Once all reels are down there is nothing left to skip.
        if (reelsStopped >= 3) {
            return;
        }
        // Target tick for the next reel, counted from spinStart. For example, 10 ticks elapsed
        // with a 5-tick quick stop gives 15; if stopAt is {30,40,50}, saved = 15 and the times
        // become {15,25,35}.
        int soon = (int) (now - spinStart) + ArcadeEconomy.SLOT_QUICK_STOP_TICKS;
        int reel = reelsStopped;
        // A reel already due within the quick-stop window is left alone, so repeated clicks cannot
        // land it sooner.
        if (stopAt[reel] <= soon) {
            return;
        }
        int saved = stopAt[reel] - soon;
        // Shifts every reel not yet landed by the same amount, which keeps their gaps, including
        // any near-miss hold on the third reel.
        for (int i = reel; i < 3; i++) {
            stopAt[i] -= saved;
        }
        server.playSound(null, worldPosition.above(), SoundEvents.UI_BUTTON_CLICK.value(),
                SoundSource.BLOCKS, 0.4F, 1.6F);
        sync();
    }

    // -------------------------------------------------------------------------
    // Server ticking
    // -------------------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, SlotMachineBlockEntity be) {
        // Client ticks do nothing; all game logic runs on the server.
        if (level instanceof ServerLevel server) {
            be.tick(server);
        }
    }

    /** Plays a coin every {@code clinkGap} ticks until {@code clinksLeft} runs out. */
    private int clinks;
    private int clinkGap = 2;

    private void tick(ServerLevel server) {
        if (!spinning) {
            if (clinksLeft > 0
                    && (server.getGameTime() - resultTick) % clinkGap == 0L) {
                int done = clinks - clinksLeft;
                // Pitch climbs through the coin chain, capped at 2.0.
                float pitch = Math.min(2.0F, 0.9F + done * (1.1F / Math.max(1, clinks)));
                server.playSound(null, worldPosition, SoundEvents.CHAIN_FALL,
                        SoundSource.BLOCKS, 0.45F, pitch);
                server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BIT.value(),
                        SoundSource.BLOCKS, 0.3F, pitch);
                clinksLeft--;
            }
            return;
        }

        long t = server.getGameTime() - spinStart;
        BlockPos at = worldPosition.above();

        // Reel tick every three ticks while spinning; pitch climbs while a near-miss holds the last reel.
        if (t % 3 == 0) {
            // The tease pitch rises 0.03 per tick after the second reel lands, capped at +0.8.
            boolean tease = reelsStopped == 2 && SlotReels.tease(stops[0], stops[1]);
            float pitch = tease ? 1.2F + Math.min(0.8F, (t - stopAt[1]) * 0.03F)
                    : 1.0F + reelsStopped * 0.15F;
            server.playSound(null, at, SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.BLOCKS, 0.25F, pitch);
        }

        // Uses a while loop so that reels whose stop times have already passed all land in the
        // same tick, in reel order.
        while (reelsStopped < 3 && t >= stopAt[reelsStopped]) {
            server.playSound(null, at, SoundEvents.COPPER_HIT, SoundSource.BLOCKS,
                    0.7F, 0.7F + reelsStopped * 0.12F);
            server.playSound(null, at, SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.5F, 0.8F + reelsStopped * 0.2F);
            reelsStopped++;
        }
        if (reelsStopped >= 3) {
            // Scores on the same tick the third reel lands.
            finish(server);
        }
    }

    private void finish(ServerLevel server) {
        spinning = false;
        // Starts both the 8-tick pull cooldown in use and the timing of the coin chain.
        resultTick = server.getGameTime();

        // Score every line covered by the bet held for this spin.
        int kind = 0;
        int tickets = 0;
        lineWins = 0;
        // Only lines covered by spinBet are scored; the other fields in lineWins stay 0.
        for (int line = 0; line < SlotReels.lines(spinBet); line++) {
            int won = SlotReels.winOnLine(stops[0], stops[1], stops[2], line);
            // Packs each line's win kind into its own 4-bit field; lineWin reads it back.
            lineWins |= won << (line * 4);
            tickets += SlotReels.pays(won);
            kind = Math.max(kind, won);
        }

        // The payout goes by UUID. If the operator has left, op is null: no tickets or jackpot are
        // given, but lastWin still shows the line win.
        ServerPlayer op = operator == null ? null
                : server.getServer().getPlayerList().getPlayer(operator);

        // The contribution to the shared jackpot already happened in use().

        BlockPos at = worldPosition.above();
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 1.3;
        double z = worldPosition.getZ() + 0.5;

        int jackpot = 0;
        if (op != null && tickets > 0) {
            ArcadeNetworking.giveTickets(op, tickets);
            // Kind 8 is the only one that can claim the jackpot or trigger the jackpot bonus.
            if (kind == 8) {
                // The pot only pays out on a full bet that was paid for.
                if (spinBet >= ArcadeEconomy.SLOT_MAX_BET && !free) {
                    jackpot = ArcadeNetworking.claimJackpot(op, "slot_machine",
                            "block.minigamesarcade.slot_machine");
                }
                GambaCompat.bonus(op, GambaCompat.Occasion.JACKPOT, free,
                        Component.translatable("block.minigamesarcade.slot_machine"));
            }
            // Progress is told the total paid, jackpot included.
            ArcadeProgress.onSlotPaid(op, tickets + jackpot, kind);
        }

        lastKind = kind;
        lastWin = tickets + jackpot;

        // The coin chain only plays after a win.
        clinks = lastWin > 0 ? ArcadeEconomy.slotCoins(lastWin) : 0;
        clinksLeft = clinks;
        // Spreads the payout time across the coins. For example, 40 ticks for 10 coins gives a gap
        // of 4. Both max(1, …) guards keep the divisor and the later modulus from being zero.
        clinkGap = Math.max(1, ArcadeEconomy.slotPayoutTicks(lastWin) / Math.max(1, clinks));

        if (kind == 0) {
            server.playSound(null, at, SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.3F, 0.5F);
        } else if (kind <= 2) {
            server.playSound(null, at, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.BLOCKS, 0.6F, 1.2F);
            server.playSound(null, at, SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.BLOCKS, 0.4F, 1.3F);
        } else {
            // Celebration that scales with what you hit: notes rise, fireworks at 7+.
            int notes = kind >= 7 ? 5 : kind >= 6 ? 4 : 3;
            for (int i = 0; i < notes; i++) {
                server.playSound(null, at, SoundEvents.NOTE_BLOCK_PLING.value(),
                        SoundSource.BLOCKS, 0.7F, 0.8F + i * 0.2F);
            }
            server.playSound(null, at, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS,
                    0.6F, kind >= 6 ? 1.0F : 1.4F);
            server.sendParticles(ParticleTypes.WAX_ON, x, y, z,
                    10 + kind * 4, 0.35, 0.3, 0.35, 0.0);
            if (kind >= 7) {
                server.playSound(null, at, SoundEvents.FIREWORK_ROCKET_TWINKLE,
                        SoundSource.BLOCKS, 0.9F, 1.0F);
                server.sendParticles(ParticleTypes.END_ROD, x, y + 0.4, z,
                        30, 0.4, 0.4, 0.4, 0.05);
            }
            if (kind == 8) {
                server.playSound(null, at, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }

        // Messages only go to an online operator who won something.
        if (op != null && lastWin > 0) {
            op.sendOverlayMessage(Component.translatable("minigamesarcade.slot.won",
                    lastWin).withStyle(ChatFormatting.GOLD));
            if (kind == 8) {
                server.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                        "minigamesarcade.slot.sevens_broadcast",
                        Component.literal(op.getPlainTextName()).withStyle(ChatFormatting.AQUA),
                        lastWin).withStyle(ChatFormatting.GOLD), false);
            } else if (tickets >= ArcadeEconomy.SLOT_ANNOUNCE_TICKETS) {
                Component msg = Component.translatable("minigamesarcade.slot.big_win",
                        Component.literal(op.getPlainTextName()).withStyle(ChatFormatting.AQUA),
                        tickets).withStyle(ChatFormatting.YELLOW);
                for (ServerPlayer near : server.players()) {
                    if (near.distanceToSqr(x, y, z) < 24.0 * 24.0) {
                        near.sendSystemMessage(msg);
                    }
                }
            }
        }
        sync();
    }

    private void sync() {
        // Marks the chunk as needing a save, then on the server sends a block update; flag 2 tells
        // clients so they request the update packet.
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // -------------------------------------------------------------------------
    // Persistence / network sync
    // -------------------------------------------------------------------------

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // Clamps the bet to 1..SLOT_MAX_BET whether it comes from disk or from a client update.
        bet = Math.max(1, Math.min(ArcadeEconomy.SLOT_MAX_BET, input.getIntOr("bet", 1)));
        for (int i = 0; i < 3; i++) {
            // floorMod keeps positions in 0..STOPS-1, even for negative values.
            stops[i] = Math.floorMod(input.getIntOr("stop" + i, i * 5 + 3), SlotReels.STOPS);
            from[i] = Math.floorMod(input.getIntOr("from" + i, stops[i]), SlotReels.STOPS);
            // Stop times are kept at 1 or more.
            stopAt[i] = Math.max(1, input.getIntOr("at" + i, ArcadeEconomy.SLOT_STOP_TICKS[i]));
        }
        // Disk data has none of these keys, so a chunk loaded from disk comes back idle with no
        // last result; client updates carry them in full.
        spinStart = input.getLongOr("start", -100000L);
        spinning = input.getBooleanOr("spinning", false);
        lastWin = input.getIntOr("win", 0);
        lastKind = input.getIntOr("kind", 0);
        lineWins = input.getIntOr("lines", 0);
        resultTick = input.getLongOr("result", -100000L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        // Only the bet and the stops are saved; the spin state travels in the update tag.
        output.putInt("bet", bet);
        for (int i = 0; i < 3; i++) {
            output.putInt("stop" + i, stops[i]);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from what saveAdditional writes (bet and stops), then adds the spin timing and
        // result the client needs to animate and show the last win.
        CompoundTag tag = saveCustomOnly(registries);
        for (int i = 0; i < 3; i++) {
            tag.putInt("from" + i, from[i]);
            tag.putInt("at" + i, stopAt[i]);
        }
        tag.putLong("start", spinStart);
        tag.putBoolean("spinning", spinning);
        tag.putInt("win", lastWin);
        tag.putInt("kind", lastKind);
        tag.putInt("lines", lineWins);
        tag.putLong("result", resultTick);
        return tag;
    }
}
