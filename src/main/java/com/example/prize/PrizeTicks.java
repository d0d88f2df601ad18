/*
 * Keeps four static lists of pending work (delayed callbacks, forced gazes, spins and wolf
 * fetches) and works through them once per server tick from the listener that register installs.
 * The public methods only append entries stamped with a game-time deadline, and tick later runs,
 * expires or advances them in a fixed order before checking each online player's head slot for the
 * beanie and the glasses. Calling register more than once would add the listener again and run
 * every step twice per tick.
 */
package com.example.prize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Little server tick scheduler for the small scripted behaviors in this pack:
 * delayed callbacks, mobs staring at players, spinning mobs, wolves fetching thrown
 * items, and the effects of worn prize headgear. One END_SERVER_TICK listener does it all.
 */
public final class PrizeTicks {
    private PrizeTicks() {
    }

    /**
     * The deadline is compared against the game time of the task's own level, so each task waits
     * on the clock of the level it was scheduled in.
     */
    private record Task(ServerLevel level, long at, Runnable run) {
    }

    /**
     * Ends once its mob's level game time passes until, or when either entity is no longer alive.
     */
    private record Stare(Mob mob, Player at, long until) {
    }

    private record Twirl(LivingEntity mob, long until) {
    }

    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Stare> STARES = new ArrayList<>();
    private static final List<Twirl> TWIRLS = new ArrayList<>();
    private static final List<Fetch> FETCHES = new ArrayList<>();

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(PrizeTicks::tick);
    }

    /**
     * The deadline is the current game time plus the delay; with the time at 1000 and a delay of
     * 6, at is 1006 and the task runs in the first tick pass that sees 1006 or later. A delay of
     * zero or less runs at the next pass.
     */
    public static void later(ServerLevel level, int delayTicks, Runnable run) {
        TASKS.add(new Task(level, level.getGameTime() + delayTicks, run));
    }

    /**
     * Any earlier stare for the same mob is dropped first, so each mob has at most one target and
     * a new call replaces both target and deadline.
     */
    public static void stare(Mob mob, Player at, int ticks) {
        STARES.removeIf(s -> s.mob == mob);
        STARES.add(new Stare(mob, at, mob.level().getGameTime() + ticks));
    }

    /**
     * As with stare, a second call for the same mob replaces its entry and restarts the timer
     * rather than stacking spins.
     */
    public static void twirl(LivingEntity mob, int ticks) {
        TWIRLS.removeIf(t -> t.mob == mob);
        TWIRLS.add(new Twirl(mob, mob.level().getGameTime() + ticks));
    }

    /**
     * Chooses the nearest living, tame, standing wolf owned by this player whose squared distance
     * to the item is under 576 (24 blocks); the inflated box alone would also admit wolves in its
     * corners. If none qualifies, nothing happens.
     */
    public static void fetch(ServerLevel level, ItemEntity ball, ServerPlayer owner) {
        Wolf best = null;
        double bestD = 24 * 24;
        for (Wolf w : level.getEntitiesOfClass(Wolf.class, ball.getBoundingBox().inflate(24))) {
            if (!w.isTame() || !w.isOwnedBy(owner) || w.isOrderedToSit() || !w.isAlive()) continue;
            double d = w.distanceToSqr(ball);
            if (d < bestD) {
                bestD = d;
                best = w;
            }
        }
        if (best == null) return;
        Wolf fetcher = best;
        // If the chosen wolf already has a fetch, that entry is removed and any item it was
        // carrying is dropped at the wolf, so each wolf works one job and no carried item
        // disappears.
        FETCHES.removeIf(f -> {
            if (f.wolf != fetcher) return false;
            if (!f.carried.isEmpty()) fetcher.spawnAtLocation(level, f.carried);
            return true;
        });
        // The wolf gets 600 ticks to finish before tickFetches abandons the job.
        FETCHES.add(new Fetch(fetcher, ball, owner, level.getGameTime() + 600));
    }

    /**
     * Due tasks run first, then stares, spins, fetches, and finally the per-player headgear
     * checks.
     */
    private static void tick(MinecraftServer server) {
        if (!TASKS.isEmpty()) {
            // Due tasks are collected and run only after the iterator is done, so a callback that
            // calls later adds to TASKS without breaking the loop with a
            // ConcurrentModificationException.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.level.getGameTime() >= t.at) {
                    due.add(t);
                    it.remove();
                }
            }
            due.forEach(t -> t.run.run());
        }

        // Staring: pin the gazer's head on its target every tick.
        STARES.removeIf(s -> !s.mob.isAlive() || !s.at.isAlive()
                || s.mob.level().getGameTime() > s.until);
        for (Stare s : STARES) s.mob.getLookControl().setLookAt(s.at);

        // Spinning mobs.
        TWIRLS.removeIf(t -> !t.mob.isAlive() || t.mob.level().getGameTime() > t.until);
        for (Twirl t : TWIRLS) {
            // 30 degrees per tick gives a full turn every 12 ticks; body and head are set along
            // with the entity yaw so the whole model turns together.
            float yaw = t.mob.getYRot() + 30f;
            t.mob.setYRot(yaw);
            t.mob.setYBodyRot(yaw);
            t.mob.setYHeadRot(yaw);
        }

        tickFetches();

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ItemStack head = p.getItemBySlot(EquipmentSlot.HEAD);
            if (head.is(ModPrizes.PROPELLER_BEANIE)) propellerTick(p);
            // The glasses only act when the player's own tick count is a multiple of 20, about
            // once a second.
            if (head.is(ModPrizes.GROUCHO_GLASSES) && (p.tickCount % 20) == 0) grouchoTick(p);
        }
    }

    /**
     * Acts only while the player is airborne, not gliding, swimming or creative-flying, falls
     * faster than 0.25 blocks per tick and is not sneaking, so holding sneak lets them drop
     * normally. The 5-tick slow falling (ambient, no particles, no icon) is renewed each
     * qualifying tick and lapses within 5 ticks once conditions stop holding; the whirr plays
     * every 6th tick.
     */
    private static void propellerTick(ServerPlayer p) {
        if (p.onGround() || p.isFallFlying() || p.isInWater() || p.getAbilities().flying) return;
        if (p.getDeltaMovement().y > -0.25 || p.isShiftKeyDown()) return;
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 5, 0, true, false, false));
        if ((p.tickCount % 6) == 0) {
            p.level().playSound(null, p.getX(), p.getY() + 2, p.getZ(),
                    SoundEvents.BAT_TAKEOFF, SoundSource.PLAYERS, 0.15f, 1.9f);
        }
    }

    /**
     * Each villager within 6 blocks that can see the player, is awake and is not already unhappy
     * gets a 35% chance to turn, head-shake with an unhappy counter of 40 and say no; the counter
     * check keeps one villager from reacting again until it is back to zero.
     */
    private static void grouchoTick(ServerPlayer p) {
        ServerLevel level = p.level();
        List<Villager> villagers = level.getEntitiesOfClass(Villager.class,
                p.getBoundingBox().inflate(6.0));
        for (Villager v : villagers) {
            if (v.getUnhappyCounter() != 0 || v.isSleeping() || !v.hasLineOfSight(p)) continue;
            if (level.getRandom().nextFloat() < 0.35f) {
                v.getLookControl().setLookAt(p);
                v.setUnhappyCounter(40);
                level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.VILLAGER_NO,
                        SoundSource.NEUTRAL, 0.6f, 1f);
            }
        }
    }

    /** A wolf chasing down a thrown item, then trotting it back to its owner. */
    private static final class Fetch {
        final Wolf wolf;
        final ItemEntity ball;
        final ServerPlayer owner;
        final long until;
        int stage; // 0 = on the hunt, 1 = on the way home
        /**
         * Stays empty until the wolf reaches the item, then holds the picked-up copy until
         * delivery or abandonment.
         */
        ItemStack carried = ItemStack.EMPTY;

        Fetch(Wolf wolf, ItemEntity ball, ServerPlayer owner, long until) {
            this.wolf = wolf;
            this.ball = ball;
            this.owner = owner;
            this.until = until;
        }
    }

    /**
     * An explicit iterator is used so finished or failed fetches can be removed during the walk.
     */
    private static void tickFetches() {
        Iterator<Fetch> it = FETCHES.iterator();
        while (it.hasNext()) {
            Fetch f = it.next();
            ServerLevel level = (ServerLevel) f.wolf.level();
            boolean timeUp = level.getGameTime() > f.until;
            // A dead or seated wolf, an expired timer, or an owner who died or changed level ends
            // the fetch, and any carried item is dropped where the wolf stands.
            if (!f.wolf.isAlive() || f.wolf.isOrderedToSit() || timeUp
                    || !f.owner.isAlive() || f.owner.level() != level) {
                if (!f.carried.isEmpty()) f.wolf.spawnAtLocation(level, f.carried);
                it.remove();
                continue;
            }
            if (f.stage == 0) {
                // The item vanished before the wolf got there (picked up or despawned), so the job
                // ends with nothing to return.
                if (!f.ball.isAlive()) {
                    it.remove();
                    continue;
                }
                // Navigation is re-aimed every tick so the wolf follows an item that is still
                // rolling.
                f.wolf.getNavigation().moveTo(f.ball, 1.4);
                // A squared distance of 1.6 is about 1.26 blocks. The item is copied into carried
                // and the entity discarded, so it exists only in the wolf's hold on the way back.
                if (f.wolf.distanceToSqr(f.ball) < 1.6) {
                    f.carried = f.ball.getItem().copy();
                    f.ball.discard();
                    f.stage = 1;
                    level.playSound(null, f.wolf.getX(), f.wolf.getY(), f.wolf.getZ(),
                            SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.5f, 1.2f);
                }
            } else {
                f.wolf.getNavigation().moveTo(f.owner, 1.4);
                // A squared distance of 5.0 is about 2.24 blocks from the owner.
                if (f.wolf.distanceToSqr(f.owner) < 5.0) {
                    // The item is spawned just above the owner with no pickup delay and the owner
                    // set as its target, then the wolf stops navigating and the job is removed.
                    ItemEntity deliver = new ItemEntity(level, f.owner.getX(), f.owner.getY() + 0.3,
                            f.owner.getZ(), f.carried);
                    deliver.setPickUpDelay(0);
                    deliver.setTarget(f.owner.getUUID());
                    level.addFreshEntity(deliver);
                    level.playSound(null, f.wolf.getX(), f.wolf.getY(), f.wolf.getZ(),
                            SoundEvents.WOLF_SHAKE, SoundSource.NEUTRAL, 0.6f, 1.2f);
                    f.wolf.getNavigation().stop();
                    it.remove();
                }
            }
        }
    }
}
