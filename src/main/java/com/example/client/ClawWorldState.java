package com.example.client;

import com.example.arcade.ClawRules;
import com.example.network.ClawNetworking;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Per-machine claw state for rendering, driven by the server's claw move/show packets and
 * local steering. Input coordinates run x 0..100 and z 0..60 across the pit.
 */
public final class ClawWorldState {

    // === Geometry (model units: 1 block = 16) ========================================
    static final float PIT_MIN = 4.2f;      // near edge of the pit area
    static final float PIT_MAX = 11.8f;     // far edge of the pit area
    static final float PARK_X = 12.75f;
    static final float PARK_Z = 3.25f;
    static final float HUB_TOP = 24.2f;     // hub raised (parked / idle)
    static final float HUB_BOTTOM = 20.3f;  // hub fully lowered for the grab
    private static final long STEER_TIMEOUT_MS = 18000L;

    /** Input x (0..100) -> pit position, reversed so 0 is at PIT_MAX. */
    static float pxX(float units) {
        // Reversed and clamped: input 0 maps to PIT_MAX, PIT_W maps to PIT_MIN, and PIT_W / 2
        // gives 11.8 - 0.5 * 7.6 = 8.0. Values outside 0..PIT_W stick to the nearest edge.
        return PIT_MAX - Math.max(0f, Math.min(1f, units / ClawRules.PIT_W)) * (PIT_MAX - PIT_MIN);
    }

    /** Input z (0..60) -> pit position. */
    static float pxZ(float units) {
        // Not reversed, clamped the same way: PIT_D / 2 gives 4.2 + 0.5 * 7.6 = 8.0.
        return PIT_MIN + Math.max(0f, Math.min(1f, units / ClawRules.PIT_D)) * (PIT_MAX - PIT_MIN);
    }

    public static final class Claw {
        // Steering (target + smoothed claw XZ + sway state)
        boolean steering;
        float targetX = PARK_X, targetZ = PARK_Z;
        long lastSteerMs;
        float x = PARK_X, z = PARK_Z;
        float vx, vz;
        float swingX, swingZ, swingVX, swingVZ;
        /**
         * -1 marks "no frame yet", so the first update runs with dt 0 and leaves the sway
         * untouched.
         */
        long lastFrameMs = -1;

        // Show playback, timed from when the show packet arrived
        long showStartMs = -1;
        float dropX, dropZ;
        int prize = -1;   // -1 on a miss
        float fromX, fromZ;
        int outcome;
        float toX, toZ;
    }

    /** Per-frame render pose: where the carriage is, how far the hub is lowered, how open the jaws. */
    public record Pose(float x, float z, float hubY, float open, float swingX, float swingZ) {}

    /**
     * Entries are only removed by clear(), so a machine keeps its state until then.
     */
    private static final Map<BlockPos, Claw> CLAWS = new HashMap<>();

    private ClawWorldState() {}

    public static Claw get(BlockPos pos) {
        // The key is made immutable so a caller's mutable position can't change inside the map
        // afterwards.
        return CLAWS.computeIfAbsent(pos.immutable(), p -> new Claw());
    }

    public static void clear() {
        CLAWS.clear();
    }

    // === Packet intake ===============================================================

    public static void onMove(ClawNetworking.ClawMovePayload payload) {
        Claw c = get(payload.pos());
        c.steering = payload.steering();
        // Stamped even when steering turns off, so the timeout in update() counts from the last
        // packet of either kind.
        c.lastSteerMs = ArcadeFrame.now();
        if (c.steering) {
            c.showStartMs = -1; // steering cancels any running show
            // Payload coordinates are in tenths of an input unit: 505 becomes 50.5.
            c.targetX = pxX(payload.x10() / 10f);
            c.targetZ = pxZ(payload.z10() / 10f);
        }
    }

    public static void onShow(ClawNetworking.ClawShowPayload p) {
        Claw c = get(p.pos());
        c.steering = false;
        c.showStartMs = ArcadeFrame.now();
        c.dropX = pxX(p.x10() / 10f);
        c.dropZ = pxZ(p.z10() / 10f);
        c.prize = p.prize();
        // The from/to points stay in input units, unlike the drop point, which is converted to pit
        // position.
        c.fromX = p.fromX10() / 10f;
        c.fromZ = p.fromZ10() / 10f;
        c.outcome = p.outcome();
        c.toX = p.toX10() / 10f;
        c.toZ = p.toZ10() / 10f;
    }

    /** Applies local steering input immediately, without waiting for the server. */
    public static void localSteer(BlockPos pos, float units, float unitsZ) {
        Claw c = get(pos);
        c.steering = true;
        // Local input cancels a running show just as a steering packet does.
        c.showStartMs = -1;
        c.lastSteerMs = ArcadeFrame.now();
        c.targetX = pxX(units);
        c.targetZ = pxZ(unitsZ);
    }

    // === Per-render-frame pose =======================================================

    /** Elapsed ms into the running show, or -1 when none is running. Timeline: 0.75s drop,
     *  0.3s grip, 0.75s lift, 0.9s carry to park, 0.35s release, then settle; ends at 3.8s. */
    static long showTime(Claw c, long now) {
        if (c.showStartMs < 0) return -1;
        long t = now - c.showStartMs;
        // Past 3.8s the show clears itself, so the next frame falls through to steering or
        // parking.
        if (t > 3800) {
            c.showStartMs = -1;
            return -1;
        }
        return t;
    }

