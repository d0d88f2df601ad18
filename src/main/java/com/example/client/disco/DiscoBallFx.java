package com.example.client.disco;

import com.example.ModBlocks;
import com.example.block.decor.DiscoBallBlock;
import com.example.client.ArcadeClientConfig;
import com.example.client.ClientJukebox;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Client-side effects of one disco ball: spin ramp, sparkles, shimmer sound and the reflected
 * light spots on the surrounding walls.
 */
final class DiscoBallFx {
    /** Ball centre relative to the block origin. */
    static final double CX = 0.5, CY = 22 / 64.0, CZ = 0.5;
    /** Radius of the mirror sphere. */
    static final float RADIUS = 0.30f;
    /** Camera distance at which the spots have fully faded out. */
    static final double CULL = 32.0;

    /** Azimuth samples per ring in the hit cache. */
    static final int SAMPLES = 48;
    /** Maximum ray length. */
    static final double RANGE = 20.0;

    /** Radians per tick at full speed. */
    static final double SPIN_RATE = 0.0241660973353061;
    /** Ticks for the ramp to carry the ball from rest to full speed, and back. */
    static final int SPIN_UP_TICKS = 50, SPIN_DOWN_TICKS = 70;
    /** Elevation of each spot ring, in degrees. */
    static final float[] RING_ELEV = {-64, -44, -26, -9, 8, 26, 47};
    /** Spots per ring at full quality. */
    static final int[] RING_SPOTS = {6, 9, 11, 12, 11, 9, 6};
    static final int RINGS = RING_ELEV.length;
    /** Upper bound on the spots of one ball. */
    static final int MAX_SPOTS = 80;
    /** Party colours. */
    static final int[] PALETTE = {
            0xFF3EC8, 0x3EF0FF, 0x39FF6A, 0xFFD54F, 0xB388FF, 0xFF8A3D,
    };
    /** Raycasts shared by all balls per {@link #newTick()}. */
    private static final int TICK_BUDGET = 96;
    /** Cells recast per tick once the cache is built: the whole cache about once a second. */
    private static final int REFRESH_PER_TICK = (RINGS * SAMPLES + 19) / 20;

    /** Distance within which the shimmer sound plays. */
    private static final double SOUND_RANGE = 18.0;
    /** Raycasts left in the current tick's shared budget. */
    private static int budget = TICK_BUDGET;

    final BlockPos pos;
    private final double wx, wy, wz;

    // ---- ramp + angle (ticks) ----
    private boolean started, wasLit;
    /** Armed on an unlit→lit edge, fired on the next tick that finds the ramp up to speed. */
    private boolean burstPending;
    private float ramp, prevRamp;
    private double angle, prevAngle;
    /** 0→1 party factor, eased toward whether a song is playing for this ball. */
    private float partyMix;
    private int age;
    /** Last applied {@link ArcadeClientConfig#discoQuality}; lets a config change rebuild the layout. */
    private int quality = -1;

    // ---- the spot layout (see {@link #layout}) ----
    int spotCount;
    private final int[] spotRing = new int[MAX_SPOTS];
    private final float[] spotAz = new float[MAX_SPOTS];
    private final float[] spotEl = new float[MAX_SPOTS];
    private final float[] spotSize = new float[MAX_SPOTS];
    private final float[] spotPhase = new float[MAX_SPOTS];
    /** Colour slot into {@link #PALETTE}. */
    private final int[] spotSlot = new int[MAX_SPOTS];

    // ---- hit cache, one cell per ring and azimuth sample ----
    /** Hit face as its 3D data value, or -1 for no hit. */
    private final byte[] face = new byte[RINGS * SAMPLES];
    /** Offset of the hit plane from the ball centre along the axis of {@link #face}. */
    private final float[] plane = new float[RINGS * SAMPLES];
    /** Set once the whole cache has been cast. */
    private boolean cacheValid;
    /**
     * Next cell to cast: during the first build it counts the cells done, afterwards it walks the
     * cache in a loop.
     */
    private int cursor;

