package com.example.client.lasertag;

import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.client.ArcadeFrame;
import com.example.lasertag.LaserGunItem;
import com.example.network.LaserTagNetworking;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client mirror of the laser-tag match. Holds the latest state snapshot &
 * event feed from the server, and turns them into the HUD: a hit overlay with
 * a reboot countdown and an arrow back to base while disabled, a heat meter +
 * "OVERHEAT" while the gun is locked, a clock & team tallies panel, lives,
 * countdown/go/end banners, and a tag confirmation.
 *
 * Also predicts the local player's shots (heat and beam) and draws the beams
 * the server replicates for other shooters.
 */
public final class ClientLaserTag {
    private ClientLaserTag() {}

    private static int phase;
    private static boolean ffa, practice;
    private static int team;
    private static int lives, maxLives;
    private static boolean out;
    private static int disabledTicks, shieldTicks;
    private static int remainingTicks, countdownTicks;
    private static int tags, aliveA, aliveB;
    private static BlockPos base = BlockPos.ZERO;
    private static boolean hasBase;
    private static long stateAtMs;

    private static long hitAtMs;     private static String hitBy = "";
    private static long tagAtMs;     private static String tagName = ""; private static int tagDist;
    private static long rechargedAtMs;
    private static long goAtMs;      private static int countShown; private static long countAtMs;
    private static long endAtMs;     private static int endResult; private static int endTickets; private static String endLabel = "";
    private static long deniedAtMs;  private static int deniedKind; // 1 = wait for go, 2 = out
    private static long leftAtMs;

    /** Predicted local gun heat 0..100, the tick it was last updated, the tick the
     *  overheat lock expires (0 = none), and the last tick a shot was fired. Cooling
     *  is computed via {@link ArcadeEconomy#laserTagCool}.
     */
    private static float heat;
    private static long heatTick;
    private static long overheatUntilTick;
    private static long lastShotTick = Long.MIN_VALUE / 2;

    /** Client game-tick counter — the clock for heat cooling, the overheat lock
     *  and hit timing. */
    private static long clientTicks;