    static float showHubY(long t) {
        float span = HUB_BOTTOM - HUB_TOP;
        if (t < ClawRules.BOTTOM_AT) {                                   // drop, ease-in (gravity feel)
            float p = t / 750f;
            return HUB_TOP - span * p * p;
        }
        if (t < ClawRules.GRAB_AT) return HUB_BOTTOM;                 // grip
        if (t < 1800) {                                  // lift, ease-out
            float p = (t - ClawRules.GRAB_AT) / 750f;
            return HUB_BOTTOM + span * (1f - (1f - p) * (1f - p));
        }
        return HUB_TOP;                                   // carry + release + rest
    }

    static Pose update(Claw c, long now) {
        // dt is capped at 0.1s so a long stall can't fling the carriage or the sway spring.
        float dt = c.lastFrameMs < 0 ? 0f : Math.min(0.1f, (now - c.lastFrameMs) / 1000f);
        c.lastFrameMs = now;
        float px = c.x, pz = c.z;
        float hubY;
        float open;

        long t = showTime(c, now);
        if (t >= 0) {
            boolean grabbed = c.prize >= 0;
            if (t < 1800) {                              // carriage moves over the drop point
                // Frame-rate-independent smoothing: at dt 0.05, k = 1 - e^-0.9 ≈ 0.59 of the
                // remaining gap per frame.
                float k = 1f - (float) Math.exp(-18f * dt);
                c.x += (c.dropX - c.x) * k;
                c.z += (c.dropZ - c.z) * k;
            } else if (t < ClawRules.RELEASE_AT) {                       // carry back to the park position
                // p is 0 when the lift ends (GRAB_AT + 750ms) and reaches 1 after 900ms more.
                float p = (t - ClawRules.GRAB_AT - 750) / 900f;
                // Smoothstep: e is 0.5 at p 0.5, with zero speed at both ends.
                float e = p * p * (3f - 2f * p);
                // Sets the position outright, starting from the drop point rather than the current
                // position.
                c.x = c.dropX + (PARK_X - c.dropX) * e;
                c.z = c.dropZ + (PARK_Z - c.dropZ) * e;
            } else {
                c.x = PARK_X;
                c.z = PARK_Z;
            }
            hubY = showHubY(t);
            if (t < ClawRules.BOTTOM_AT) open = 1f;
            else if (t < ClawRules.GRAB_AT) {                          // grip: partial close on a held prize
                float p = (t - ClawRules.BOTTOM_AT) / 300f;
                // At the end of the grip the jaws sit at 0.25 open on a catch and fully shut on a
                // miss.
                open = 1f - p * (grabbed ? 0.75f : 1f);
            } else if (t < ClawRules.RELEASE_AT) {                        // closed on prize (outcome 1 drops it after 1.5s)
                boolean holding = grabbed && (c.outcome != ClawNetworking.SHOW_SLIP || t < ClawRules.SLIP_AT);
                open = holding ? 0.25f : 0f;
            } else if (t < ClawRules.ANIM_MS) open = (t - ClawRules.RELEASE_AT) / 350f;          // release
            else open = Math.max(0.3f, 1f - (t - ClawRules.ANIM_MS) / 500f);     // settle to idle half-open
        } else {
            // After 18s with no steer input, steering is dropped so the claw goes back to park.
            if (c.steering && now - c.lastSteerMs > STEER_TIMEOUT_MS) c.steering = false; // input safety valve
            float tx = c.steering ? c.targetX : PARK_X;
            float tz = c.steering ? c.targetZ : PARK_Z;
            if (c.steering) {
                float k = 1f - (float) Math.exp(-14f * dt);
                c.x += (tx - c.x) * k;
                c.z += (tz - c.z) * k;
            } else {
                // Return to park at constant speed.
                float dx = tx - c.x, dz = tz - c.z;
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                // Parking speed is 5 units per second; at dt 0.05 that is 0.25 per frame. Snapping
                // once within a step avoids overshoot and the divide by a zero distance.
                float step = 5f * dt;
                if (d <= step) {
                    c.x = tx;
                    c.z = tz;
                } else {
                    c.x += dx / d * step;
                    c.z += dz / d * step;
                }
            }
            // Only the idle claw bobs, by ±0.12 with a period of about 4.4s.
            hubY = HUB_TOP + (c.steering ? 0f : (float) Math.sin(now / 700.0) * 0.12f); // breathing
            open = c.steering ? 1f : 0.3f;
        }

        // Sway: carriage acceleration drives a damped spring, clamped to +-18.
        if (dt > 0f) {
            // Velocity comes from the actual position change, so snapped show moves also drive the
            // sway. The dt > 0 guard keeps these divisions finite.
            float nvx = (c.x - px) / dt;
            float nvz = (c.z - pz) / dt;
            float ax = (nvx - c.vx) / dt;
            float az = (nvz - c.vz) / dt;
            c.vx = nvx;
            c.vz = nvz;
            // Damped spring with stiffness 90 and damping 7, pushed opposite the carriage's
            // acceleration.
            c.swingVX += (-ax * 6f - c.swingX * 90f - c.swingVX * 7f) * dt;
            c.swingVZ += (-az * 6f - c.swingZ * 90f - c.swingVZ * 7f) * dt;
            c.swingX = Math.max(-18f, Math.min(18f, c.swingX + c.swingVX * dt));
            c.swingZ = Math.max(-18f, Math.min(18f, c.swingZ + c.swingVZ * dt));
        }
        return new Pose(c.x, c.z, hubY, open, c.swingX, c.swingZ);
    }
}