    // ---- prepared spot arrays (filled in prepare()) ----
    int visible;
    final float[] px = new float[MAX_SPOTS], py = new float[MAX_SPOTS], pz = new float[MAX_SPOTS];
    final float[] dx = new float[MAX_SPOTS], dy = new float[MAX_SPOTS], dz = new float[MAX_SPOTS]; // unit ray direction
    /** Hit face per spot, as its 3D data value. */
    final byte[] pface = new byte[MAX_SPOTS];
    final float[] ux = new float[MAX_SPOTS], uy = new float[MAX_SPOTS], uz = new float[MAX_SPOTS]; // along-quad tangent
    final float[] sizeU = new float[MAX_SPOTS], sizeV = new float[MAX_SPOTS]; // sizes along / across travel
    final float[] bright = new float[MAX_SPOTS];
    final int[] rgb = new int[MAX_SPOTS];
    /** Which spots also get a beam. */
    final boolean[] beam = new boolean[MAX_SPOTS];

    /** Eased factors for the current frame, refreshed by {@link #prepare}. */
    float frameAngle, frameSpin, frameFade, frameCam;
    /** This frame's beat pulse; 0 when no song is playing. */
    float frameEnv;
    /** Colour of the current beat, white when no song is playing. */
    int frameTint = 0xFFFFFF;

    /** Looping shimmer sound, null while not playing. */
    private DiscoShimmer shimmer;

    /** Reused position for the block probes in {@link #prepare}. */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    DiscoBallFx(BlockPos pos) {
        // Stored immutable so a mutable position passed in cannot move this ball later.
        this.pos = pos.immutable();
        this.wx = pos.getX() + CX;
        this.wy = pos.getY() + CY;
        this.wz = pos.getZ() + CZ;
        // Cells not yet cast read as no hit.
        Arrays.fill(this.face, (byte) -1);
    }

    /** Called once per client game tick so every ball shares one budget (not one each). */
    static void newTick() {
        budget = TICK_BUDGET;
    }

    /**
     * Smoothstep: 0 and 1 map to themselves with zero slope, 0.5 to 0.5; input outside [0, 1] is
     * clamped.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    float speed(float pt) {
        return smooth(Mth.lerp(pt, prevRamp, ramp));
    }

    /** Spot brightness: stays dark for the first part of the ramp, then eases in. */
    float fade(float pt) {
        float r = Mth.lerp(pt, prevRamp, ramp);
        // Ramp values up to 0.15 give 0; 1 gives 1.
        return smooth((r - 0.15f) / 0.85f);
    }

    float angle(float pt) {
        return (float) Mth.lerp(pt, prevAngle, angle);
    }