    /** Per-minigame-block rosters: blockPos -> { entityIds, teams, flags }. */
    private static final Map<BlockPos, int[][]> ROSTERS = new HashMap<>();
    /** entityId -> team, for quick lookups while rendering. */
    private static final Int2IntOpenHashMap TEAM_OF = new Int2IntOpenHashMap();
    /** entityId -> roster flags, for quick lookups while rendering. */
    private static final Int2IntOpenHashMap FLAGS_OF = new Int2IntOpenHashMap();
    /** entityId -> client game tick when its flags last switched on. */
    private static final Int2IntOpenHashMap HIT_TICK = new Int2IntOpenHashMap();
    /** entityId -> System.currentTimeMillis() of the most recent FlashPayload. */
    private static final Int2LongOpenHashMap FLASH_AT = new Int2LongOpenHashMap();
    /** entityId -> RGB color (0xRRGGBB) to glow the player's outline when flashing. */
    private static final Int2IntOpenHashMap FLASH_COLOR = new Int2IntOpenHashMap();
    /** entityId -> flash duration in ms. */
    private static final Int2IntOpenHashMap FLASH_MS = new Int2IntOpenHashMap();

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.StatePayload.TYPE,
                (p, c) -> c.client().execute(() -> onState(p)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.RosterPayload.TYPE,
                (p, c) -> c.client().execute(() -> onRoster(p)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.BeamPayload.TYPE,
                (p, c) -> c.client().execute(() -> onBeam(p)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.EventPayload.TYPE,
                (p, c) -> c.client().execute(() -> onEvent(p)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.FlashPayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    FLASH_AT.put(p.entityId(), System.currentTimeMillis());
                    // Only the RGB bits are kept, so any alpha bits in the sent color never reach
                    // the outline or tint math.
                    FLASH_COLOR.put(p.entityId(), p.color() & 0xFF_FF_FF);
                    // Duration arrives in ticks and is stored as milliseconds at 50 ms per tick,
                    // with a floor of one tick. For example, 16 ticks gives 800 ms, and 0 or a
                    // negative value gives 50 ms.
                    FLASH_MS.put(p.entityId(), Math.max(1, p.ticks()) * 50);
                }));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.LobbyPayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    if (p.open()) {
                        c.client().gui.setScreen(new LaserTagScreen(p));
                    } else {
                        Screen current = c.client().gui.screen();
                        // A non-opening lobby packet only refreshes a lobby screen that is already
                        // showing the same block. Otherwise it is ignored and never opens a
                        // screen.
                        if (current instanceof LaserTagScreen s && s.pos().equals(p.pos())) {
                            s.update(p);
                        }
                    }
                }));
        ClientTickEvents.END_CLIENT_TICK.register(ClientLaserTag::tick);
        // State is wiped on both disconnect and join, always on the client thread, so nothing from
        // a previous world carries into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(ClientLaserTag::reset));
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> mc.execute(ClientLaserTag::reset));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "laser_tag_hud"), ClientLaserTag::hud);
        // Gate firing so an overheated, out, disabled or not-yet-started player
        // can't shoot.
        LaserGunItem.CLIENT_CAN_FIRE = ClientLaserTag::canFire;
        // Predict shots locally so the local beam shows without waiting for the server.
        LaserGunItem.CLIENT_FIRE = ClientLaserTag::predictShot;
        LaserBeams.register();
        LaserHeatProperty.register();
        LaserTagHitLayer.register();
    }

    public static void reset() {
        // Rebuilding from the now-empty rosters also empties TEAM_OF and FLAGS_OF.
        phase = 0; ROSTERS.clear(); rebuildRoster(); HIT_TICK.clear();
        FLASH_AT.clear(); FLASH_COLOR.clear(); FLASH_MS.clear();
        // Half of Long.MIN_VALUE marks "no shot yet" and leaves room to subtract it from a current
        // tick count without overflowing a long.
        heat = 0; overheatUntilTick = 0; lastShotTick = Long.MIN_VALUE / 2;
        endAtMs = 0; LaserBeams.clear();
    }

    public static boolean inMatch() { return phase == LaserTagNetworking.P_COUNTDOWN || phase == LaserTagNetworking.P_RUNNING; }

    private static void onRoster(LaserTagNetworking.RosterPayload p) {
        // An empty id list means the block has no roster, so its entry is dropped rather than kept
        // as an empty array.
        if (p.entityIds().length == 0) ROSTERS.remove(p.pos());
        else ROSTERS.put(p.pos(), new int[][]{ p.entityIds(), p.teams(), p.flags() });
        rebuildRoster();
    }

    private static void rebuildRoster() {
        // Keep the previous flags so a fresh switch into a disabled/out state
        // can be told apart and its tick recorded.
        Int2IntOpenHashMap oldFlags = new Int2IntOpenHashMap(FLAGS_OF);
        TEAM_OF.clear();
        FLAGS_OF.clear();
        for (int[][] r : ROSTERS.values()) {
            for (int i = 0; i < r[0].length; i++) {
                TEAM_OF.put(r[0][i], r[1][i]);
                FLAGS_OF.put(r[0][i], r[2][i]);
                // The previous state counts only the disabled bit, while the new state counts
                // disabled or out. An entity that was not disabled and is now disabled or out gets
                // a new hit tick.
                boolean wasOff = (oldFlags.getOrDefault(r[0][i], 0) & LaserTagNetworking.F_DISABLED) != 0;
                boolean nowOff = (r[2][i] & (LaserTagNetworking.F_DISABLED | LaserTagNetworking.F_OUT)) != 0;
                // The tick is stored as an int. Entries here are never removed by roster updates,
                // only by reset, so sinceHit keeps counting after an entity leaves every roster.
                if (nowOff && !wasOff) HIT_TICK.put(r[0][i], (int) clientTicks);
            }
        }
    }

    public static int teamOf(int entityId) { return TEAM_OF.getOrDefault(entityId, 0); }
    public static int flagsOf(int entityId) { return FLAGS_OF.getOrDefault(entityId, 0); }

    /** Ticks (plus partial) since the entity's flags last switched on.
     *  1e6 means "never". */
    public static float sinceHit(int entityId, float partial) {
        if (!HIT_TICK.containsKey(entityId)) return 1_000_000F;
        return (float) (clientTicks - HIT_TICK.get(entityId)) + partial;
    }

    // ---- Hit flash ----

    /** Color applied to the entity's outline for the current flash, or 0 when no
     *  flash is active. */
    public static int outlineColor(int entityId) {
        return flashing(entityId) ? FLASH_COLOR.get(entityId) : 0;
    }

    /** Whether a hit flash is active for the entity. */
    public static boolean isHitFlashActive(Entity entity) {
        return entity != null && flashing(entity.getId());
    }

    /** 0..1 progress of an entity's hit flash (0 = start, 1 = end), or a negative
     *  value when no flash is active. */
    public static float hitFlash(int entityId) {
        if (!FLASH_AT.containsKey(entityId)) return -1F;
        long dt = System.currentTimeMillis() - FLASH_AT.get(entityId);
        // If no duration is stored, 800 ms is used, which equals a 16-tick flash.
        int len = FLASH_MS.getOrDefault(entityId, 800);
        // Reading the progress also prunes the entry. Once the flash has run out, or the wall
        // clock has gone backwards (dt < 0), all three flash maps drop the entity. So any caller
        // of hitFlash or flashing clears stale flashes.
        if (dt < 0 || dt >= len) {
            FLASH_AT.remove(entityId);
            FLASH_COLOR.remove(entityId);
            FLASH_MS.remove(entityId);
            return -1F;
        }
        return (float) dt / len;
    }

    public static boolean flashing(int entityId) {
        // Checking for an empty map first skips the per-entity lookup in the common case where
        // nothing is flashing.
        return !FLASH_AT.isEmpty() && hitFlash(entityId) >= 0F;
    }

    /** 0xAARRGGBB tint for the per-entity overlay layer. Returns 0 when no flash
     *  is active. Blends from white to the flash color over the first quarter,
     *  then fades out by (1 - p^2) with a cosine strobe. */
    public static int hitFlashTint(int entityId) {
        if (FLASH_AT.isEmpty()) return 0;
        float p = hitFlash(entityId);
        if (p < 0F) return 0;
        // Over the first quarter of the flash the color blends from white to the flash color.
        // After p = 0.25 the factor clamps to 1 and the color is pure flash color.
        int c = com.example.client.ArcadeFrame.lerpColor(0xFFFFFFFF, 0xFF000000 | FLASH_COLOR.get(entityId),
                net.minecraft.util.Mth.clamp(p / 0.25F, 0F, 1F)) & 0xFF_FF_FF;
        // The strobe swings between 0.6 and 1.0 and completes four full cycles over the flash.
        float strobe = 0.8F + 0.2F * net.minecraft.util.Mth.cos(p * (float) Math.PI * 8F);
        // Example: at p = 0.5 the strobe is 0.8 + 0.2·cos(4π) = 1.0, so a = 0.75 · 1.0 · 0.85 =
        // 0.6375, which gives alpha 162.
        float a = (1F - p * p) * strobe * 0.85F;
        return ((int) (net.minecraft.util.Mth.clamp(a, 0F, 1F) * 255F) << 24) | c;
    }

    private static void onState(LaserTagNetworking.StatePayload p) {
        phase = p.phase(); ffa = p.ffa(); practice = p.practice(); team = p.team();
        lives = p.lives(); maxLives = p.maxLives(); out = p.out();
        disabledTicks = p.disabledTicks(); shieldTicks = p.shieldTicks();
        remainingTicks = p.remainingTicks(); countdownTicks = p.countdownTicks();
        tags = p.tags(); aliveA = p.aliveA(); aliveB = p.aliveB();
        base = p.base(); hasBase = p.hasBase();
        stateAtMs = System.currentTimeMillis();
    }

    private static void onEvent(LaserTagNetworking.EventPayload e) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        switch (e.kind()) {
            case LaserTagNetworking.E_HIT, LaserTagNetworking.E_OUT -> { // hit / eliminated
                hitAtMs = now; hitBy = e.text();
                // For a hit, value carries the remaining lives and value2 the disabled ticks.
                // Elimination forces lives to 0 and sets out.
                if (e.kind() == LaserTagNetworking.E_HIT) { disabledTicks = e.value2(); lives = e.value(); }
                else { out = true; lives = 0; }
                // Restarting the state clock makes disabledNow count down from this event, not
                // from the older state push.
                stateAtMs = now;
                // Hurt tilt of the camera in a random direction.
                if (mc.player != null)
                    mc.player.animateHurt(mc.level == null ? 0
                            : (mc.level.getRandom().nextFloat() - 0.5F) * 120F);
            }
            case LaserTagNetworking.E_TAG -> { // tagged someone
                tagAtMs = now; tagName = e.text(); tagDist = e.value();
                mc.getSoundManager().play(SimpleSoundInstance.forUI(ModLaserTag.TAGGED, 1.0F, 0.9F));
            }
            case LaserTagNetworking.E_RECHARGED -> { rechargedAtMs = now; disabledTicks = 0; } // back online
            case LaserTagNetworking.E_OVERHEAT -> { // overheated
                heat = 100F;
                // The lock starts only if none is active, so a lock already predicted locally is
                // not pushed later by the server's echo.
                if (overheatUntilTick <= clientTicks) overheatUntilTick = clientTicks + e.value();
            }
            case LaserTagNetworking.E_DENIED -> { deniedAtMs = now; deniedKind = e.value(); } // shot denied
            case LaserTagNetworking.E_END -> { // match end
                endAtMs = now; endResult = e.value(); endTickets = e.value2();
                endLabel = e.text(); disabledTicks = 0;
            }
            case LaserTagNetworking.E_COUNT -> { countShown = e.value(); countAtMs = now; } // countdown
            // Heat is cleared at the start signal so heat from shots fired before the match does
            // not carry into it.
            case LaserTagNetworking.E_GO -> { goAtMs = now; heat = 0F; } // go
            case LaserTagNetworking.E_LEFT -> leftAtMs = now; // left
            default -> {}
        }
    }

    private static void tick(Minecraft mc) {
        // The counter advances even without a level, so tick-based timers keep moving on menus and
        // loading screens.
        clientTicks++;
        if (mc.level == null) return;
        // Tick the predicted heat: hold it full during the lock with a wisp of
        // steam, release the lock when it runs out, otherwise cool it down.
        if (overheatUntilTick != 0) {
            if (overheatUntilTick > clientTicks) {
                heat = 100F;
                if (mc.player != null && (clientTicks & 1) == 0) steam(mc, mc.player);
            } else {
                // When the lock expires the gun comes back fully cooled, not at the 100 it was
                // held at.
                overheatUntilTick = 0;
                heat = 0F;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(ModLaserTag.RECHARGE, 1.8F, 0.35F));
            }
        } else if (heat > 0F) {
            // Cool the predicted heat locally.
            heat = ArcadeEconomy.laserTagCool(heat, heatTick, lastShotTick, clientTicks);
        }
        // Updating the stamp every tick, including during the lock, means cooling later measures
        // only from the previous tick and not across the whole lock.
        heatTick = clientTicks;
        // Advance the beam effects.
        LaserBeams.tick();
    }

    // ---- public helpers for the heat slot + cooldown overlay ----

    /** Disabled ticks remaining now, extrapolated from the last state push. */
    private static int disabledNow() {
        // Milliseconds are converted to game ticks at 50 ms each. For example, 20 disabled ticks
        // pushed 500 ms ago leave 10.
        long dt = (System.currentTimeMillis() - stateAtMs) / 50L;
        return (int) Math.max(0, disabledTicks - dt);
    }

    /** Predicted heat 0..1 (full while locked). */
    public static float heatFraction() {
        return overheatUntilTick > clientTicks ? 1F : Mth.clamp(heat / 100F, 0F, 1F);
    }

    /** Whether the local gun is overheat-locked this instant. */
    public static boolean overheated() { return overheatUntilTick > clientTicks; }

    private static void steam(Minecraft mc, Player player) {
        Vec3 m = localMuzzle(player, 1F);
        Vec3 look = player.getViewVector(1F);
        Vec3 at = mc.options.getCameraType().isFirstPerson() ? m.add(look.scale(0.12)) : m.subtract(look.scale(0.15));
        RandomSource r = mc.level.getRandom();
        mc.level.addParticle(ParticleTypes.WHITE_SMOKE, at.x + (r.nextDouble() - 0.5) * 0.08, at.y,
                at.z + (r.nextDouble() - 0.5) * 0.08, (r.nextDouble() - 0.5) * 0.01,
                0.025 + r.nextDouble() * 0.02, (r.nextDouble() - 0.5) * 0.01);
    }

    // ---- gun gating + muzzle position ----

    /** Whether the local player may pull the trigger right now (registered as
     *  {@link LaserGunItem#CLIENT_CAN_FIRE}). */
    private static boolean canFire(Player player) {
        if (overheatUntilTick > clientTicks) return false;
        // Countdown, out and disabled only block firing during a match. Outside a match, only the
        // overheat lock stops a shot.
        if (inMatch() && (phase == LaserTagNetworking.P_COUNTDOWN || out || disabledNow() > 0)) return false;
        return true;
    }

    /** Where the shot leaves the barrel: ahead of the eye and offset toward the
     *  main hand, with tighter offsets for the local player's own first-person
     *  view. Shared with the predicted local shot. */
    public static Vec3 localMuzzle(Player player, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = player.getEyePosition(partial);
        Vec3 look = player.getViewVector(partial);
        // The right vector is look × world-up. Looking almost straight up or down makes it near
        // zero (length under 0.01), so world +X is used instead of normalizing a degenerate
        // vector.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 up = right.cross(look).normalize();
        boolean leftHanded = player.getMainArm() == HumanoidArm.LEFT;
        // Only the local player's own first-person view gets the tighter offsets, which keep the
        // muzzle near the held model. Other players, and the local player in third person, use the
        // wider offsets with a world-space drop.
        if (mc.options.getCameraType().isFirstPerson() && player == mc.player) {
            return eye.add(look.scale(0.55))
                    .add(right.scale(leftHanded ? -0.21 : 0.21))
                    .add(up.scale(-0.15));
        }
        return eye.add(look.scale(0.6))
                .add(right.scale(leftHanded ? -0.32 : 0.32))
                .add(0, -0.28, 0);
    }

    // ---- predicted shots + replicated beams (3D) ----

    /** Apply the shot's heat, ray-trace blocks and entities along the view,
     *  and spawn the local beam. Heat reaching 100 locks the gun instantly,
     *  before the server even answers. */
    private static void predictShot(Player player) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Heat is first cooled up to the current tick, then the shot's heat is added, so the shot
        // cost lands on the cooled value.
        heat = ArcadeEconomy.laserTagCool(heat, heatTick, lastShotTick, clientTicks)
                + ArcadeEconomy.LASERTAG_HEAT_PER_SHOT;
        heatTick = clientTicks;
        lastShotTick = clientTicks;
        // The lock is predicted here so the gun stops at once. Heat is clamped to 100 so the meter
        // never reads past full.
        if (heat >= 100F) {
            heat = 100F;
            overheatUntilTick = clientTicks + ArcadeEconomy.LASERTAG_OVERHEAT_TICKS;
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.FIRE_EXTINGUISH, 1.5F, 0.35F));
            for (int i = 0; i < 4; i++) steam(mc, player); // vent burst
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1F);
        Vec3 end = eye.add(look.scale(ArcadeEconomy.LASERTAG_RANGE));
        BlockHitResult block = mc.level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The beam ends at the first solid block, or at full range if nothing is hit.
        Vec3 stop = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        boolean hit = false;
        // Distances are compared squared. Each closer entity intercept shortens the beam, so only
        // the nearest one counts as the hit.
        double best = eye.distanceToSqr(stop);
        // The search box is widened by 1 block so entities whose inflated boxes reach the segment,
        // but whose positions lie just outside its bounds, are still tested.
        for (Entity e : mc.level.getEntities(player, new AABB(eye, stop).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && e.isPickable())) {
            // Teammates are skipped only in team matches. Team 0 means no team, so such players
            // are always tested.
            if (inMatch() && !ffa && e instanceof Player && teamOf(e.getId()) == team && team != 0) continue;
            // Players get the wider hit margin, so they are easier to tag than other living
            // entities.
            double inflate = e instanceof Player ? ArcadeEconomy.LASERTAG_HIT_INFLATE : 0.1;
            java.util.Optional<Vec3> at = e.getBoundingBox().inflate(inflate).clip(eye, stop);
            if (at.isPresent() && eye.distanceToSqr(at.get()) < best) {
                best = eye.distanceToSqr(at.get()); stop = at.get(); hit = true;
            }
        }
        int color = inMatch() ? ArcadeEconomy.laserTeamColor(team) : ArcadeEconomy.LASERTAG_IDLE;
        LaserBeams.add(player.getId(), localMuzzle(player, 1F), stop, color, hit, true);
        mc.getSoundManager().play(SimpleSoundInstance.forUI(ModLaserTag.SHOT,
                0.95F + mc.level.getRandom().nextFloat() * 0.1F, 0.55F));
    }

    /** A shot replicated by the server, drawn from the shooter's muzzle when the
     *  shooter is loaded, otherwise from the sent origin. */
    private static void onBeam(LaserTagNetworking.BeamPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 from = new Vec3(p.fx(), p.fy(), p.fz());
        // A loaded shooter's beam starts at the client-computed muzzle so it lines up with the
        // rendered gun. The sent origin is used only when the shooter is not loaded.
        if (mc.level.getEntity(p.shooter()) instanceof Player shooter) from = localMuzzle(shooter, 1F);
        LaserBeams.add(p.shooter(), from, new Vec3(p.tx(), p.ty(), p.tz()), p.color(), p.hit(), false);
    }

    /** Impact spark burst where a beam ended. */
    static void impact(Vec3 at, boolean hit) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int n = hit ? 8 : 3;
        for (int i = 0; i < n; i++) {
            double dx = (mc.level.getRandom().nextDouble() - 0.5) * 0.2;
            double dy = (mc.level.getRandom().nextDouble() - 0.5) * 0.2;
            double dz = (mc.level.getRandom().nextDouble() - 0.5) * 0.2;
            mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, dx, dy, dz);
        }
    }

    private static boolean holdingGun(Minecraft mc) {
        return mc.player != null && (mc.player.getMainHandItem().is(ModLaserTag.LASER_GUN)
                || mc.player.getOffhandItem().is(ModLaserTag.LASER_GUN));
    }

    // ---- HUD ----

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        // After reset, endAtMs is 0, so the difference is huge and the banner stays hidden until
        // an end event arrives.
        boolean showEnd = now - endAtMs < 7000L;
        int myColor = ArcadeEconomy.laserTeamColor(team);
        int off = disabledNow();

        // While disabled, the full hit overlay; otherwise a short vignette after a hit.
        boolean mainHit = inMatch() && !out && off > 0;
        if (mainHit) {
            drawHitOverlay(g, mc, font, now, myColor, off, w, h);
        } else if (now - hitAtMs < 600L) {
            // The short vignette fades linearly from full to nothing over 600 ms.
            drawVignette(g, w, h, myColor, 1F - (now - hitAtMs) / 600F);
        }

        // Back-online flash: a brief white vignette and callout.
        if (now - rechargedAtMs < 700L) {
            float f = 1F - (now - rechargedAtMs) / 700F;
            drawVignette(g, w, h, 0xFF_FF_FF, f * 0.5F);
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.laser_tag.hud.online").getString(),
                    w / 2f, h / 2f - 40, 1.6F, ArcadeFrame.withAlpha(myColor & 0xFF_FF_FF, (int) (255 * Math.min(1F, f * 2))), true);
        }

        if (inMatch() || phase == LaserTagNetworking.P_ENDED) {
            drawTopPanel(g, font, now, w);
            drawLives(g, font, now, w, h, myColor);
        }

        // Match countdown 3-2-1 in the middle of the screen.
        if (phase == LaserTagNetworking.P_COUNTDOWN && now - countAtMs < 1000L && countShown > 0) {
            // The digit scale shrinks from 4 to 2.5 over its one-second display.
            float s = 4F - 1.5F * ((now - countAtMs) / 1000F);
            ArcadeFrame.scaledText(g, font, String.valueOf(countShown), w / 2f, h / 2f - 30, s, myColor, true);
        }
        // "GO!" right after the countdown.
        if (now - goAtMs < 900L) {
            // The start banner grows from scale 3 to 4.5 and fades to transparent over 900 ms.
            float s = 3F + (float) (now - goAtMs) / 600F;
            int a = (int) (255 * (1 - (now - goAtMs) / 900F));
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.laser_tag.hud.go").getString(),
                    w / 2f, h / 2f - 30, s, ArcadeFrame.withAlpha(0x39FF6A, a), true);
        }

        // Out of the match: dim the screen and show who took you out.
        if (out && inMatch()) {
            g.fill(0, 0, w, h, 0x30_00_00_00);
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.laser_tag.hud.out").getString(),
                    w / 2f, h / 2f - 46, 2F, 0xFFB0B0B0, true);
            g.centeredText(font, Component.translatable("minigamesarcade.laser_tag.hud.out_sub", hitBy).getString(),
                    w / 2, h / 2 - 22, 0xFFCCCCCC);
        }

        // Shooter-side tag confirmation: crosshair corner marks + tagged name.
        if (now - tagAtMs < 1100L) {
            float f = 1F - (now - tagAtMs) / 1100F;
            int c = ArcadeFrame.withAlpha(0xFF_FF_FF, (int) (255 * f));
            int cx = w / 2, cy = h / 2;
            for (int i = 3; i < 7; i++) {
                g.fill(cx - i - 1, cy - i - 1, cx - i + 1, cy - i + 1, c);
                g.fill(cx + i - 1, cy - i - 1, cx + i + 1, cy - i + 1, c);
                g.fill(cx - i - 1, cy + i - 1, cx - i + 1, cy + i + 1, c);
                g.fill(cx + i - 1, cy + i - 1, cx + i + 1, cy + i + 1, c);
            }
            String t = Component.translatable("minigamesarcade.laser_tag.hud.tagged", tagName, tagDist).getString();
            ArcadeFrame.scaledText(g, font, t, w / 2f, h / 2f + 14, 1F,
                    ArcadeFrame.withAlpha(myColor & 0xFF_FF_FF, (int) (255 * f)), true);
        }

        // Shot-denied prompt, hidden while the disabled overlay is up.
        if (now - deniedAtMs < 900L && off <= 0) {
            String key = deniedKind == 1 ? "minigamesarcade.laser_tag.hud.wait_go"
                    : deniedKind == 2 ? "minigamesarcade.laser_tag.hud.out_short"
                    : "minigamesarcade.laser_tag.hud.offline";
            g.centeredText(font, Component.translatable(key).getString(), w / 2, h / 2 + 26, 0xFFFF7070);
        }

        if (now - leftAtMs < 3000L) {
            g.centeredText(font, Component.translatable("minigamesarcade.laser_tag.hud.left").getString(), w / 2, h / 2 - 50, 0xFFFFB74D);
        }

        if (showEnd) drawEnd(g, font, now, w, h);

        // Heat meter whenever the local player holds the gun.
        if (holdingGun(mc)) drawHeat(g, font, w, h, now);
    }

    /** Vignette: a few edge bands so the center of the screen stays clear. Used
     *  for any screen-edge tint (hit overlay, back-online flash, etc.). */
    private static void drawVignette(GuiGraphicsExtractor g, int w, int h, int rgb, float strength) {
        if (strength <= 0F) return;
        int steps = 10;
        // Each edge band is one seventh of the smaller screen side, with a minimum of 4 px. For
        // example, a 240 px-tall screen gives 34 px.
        int band = Math.max(4, Math.min(w, h) / 7);
        for (int i = 0; i < steps; i++) {
            float t = 1F - (float) i / steps;
            // Alpha falls off quadratically inward, starting at 0x90 · strength on the outermost
            // strip.
            int a = (int) (strength * 0x90 * t * t);
            int c = ArcadeFrame.withAlpha(rgb & 0xFF_FF_FF, a);
            int d = i * band / steps, d2 = (i + 1) * band / steps;
            g.fill(0, d, w, d2, c);
            g.fill(0, h - d2, w, h - d, c);
            // The side strips span only d2 to h − d2, so they do not overlap and double-darken the
            // top and bottom strips.
            g.fill(d, d2, d2, h - d2, c);
            g.fill(w - d2, d2, w - d, h - d2, c);
        }
    }

    /** The "you got zapped" full-screen treatment: a pulsing edge vignette,
     *  scanlines and glitch shards, a "HIT" callout, a compass arrow toward
     *  your base and the reboot countdown. */
    private static void drawHitOverlay(GuiGraphicsExtractor g, Minecraft mc, Font font, long now,
                                       int color, int off, int w, int h) {
        long since = now - hitAtMs;
        // The impact flash: a red vignette that decays over 350 ms.
        float flash = since < 350L ? 1F - (since / 350F) : 0F;
        float pulse = 0.35F + 0.25F * (float) Math.sin(now / 140D);
        drawVignette(g, w, h, flash > 0F ? 0xFF_20_20 : color, Math.max(pulse, flash));

        // CRT scanlines while the screen is hostile.
        int lineA = 0x18_00_00_00;
        // The scanline start shifts by one row every 40 ms, cycling through three offsets so the
        // lines appear to roll.
        for (int y = (int) ((now / 40) % 3); y < h; y += 3) g.fill(0, y, w, y + 1, lineA);
        // A few glitch shards on a fast random clock — re-rolled from `now` so
        // they shimmer instead of sitting as a static pile.
        long seed = now / 60L;
        for (int i = 0; i < 40; i++) {
            // The unsigned shift keeps r non-negative, so the modulo results below are valid
            // coordinates. Separate bit ranges of r supply x, y, length and shade.
            long r = (seed * 6364136223846793005L + i * 1442695040888963407L) >>> 16;
            int x = (int) (r % Math.max(1, w));
            int y = (int) ((r >>> 20) % Math.max(1, h));
            int len = 4 + (int) ((r >>> 40) % 24);
            g.fill(x, y, Math.min(w, x + len), y + 1, (r & 1) == 0 ? 0x40_FF_FF_FF : 0x30_00_00_00);
        }
        // A white flash fades from alpha 80 to 0 over the first 250 ms after the hit.
        if (since < 250L) g.fill(0, 0, w, h, ArcadeFrame.withAlpha(0xFF_FF_FF, (int) (80 * (1F - since / 250F))));

        boolean blink = (now / 260L) % 2 == 0;
        String hit = Component.translatable("minigamesarcade.laser_tag.hud.hit").getString();
        ArcadeFrame.scaledText(g, font, hit, w / 2f, h / 2f - 62, 2.2F, blink ? 0xFFFF3B3B : 0xFFFFFFFF, true);
        String sub = Component.translatable("minigamesarcade.laser_tag.hud.return", hitBy).getString();
        g.centeredText(font, sub, w / 2, h / 2 - 38, 0xFFFFFFFF);

        // Compass arrow toward base with the distance.
        if (hasBase && mc.player != null) {
            Vec3 to = Vec3.atCenterOf(base).subtract(mc.player.position());
            double dist = Math.sqrt(to.x * to.x + to.z * to.z);
            // atan2 gives radians measured from +X. Multiplying by 180/π and subtracting 90
            // converts to the game's yaw convention, where 0 faces +Z.
            float baseYaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90F;
            // The wrapped difference is in −180..180, with 0 meaning the base is straight ahead,
            // which draws the arrow pointing up.
            float rel = Mth.wrapDegrees(baseYaw - mc.player.getYRot());
            // Within 2 blocks horizontally the arrow turns green and the distance text is replaced
            // by the on-base label.
            drawArrow(g, w / 2f, h / 2f + 44, rel, color, dist < 2.0);
            g.centeredText(font, dist < 2.0 ? Component.translatable("minigamesarcade.laser_tag.hud.on_base").getString()
                    : String.format("%.0fm", dist), w / 2, h / 2 + 66, 0xFFFFFFFF);
        }

        String reboot = Component.translatable("minigamesarcade.laser_tag.hud.reboot",
                String.format("%.1f", off / 20f)).getString();
        g.centeredText(font, reboot, w / 2, h / 2 + 78, 0xFFB0B0C0);
    }

    /** A pixel chevron pointing {@code relDeg} clockwise from screen-up. Drawn
     *  as an arrowhead + shaft rotated by pose transforms. */
    private static void drawArrow(GuiGraphicsExtractor g, float cx, float cy, float relDeg, int color, boolean here) {
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate((float) Math.toRadians(relDeg));
        int c = here ? 0xFF39FF6A : (color | 0xFF000000);
        int shadow = 0x90_000000; // translucent black
        // shaft
        g.fill(-3, -2, 3, 14, shadow);
        g.fill(-2, -1, 2, 13, c);
        // arrowhead (triangle-ish via stacked rows)
        for (int i = 0; i < 10; i++) {
            int half = 10 - i;
            g.fill(-half - 1, -12 + i - 1, half + 1, -12 + i + 1, shadow);
        }
        for (int i = 0; i < 10; i++) {
            int half = 9 - i;
            g.fill(-half, -12 + i, half, -12 + i + 1, c);
        }
        g.pose().popMatrix();
    }

    private static String clock(int ticksLeft) {
        // Ticks round up to whole seconds and negatives clamp to 0. For example, 21 ticks shows
        // "0:02" and 20 ticks shows "0:01".
        int s = Math.max(0, (ticksLeft + 19) / 20);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    private static void drawTopPanel(GuiGraphicsExtractor g, Font font, long now, int w) {
        int pw = 170, x0 = (w - pw) / 2, y0 = 4;
        g.fill(x0, y0, x0 + pw, y0 + 26, 0xB0_060410);
        g.outline(x0, y0, pw, 26, ArcadeFrame.withAlpha(ArcadeEconomy.laserTeamColor(team) & 0xFF_FF_FF, 0xC0));
        // Clock.
        int left = remainingTicks - (int) ((now - stateAtMs) / 50L);
        if (phase != LaserTagNetworking.P_RUNNING) left = remainingTicks; // not running: show the value as sent
        String time = phase == LaserTagNetworking.P_ENDED ? "--:--" : clock(left);
        // 400 ticks is 20 seconds, the point where the clock starts blinking red.
        boolean low = phase == LaserTagNetworking.P_RUNNING && left < 400;
        g.centeredText(font, time, w / 2, y0 + 4, low && (now / 300L) % 2 == 0 ? 0xFFFF5252 : 0xFFFFFFFF);
        // Title + tags.
        String title = practice ? Component.translatable("minigamesarcade.laser_tag.hud.practice").getString()
                : net.minecraft.network.chat.Component.translatable("minigamesarcade.laser_tag.hud.title").getString();
        g.text(font, title, x0 + 4, y0 + 4, ArcadeFrame.rainbow(now, 0f), true);
        // Team tallies.
        if (ffa) {
            String s = Component.translatable("minigamesarcade.laser_tag.hud.left_ffa", aliveA).getString();
            g.centeredText(font, s, w / 2, y0 + 15, 0xFFE0E0E0);
        } else {
            String r = Component.translatable("minigamesarcade.laser_tag.hud.red", aliveA).getString();
            String b = Component.translatable("minigamesarcade.laser_tag.hud.blue", aliveB).getString();
            g.text(font, r, x0 + 6, y0 + 15, ArcadeEconomy.LASERTAG_RED, true);
            g.text(font, b, x0 + pw - 6 - font.width(b), y0 + 15, ArcadeEconomy.LASERTAG_BLUE, true);
            g.centeredText(font, "vs", w / 2, y0 + 15, 0xFF8A93A8);
        }
        String tg = Component.translatable("minigamesarcade.laser_tag.hud.tags", tags).getString();
        g.text(font, tg, x0 + pw - 4 - font.width(tg), y0 + 4, 0xFFFFD54F, true);
    }

    private static void drawLives(GuiGraphicsExtractor g, Font font, long now, int w, int h, int color) {
        // At least one pip is drawn even when maxLives is 0.
        int n = Math.max(1, maxLives);
        int size = 7, gap = 3, total = n * size + (n - 1) * gap;
        int x0 = 8, y0 = h - 22;
        g.fill(x0 - 4, y0 - 14, x0 + Math.max(total, 60) + 4, y0 + size + 4, 0xA0_060410);
        g.text(font, Component.translatable("minigamesarcade.laser_tag.hud.lives").getString(), x0, y0 - 11, 0xFFE0E0E0, true);
        for (int i = 0; i < n; i++) {
            int x = x0 + i * (size + gap);
            boolean have = i < lives;
            // The pip for the life just lost blinks white for 1.2 s after a hit.
            boolean blinking = !have && i == lives && now - hitAtMs < 1200L && (now / 120L) % 2 == 0;
            int c = have ? (color | 0xFF000000) : blinking ? 0xFFFFFFFF : 0xFF2A2A38;
            g.fill(x, y0, x + size, y0 + size, c);
            if (have) g.fill(x + 1, y0 + 1, x + 3, y0 + 3, 0x80FFFFFF);
        }
        // Shield time is counted down from the last state push in the same way as disabledNow.
        if (shieldTicks > 0 && (System.currentTimeMillis() - stateAtMs) / 50L < shieldTicks) {
            g.text(font, Component.translatable("minigamesarcade.laser_tag.hud.shield").getString(), x0 + total + 8, y0, 0xFF9FE8FF, true);
        }
    }

    /** Heat meter under the crosshair: four pips that fill as heat rises, the
     *  last one flashing its frame when the next shot would overheat. While
     *  locked, every pip shows the remaining lock time with an overheat
     *  countdown below. */
    private static void drawHeat(GuiGraphicsExtractor g, Font font, int w, int h, long now) {
        boolean locked = overheatUntilTick > clientTicks;
        // Near-zero heat hides the meter, so a tiny remainder from cooling does not leave an empty
        // frame on screen.
        if (heat <= 0.5F && !locked) return;
        final int pips = ArcadeEconomy.LASERTAG_HEAT_PIPS;
        final float per = ArcadeEconomy.LASERTAG_HEAT_PER_SHOT;
        final int pw = 11, gap = 2, ph = 4;
        int total = pips * pw + (pips - 1) * gap;
        int x0 = w / 2 - total / 2, y0 = h / 2 + 10;
        boolean flash = (now / 120L) % 2 == 0;
        // The frame warns when one more shot would reach 100 and trigger the lock.
        boolean warn = !locked && heat + per >= 100F;
        float lockLeft = locked ? Mth.clamp((overheatUntilTick - clientTicks) / (float) ArcadeEconomy.LASERTAG_OVERHEAT_TICKS, 0F, 1F) : 0F;
        for (int k = 0; k < pips; k++) {
            int x = x0 + k * (pw + gap);
            boolean last = k == pips - 1;
            // The last pip covers the rest of the range up to 100.
            float lo = k * per, hi = last ? 100F : Math.min(100F, (k + 1) * per);
            // While locked, every pip shows the same fraction of lock time left, draining from
            // full to empty.
            float f = locked ? lockLeft : Mth.clamp((heat - lo) / Math.max(1F, hi - lo), 0F, 1F);
            int frame = last ? warn && flash ? 0xFFFFFFFF : 0xFFB02020 : 0xFF3A4458;
            g.fill(x - 1, y0 - 1, x + pw + 1, y0 + ph + 1, 0xA0_000000);
            g.fill(x - 1, y0 + ph, x + pw + 1, y0 + ph + 1, frame);
            g.fill(x, y0, x + pw, y0 + ph, 0xFF161A24);
            int c;
            if (locked) c = flash ? 0xFFFF3030 : 0xFFFF7A20;
            else if (last) c = 0xFFFF3030;
            else c = com.example.client.ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFFB020, (float) k / Math.max(1, pips - 2));
            int fw = Math.round(pw * f);
            if (fw > 0) {
                g.fill(x, y0, x + fw, y0 + ph, c);
                g.fill(x, y0, x + fw, y0 + 1, 0x60_FFFFFF);
            }
        }
        if (locked) {
            int c = flash ? 0xFFFF3030 : 0xFFFFA020;
            // Locale.ROOT keeps the decimal separator a dot regardless of the player's locale.
            String secs = String.format(java.util.Locale.ROOT, " %.1fs", (overheatUntilTick - clientTicks) / 20f);
            g.centeredText(font, Component.translatable("minigamesarcade.laser_tag.hud.overheat").getString() + secs, w / 2, y0 + ph + 4, c);
        }
    }

    private static void drawEnd(GuiGraphicsExtractor g, Font font, long now, int w, int h) {
        // endResult 1 is a win and 0 is a loss. Any other value shows as a draw.
        String key = endResult == 1 ? "minigamesarcade.laser_tag.hud.win"
                : endResult == 0 ? "minigamesarcade.laser_tag.hud.lose" : "minigamesarcade.laser_tag.hud.draw";
        int c = endResult == 1 ? ArcadeFrame.rainbow(now, 0f)
                : endResult == 0 ? 0xFFFF5252 : 0xFFE0E0E0;
        g.fill(0, h / 2 - 50, w, h / 2 - 4, 0x90_000000);
        ArcadeFrame.scaledText(g, font, Component.translatable(key).getString(), w / 2f, h / 2f - 44, 2.4F, c, true);
        String sub = endLabel.isEmpty() ? "" : Component.translatable("minigamesarcade.laser_tag.hud.winner", endLabel).getString();
        // The separator is added only when a winner label already precedes the tickets.
        if (endTickets > 0) sub += (sub.isEmpty() ? "" : "   ")
                + Component.translatable("minigamesarcade.laser_tag.hud.tickets", endTickets).getString();
        g.centeredText(font, sub, w / 2, h / 2 - 16, 0xFFFFD54F);
    }

    /** Whether the entity is a living entity holding the laser gun in either hand. */
    public static boolean holdsGun(@Nullable Entity e) {
        return e instanceof LivingEntity le
                && (le.getMainHandItem().is(ModLaserTag.LASER_GUN) || le.getOffhandItem().is(ModLaserTag.LASER_GUN));
    }

}