    void tick(Level level, BlockState state) {
        age++;
        // A state without the LIT property counts as unlit.
        boolean lit = state.hasProperty(DiscoBallBlock.LIT) && state.getValue(DiscoBallBlock.LIT);

        if (!started) {
            // Start at full speed if already lit, at a per-position angle, so loaded balls don't wind up together.
            started = true;
            ramp = prevRamp = lit ? 1f : 0f;
            wasLit = lit;
            // The top 24 bits of the scrambled position, divided by 2^24, give a fraction in [0,
            // 1), which is then scaled to a full turn.
            angle = prevAngle = (pos.asLong() * -7046029254386353131L >>> 40) / 16777216.0 * Math.PI * 2;
        }
        if (lit && !wasLit) burstPending = true;
        wasLit = lit;

        // The previous value is kept for frame interpolation in speed and fade.
        prevRamp = ramp;
        // Up from rest in 50 ticks, down in 70, clamped to [0, 1].
        ramp = lit ? Math.min(1f, ramp + 1f / SPIN_UP_TICKS) : Math.max(0f, ramp - 1f / SPIN_DOWN_TICKS);

        boolean party = lit && ClientJukebox.partyBeats(pos) >= 0;
        // Closes 5% of the remaining gap per tick, toward 1 while a song plays and toward 0
        // otherwise.
        partyMix += ((party ? 1f : 0f) - partyMix) * 0.05f;

        prevAngle = angle;
        // A playing song speeds the spin up by as much as 35%.
        angle += SPIN_RATE * smooth(ramp) * (1 + 0.35 * partyMix);
        if (angle > Math.PI * 2) {
            // Shifting prevAngle by the same turn keeps frame interpolation continuous; wrapping
            // only angle would make one frame sweep a full turn backwards.
            angle -= Math.PI * 2;
            prevAngle -= Math.PI * 2;
        }

        Minecraft mc = Minecraft.getInstance();
        // With no player the distance is huge, so particles, sound and raycasts are all skipped.
        double dist = mc.player == null ? 1e9 : Math.sqrt(mc.player.distanceToSqr(wx, wy, wz));
        RandomSource rnd = level.getRandom();

        if (dist < 48) {
            if (burstPending && ramp >= 1f) {
                burstPending = false;
                sparkle(level, rnd, 14);
            } else if (lit && ramp >= 1f && rnd.nextInt(110) == 0) {
                sparkle(level, rnd, 5); // rare glint
            }
        }
        if (!lit) burstPending = false; // a ramp that never reached speed must not fire on the next light

        sound(mc, dist, lit);

        // Raycasting is the expensive part; only do it for nearby balls that are turning.
        if (ArcadeClientConfig.discoQuality > 0 && ramp > 0f && dist < 36.0) refresh(level);
    }

    /** Burst of END_ROD particles from the ball surface. */
    private void sparkle(Level level, RandomSource rnd, int n) {
        for (int i = 0; i < n; i++) {
            // Unit direction: random azimuth, elevation biased downward.
            double a = rnd.nextDouble() * Math.PI * 2, e = (rnd.nextDouble() - 0.6) * 1.6;
            double ox = Math.cos(a) * Math.cos(e), oy = Math.sin(e), oz = Math.sin(a) * Math.cos(e);
            double sp = 0.060 + rnd.nextDouble() * 0.10;
            level.addParticle(ParticleTypes.END_ROD,
                    wx + ox * RADIUS, wy + oy * RADIUS, wz + oz * RADIUS,
                    ox * sp, oy * sp - 0.01, oz * sp);
        }
    }

    private void sound(Minecraft mc, double dist, boolean lit) {
        SoundManager sounds = mc.getSoundManager();
        // Drop the reference once the shimmer has stopped or is fading out, so it can be restarted.
        if (shimmer != null && (shimmer.isStopped() || shimmer.dying)) shimmer = null;
        boolean want = ramp > 0f && dist < SOUND_RANGE;
        if (!want) {
            if (shimmer != null) {
                shimmer.dying = true;
                // Marked dying and forgotten, so a later approach creates a fresh instance.
                shimmer = null;
            }
            return;
        }
        if (shimmer == null) {
            // Only try to start on every tenth tick (or the first), not on every tick.
            if (age % 10 != 0 && age > 1) return;
            DiscoShimmer s = new DiscoShimmer(ModBlocks.DISCO_SHIMMER, pos, mc.level);
            // If the engine does not start the sound, shimmer stays null and the next attempt
            // comes on a later tenth tick.
            if (sounds.play(s) == SoundEngine.PlayResult.NOT_STARTED) return;
            shimmer = s;
        }
        float sp = smooth(ramp);
        shimmer.target = 0.42f * sp * (1f + 0.15f * partyMix);
        shimmer.pitchTarget = 0.82f + 0.18f * sp;
        shimmer.fed = 0;
    }

    /**
     * Keeps the hit cache up to date: the first build casts cells from the shared tick budget
     * until every cell is done, after that a cursor recasts a few cells per tick.
     */
    private void refresh(Level level) {
        if (!cacheValid) {
            // Never takes more than the shared budget, so the first build of 336 cells needs at
            // least four ticks at 96 casts, and longer when other balls spend the budget first.
            int m = Math.min(budget, RINGS * SAMPLES - cursor);
            for (int k = 0; k < m; k++) cast(level, cursor++);
            budget -= m;
            if (cursor >= RINGS * SAMPLES) {
                cacheValid = true;
                cursor = 0;
            }
            return;
        }
        // Normally 17 cells, from (336 + 19) / 20, so all 336 cells are recast within 20 ticks; a
        // drained budget slows this down.
        int n = Math.min(REFRESH_PER_TICK, budget);
        for (int k = 0; k < n; k++) {
            cast(level, cursor);
            cursor = (cursor + 1) % (RINGS * SAMPLES);
        }
        budget -= n;
    }

    /** Casts the ray of one cache cell against block collision shapes and stores the hit face and plane. */
    private void cast(Level level, int index) {
        int ring = index / SAMPLES, s = index % SAMPLES;
        double el = Math.toRadians(RING_ELEV[ring]), az = s * (2 * Math.PI / SAMPLES);
        double ddx = Math.cos(el) * Math.cos(az), ddy = Math.sin(el), ddz = Math.cos(el) * Math.sin(az);
        // A short gap keeps the ray from starting inside the ball's own block.
        Vec3 from = new Vec3(wx + ddx * 0.75, wy + ddy * 0.75, wz + ddz * 0.75);
        Vec3 to = new Vec3(wx + ddx * RANGE, wy + ddy * RANGE, wz + ddz * RANGE);
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));

        // A hit on the ball's own block counts as no hit.
        if (hit.getType() == HitResult.Type.MISS
                || hit.getBlockPos().equals(pos)) {
            face[index] = -1;
            return;
        }
        Direction d = hit.getDirection();
        Direction.Axis axis = d.getAxis();
        double coord;
        if (hit.isInside()) {
            // A ray that starts inside a block has no usable hit point, so the plane comes from
            // the block grid: the block's upper bound on the axis for a positive face, its lower
            // bound otherwise.
            coord = hit.getBlockPos().get(axis) + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0);
        } else {
            coord = hit.getLocation().get(axis);
        }
        double centre = axis == Direction.Axis.X ? wx : axis == Direction.Axis.Y ? wy : wz;
        face[index] = (byte) d.get3DDataValue();
        // Stored relative to the ball centre, which is what prepare divides by the ray component.
        plane[index] = (float) (coord - centre);
    }

    /**
     * Builds the spot layout for a quality level. Seeded by position, so it is the same every
     * time the ball is loaded.
     */
    private void layout(int q) {
        quality = q;
        spotCount = 0;
        if (q <= 0) return; // 0: no spots at all
        RandomSource r = RandomSource.create(pos.asLong() ^ 0x5DEECE66DL);
        for (int ring = 0; ring < RINGS; ring++) {
            // Low quality keeps about half the spots of each ring, at least two.
            int n = q >= 2 ? RING_SPOTS[ring] : Math.max(2, (RING_SPOTS[ring] + 1) / 2);
            float offset = r.nextFloat();
            for (int k = 0; k < n && spotCount < MAX_SPOTS; k++) {
                int i = spotCount++;
                spotRing[i] = ring;
                // Even spacing with a touch of jitter.
                spotAz[i] = (float) (((k + offset + (r.nextFloat() - 0.5f) * 0.35f) / n) * Math.PI * 2);
                // Elevation jitter is at most 2 degrees either side of the ring.
                spotEl[i] = (float) Math.toRadians(RING_ELEV[ring] + (r.nextFloat() - 0.5f) * 4);
                spotSize[i] = 0.110f + r.nextFloat() * 0.070f;
                spotPhase[i] = r.nextFloat();
                spotSlot[i] = r.nextInt(PALETTE.length);
            }
        }
    }

    /**
     * Computes this frame's visible spots from the hit cache: position on the wall, tangent, size,
     * brightness and colour, for the renderer.
     */
    void prepare(float pt, Vec3 cam, long gameTime) {
        frameAngle = angle(pt);
        frameSpin = speed(pt);
        float fade = fade(pt);
        frameFade = fade;
        visible = 0;

        double cdx = cam.x - wx, cdy = cam.y - wy, cdz = cam.z - wz;
        double camDist = Math.sqrt(cdx * cdx + cdy * cdy + cdz * cdz);
        // 1 within 28 blocks of the camera, falling linearly to 0 at CULL (32).
        float camFade = (float) Mth.clamp((CULL - camDist) / 4.0, 0, 1);
        frameCam = camFade;

        // Beat position of the song playing for this ball, negative when there is none.
        double beats = ClientJukebox.partyBeats(pos);
        float env = 0f;
        boolean downbeat = false;
        long beatIdx = 0;
        // wasLit holds the lit state seen on the last tick, since prepare gets no block state.
        if (beats >= 0 && wasLit) {
            beatIdx = (long) Math.floor(beats);
            // Pulse that decays over each beat.
            env = (float) Math.exp(-4.5 * (beats - beatIdx));
            downbeat = Math.floorMod(beatIdx, ClientJukebox.partyMeter(pos)) == 0;
        }
        // The downbeat gets the full pulse, other beats 0.6×.
        frameEnv = downbeat ? env : env * 0.6f;
        frameTint = (beats >= 0 && wasLit) ? PALETTE[(int) Math.floorMod(beatIdx, PALETTE.length)] : 0xFFFFFF;

        int q = ArcadeClientConfig.discoQuality;
        // quality starts at -1, so the first prepare always builds the layout; this runs before
        // the early returns so spotCount matches the current setting.
        if (q != quality) layout(q); // rebuild only when the setting actually changes
        if (q <= 0 || fade <= 0.001f || camFade <= 0) return;
        // Until the cache exists there are no hits to place a spot on.
        if (!cacheValid) return;

        float t = gameTime + pt;
        boolean party = beats >= 0 && wasLit;
        Level level = Minecraft.getInstance().level;
        // At low quality only every other spot gets a beam.
        int beamStride = q >= 2 ? 1 : 2;

        for (int i = 0; i < spotCount; i++) {
            double az = spotAz[i] + frameAngle;
            double wrapped = az - Math.floor(az / (Math.PI * 2)) * (Math.PI * 2);
            // Rounding can give SAMPLES when the wrapped azimuth is just under a full turn, and
            // the modulo folds that back to cell 0; e.g. 6.27 rad gives 47.9, which rounds to 48
            // and becomes 0.
            int s = (int) Math.round(wrapped / (Math.PI * 2) * SAMPLES) % SAMPLES;
            int idx = spotRing[i] * SAMPLES + s;
            // Same ring-major order as cast: ring times SAMPLES plus the azimuth sample.
            int f = face[idx];
            if (f < 0) continue; // no hit in this direction

            double el = spotEl[i];
            double ddx = Math.cos(el) * Math.cos(az), ddy = Math.sin(el), ddz = Math.cos(el) * Math.sin(az);
            Direction dir = Direction.from3DDataValue(f);
            double nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
            double comp = dir.getAxis() == Direction.Axis.X ? ddx : dir.getAxis() == Direction.Axis.Y ? ddy : ddz;
            double facing = ddx * nx + ddy * ny + ddz * nz;
            // Skip back faces and rays running parallel to the plane.
            if (facing > -0.05 || Math.abs(comp) < 1.0e-4) continue;
            // The plane offset divided by the ray's component along the face axis gives the
            // distance along this spot's own unit direction, so a spot whose elevation is jittered
            // off its ring still lands on the cached wall; e.g. plane 3.0 and component 0.6 give 5
            // blocks.
            double dist = plane[idx] / comp;
            if (dist <= 0.6 || dist > RANGE) continue;

            // The block behind the spot must be solid, and the one in front must not be a full block.
            if (level != null) {
                double hx = wx + ddx * dist, hy = wy + ddy * dist, hz = wz + ddz * dist;
                // Probing 0.06 behind and in front of the hit along the face normal checks the
                // wall block and the block the spot faces into.
                probe.set(Mth.floor(hx - nx * 0.06), Mth.floor(hy - ny * 0.06), Mth.floor(hz - nz * 0.06));
                if (level.getBlockState(probe).isAir()) continue;
                probe.set(Mth.floor(hx + nx * 0.06), Mth.floor(hy + ny * 0.06), Mth.floor(hz + nz * 0.06));
                BlockState front = level.getBlockState(probe);
                if (!front.isAir() && front.isCollisionShapeFullBlock(level, probe)) continue;
            }

            int o = visible++;
            // Lift off the wall, staggered per spot so overlapping spots don't z-fight.
            double lift = 0.012 + 0.0015 * (i & 7);
            // Positions are relative to the block origin, not world coordinates: the ball centre
            // offset plus the ray, lifted along the face normal.
            px[o] = (float) (CX + ddx * dist + nx * lift);
            py[o] = (float) (CY + ddy * dist + ny * lift);
            pz[o] = (float) (CZ + ddz * dist + nz * lift);
            dx[o] = (float) ddx;
            dy[o] = (float) ddy;
            dz[o] = (float) ddz;
            pface[o] = (byte) f;

            // Quad tangent: the ray projected onto the wall plane.
            double tx = ddx - nx * facing, ty = ddy - ny * facing, tz = ddz - nz * facing;
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // A ray hitting the wall almost head on has no usable projection; fall back to X on
            // floors and ceilings and to Y on walls, both of which lie in the face plane.
            if (tl < 0.001) {
                tx = ny != 0 ? 1 : 0;
                ty = ny != 0 ? 0 : 1;
                tz = 0;
                tl = 1;
            }
            tx /= tl;
            ty /= tl;
            tz /= tl;
            ux[o] = (float) tx;
            uy[o] = (float) ty;
            uz[o] = (float) tz;

            // Spots grow with distance: the factor is 1.0 at 9 blocks, and the size is capped at
            // half a block.
            float size = (float) Math.min(0.5, spotSize[i] * (0.55 + 0.05 * dist));
            // Grazing hits stretch along travel.
            float stretch = (float) Math.min(2.2, 1.0 / Math.max(0.45, -facing));
            // Dimmer with distance from the ball.
            float bright = fade * camFade * (float) Mth.clamp(1.15 - dist / 22, 0.30, 1.0);
            int col;
            if (party) {
                // Each spot steps through the palette from its own slot, whitened on the beat.
                int c = PALETTE[(int) Math.floorMod(beatIdx + spotSlot[i], PALETTE.length)];
                float whiten = downbeat ? 0.25f + 0.60f * env : 0.25f;
                col = mix(c, 0xFFFFFF, whiten);
                bright *= 0.62f + (downbeat ? 0.85f : 0.50f) * env;
                size *= 1f + (downbeat ? 0.35f : 0.20f) * env;
            } else {
                // Slowly cycling pale hue and a gentle shimmer, phased per spot.
                float hue = (float) ((t / 900.0 + spotPhase[i]) % 1.0);
                col = mix(Mth.hsvToRgb(hue, 1f, 1f) & 0xFFFFFF, 0xFFFFFF, 0.78f);
                // Keeps brightness between 0.72 and 1.0 of its value.
                bright *= 0.86f + 0.14f * Mth.sin(t * 0.17f + spotPhase[i] * 40f);
            }

            sizeU[o] = size * stretch;
            sizeV[o] = size;
            // The party boost can exceed 1 (0.62 + 0.85 = 1.47 on a downbeat), so the result is
            // capped at 1.4.
            this.bright[o] = Math.min(1.4f, bright);
            rgb[o] = col;
            beam[o] = (i % beamStride) == 0;
        }
    }

    /** Linear blend of two RGB colours; {@code t} = 0 gives {@code a}, 1 gives {@code b}. */
    static int mix(int a, int b, float t) {
        // Channels are truncated toward zero, so a blend never exceeds 255 per channel.
        t = Mth.clamp(t, 0, 1);
        int r = (int) ((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t);
        int g = (int) ((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
