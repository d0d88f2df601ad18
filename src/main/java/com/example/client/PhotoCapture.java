/*
 * Captures one game frame per request and turns it into 128x128 map colour ids, with synthetic
 * test scenes that run the same pipeline. capture stores the callback and hides the HUD. The
 * END_CLIENT_TICK hook installed by register counts down a few ticks and then starts an
 * asynchronous screenshot. finish runs on the client thread, resets the shared static state, crops
 * and box-averages the image, dithers it onto the palette, restores the HUD and calls back. The
 * static fields hold the state of the single capture in flight and the lazily built palette.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PhotoFrames;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * One-shot photo capture: waits a couple of client ticks, takes a screenshot, downsamples it to 128x128, and
 * quantises it against the {@link PhotoFrames} map palette with error-diffusion dithering.
 *
 * <p>The readback is asynchronous ({@link Screenshot#takeScreenshot}); the result is handed back to the client
 * thread before it is processed.
 */
public final class PhotoCapture {
    /**
     * Side length of every output image; all buffers are N*N and row-major, indexed y*N+x.
     */
    private static final int N = 128;
    /** Client ticks to wait before grabbing the frame. */
    private static final int WAIT_TICKS = 2;

    /**
     * Callback for the capture in flight; non-null means a capture is running. It is cleared in
     * finish before being called, so the callback itself may start another capture.
     */
    private static Consumer<byte[]> pending;
    /**
     * Countdown in tick: with WAIT_TICKS 2 the first tick takes it to 1 and returns, and the
     * second takes it to 0 and reads, so the shot comes from a frame drawn after the HUD was
     * hidden.
     */
    private static int wait;
    /**
     * Set while the asynchronous readback is outstanding, so later ticks do not start a second
     * screenshot.
     */
    private static boolean reading;
    /**
     * Records whether capture itself hid the HUD, so finish only undoes its own change.
     */
    private static boolean hidHud;

    /**
     * Parallel arrays: paletteRgb[p] is the colour of map id paletteIds[p]. They are built once on
     * first use.
     */
    private static byte[] paletteIds;
    private static int[] paletteRgb;

    private PhotoCapture() {}

    /**
     * Without this hook tick never runs, so pending is never cleared and busy stays true.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PhotoCapture::tick);
    }

    public static boolean busy() {
        return pending != null;
    }

    /** Grab the current screen; calls {@code done} with the 128x128 map-id colours, or null if it failed. */
    public static void capture(Minecraft mc, Consumer<byte[]> done) {
        // A callback passed while busy is dropped and never invoked.
        if (pending != null) return; // one at a time
        pending = done;
        wait = WAIT_TICKS;
        reading = false;
        hidHud = !mc.gui.hud.isHidden();
        if (hidHud) mc.gui.hud.toggle(); // keep the HUD off the shot
    }

    private static void tick(Minecraft mc) {
        if (pending == null || reading) return;
        if (--wait > 0) return;
        reading = true;
        try {
            // finish changes the shared static fields and the HUD, so the readback callback queues
            // it with mc.execute rather than running it where it is delivered.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(),
                    image -> mc.execute(() -> finish(mc, image))); // back on the client thread
        } catch (RuntimeException e) {
            // A synchronous failure still goes through finish, so the callback receives null and
            // the HUD is restored.
            finish(mc, null);
        }
    }

    private static void finish(Minecraft mc, NativeImage image) {
        // State is reset before any processing, so a new capture is accepted as soon as this one
        // ends.
        Consumer<byte[]> done = pending;
        pending = null;
        reading = false;
        byte[] px = null;
        if (image != null) {
            try {
                px = quantise(downscale(image));
            } finally {
                image.close();
            }
        }
        // Toggles back only if the HUD is still hidden; if it was shown again in the meantime,
        // toggling would hide it.
        if (hidHud && mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        hidHud = false;
        if (done != null) done.accept(px);
    }

    /** Box-averaged downsample of a (centre-cropped) screenshot to 128x128, lightly brightened. */
    static int[] downscale(NativeImage img) {
        int w = img.getWidth(), h = img.getHeight();
        // Square crop from the centre, as a fraction of the shorter side (clamped to 0.2..1).
        float zoom = ArcadeEconomy.PHOTO_CROP;
        // Example: 1920x1080 with a crop of 0.5 gives side round(1080*0.5)=540, so x0=690 and
        // y0=270.
        int side = Math.max(1, Math.round(Math.min(w, h) * Math.max(0.2f, Math.min(1f, zoom))));
        int x0 = (w - side) / 2, y0 = (h - side) / 2;
        // Source pixels per output pixel; for 540 this is 4.21875.
        float cell = side / (float) N;
        // Up to 4x4 samples per output pixel; a source smaller than 128 gives cell < 1 and one
        // sample, so source pixels repeat.
        int samples = Math.max(1, Math.min(4, (int) cell));
        float bright = ArcadeEconomy.PHOTO_BRIGHTNESS;
        int[] out = new int[N * N];
        for (int oy = 0; oy < N; oy++) {
            for (int ox = 0; ox < N; ox++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int sy = 0; sy < samples; sy++) {
                    for (int sx = 0; sx < samples; sx++) {
                        // Samples sit at sub-cell centres; with 4 samples they fall at 0.125,
                        // 0.375, 0.625 and 0.875 of a cell.
                        int x = x0 + (int) ((ox + (sx + .5f) / samples) * cell);
                        int y = y0 + (int) ((oy + (sy + .5f) / samples) * cell);
                        // The clamp keeps float rounding at the far edge inside the image.
                        int c = img.getPixel(Math.min(w - 1, x), Math.min(h - 1, y));
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // Brightness scales the average and is capped at 255, e.g. an average of 200 with
                // 1.2 gives 240.
                int rr = Math.min(255, Math.round((r / (float) n) * bright));
                int gg = Math.min(255, Math.round((g / (float) n) * bright));
                int bb = Math.min(255, Math.round((b / (float) n) * bright));
                // Packed as opaque ARGB in the layout quantise reads back.
                out[oy * N + ox] = (0xFF << 24) | (rr << 16) | (gg << 8) | bb;
            }
        }
        return out;
    }

    /** Cache the colourful map-palette as (id, rgb) pairs. */
    private static void buildPalette() {
        if (paletteIds != null) return;
        List<Integer> ids = new ArrayList<>();
        // ids 0-3 are transparent; real colours start at 4.
        for (int i = 4; i < 256; i++) if (PhotoFrames.valid((byte) i)) ids.add(i);
        paletteIds = new byte[ids.size()];
        paletteRgb = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            paletteIds[i] = (byte) ids.get(i).intValue();
            paletteRgb[i] = PhotoFrames.argb(paletteIds[i]);
        }
    }

    /** Quantise 128x128 argb to the nearest map id with Floyd-Steinberg dithering of strength k (0 disables it). */
    static byte[] quantise(int[] argb) {
        buildPalette();
        // k scales the error before it is spread; values outside 0..1 are clamped.
        float k = Math.max(0f, Math.min(1f, ArcadeEconomy.PHOTO_DITHER));
        // Accumulated dithering error per channel.
        float[] er = new float[N * N], eg = new float[N * N], eb = new float[N * N];
        byte[] out = new byte[N * N];
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                int i = y * N + x;
                int c = argb[i];
                // Clamping keeps the error-adjusted colour within 0..255 before the distance
                // search.
                float r = clamp(((c >> 16) & 0xFF) + er[i]);
                float g = clamp(((c >> 8) & 0xFF) + eg[i]);
                float b = clamp((c & 0xFF) + eb[i]);
                // Strict < keeps the first palette entry among equal distances.
                int best = 0;
                float bestD = Float.MAX_VALUE;
                for (int p = 0; p < paletteRgb.length; p++) {
                    int q = paletteRgb[p];
                    float dr = r - ((q >> 16) & 0xFF), dg = g - ((q >> 8) & 0xFF), db = b - (q & 0xFF);
                    // A channel difference of 10 costs 200 in red, 400 in green and 300 in blue.
                    float d = 2 * dr * dr + 4 * dg * dg + 3 * db * db; // low-red weighting
                    if (d < bestD) {
                        bestD = d;
                        best = p;
                    }
                }
                out[i] = paletteIds[best];
                if (k > 0) { // spread this pixel's quantisation error to unprocessed neighbours
                    int q = paletteRgb[best];
                    // Error is taken from the clamped colour, e.g. red 250 plus carried error 20
                    // clamps to 255; against a palette red of 240 it leaves 15*k.
                    float qr = (r - ((q >> 16) & 0xFF)) * k, qg = (g - ((q >> 8) & 0xFF)) * k, qb = (b - (q & 0xFF)) * k;
                    // The weights 7, 3, 5 and 1 sixteenths sum to one; at the borders spread drops
                    // the shares that fall outside.
                    spread(er, eg, eb, x + 1, y, qr, qg, qb, 7 / 16f);
                    spread(er, eg, eb, x - 1, y + 1, qr, qg, qb, 3 / 16f);
                    spread(er, eg, eb, x, y + 1, qr, qg, qb, 5 / 16f);
                    spread(er, eg, eb, x + 1, y + 1, qr, qg, qb, 1 / 16f);
                }
            }
        }
        return out;
    }

    private static void spread(float[] er, float[] eg, float[] eb, int x, int y, float r, float g, float b, float f) {
        if (x < 0 || x >= N || y < 0 || y >= N) return;
        int i = y * N + x;
        er[i] += r * f; eg[i] += g * f; eb[i] += b * f;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    // ---------------------------------------------------------------- built-in sample photos

    /** Number of built-in test scenes (see {@link #samplePhoto(int)}). */
    static final int SAMPLE_SCENES = 4;

    /** The first built-in test photo, quantised through the real pipeline. */
    static byte[] samplePhoto() {
        return samplePhoto(0);
    }

    /** A built-in test photo of a given scene (0..{@link #SAMPLE_SCENES}-1), quantised through the real pipeline. */
    static byte[] samplePhoto(int scene) {
        int[] argb = new int[N * N];
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                int i = y * N + x;
                // floorMod wraps any index, so -1 selects scene 3 and 5 selects scene 1.
                switch (Math.floorMod(scene, SAMPLE_SCENES)) {
                    case 1 -> argb[i] = nightHills(x, y);
                    case 2 -> argb[i] = skyline(x, y);
                    case 3 -> argb[i] = beach(x, y);
                    default -> argb[i] = sunset(x, y);
                }
            }
        }
        // Uses the live dither setting, so samples show its effect.
        return quantise(argb);
    }

    /**
     * Each channel is clamped, so callers may pass out-of-range sums.
     */
    private static int rgb(int r, int g, int b) {
        return 0xFF000000 | (Math.max(0, Math.min(255, r)) << 16) | (Math.max(0, Math.min(255, g)) << 8)
                | Math.max(0, Math.min(255, b));
    }

    private static int lerp(int a, int b, float t) {
        // t is clamped to give the end colours outside 0..1; channels are truncated, not rounded.
        t = Math.max(0, Math.min(1, t));
        return rgb(
                (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t),
                (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t),
                (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t));
    }

    /**
     * Deterministic, so every call draws the same stars, windows and sand speckle.
     */
    private static int hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >> 13)) * 1274126177;
        return h ^ (h >> 16);
    }

    // --- Scene 0: sunset over water ---
    private static int sunset(int x, int y) {
        int horizon = 79;
        if (y < horizon) {
            int c = lerp(0xFF2A0A4A, 0xFFFF6A8A, y / (float) horizon);
            float dx = x - 64, dy = y - horizon * 0.78f, r = 26f * 1.28f;
            // Rows from 47 on are grouped in threes and every third group is cut from the sun
            // disc, giving gaps at rows 53-55, 62-64 and 71-73.
            boolean stripe = y > horizon * 0.6f && ((y - (int) (horizon * .6f)) / 3) % 3 == 2;
            if (dx * dx + dy * dy < r * r && !stripe) c = lerp(0xFFFFE07A, 0xFFFF4FA8, (y - (horizon * .78f - r)) / (2 * r));
            if ((hash(x, y) % 97) == 0 && y < horizon / 2) c = 0xFFFFFFFF; // stars
            // x/8 is integer division, so the ridge height steps every 8 columns.
            int mh = (int) (horizon - 6 - 14 * Math.abs(Math.sin(x / 8 * .9)) - 8 * Math.abs(Math.sin(x / 8 * .37 + 1)));
            if (y >= mh) c = ((x / 8) + (y / 8)) % 2 == 0 ? 0xFF1A0830 : 0xFF240A3E;
            return c;
        }
        // Row 79 gives t of 1/49, about 0.02; row 127 gives 1.
        float t = (y - horizon + 1) / (float) (128 - horizon); // 0 near horizon -> 1 foreground
        int c = lerp(0xFF14062A, 0xFF2A0A48, t);
        // Dividing by a small t near the horizon spreads x widely, so the grid lines there sit
        // closer together.
        float px = (x - 64) / (0.15f + t); // converge towards the horizon
        boolean line = (Math.abs(px % 16) < (1.2f / (0.3f + t))) || (((int) (Math.log(t + .02) * 9)) % 2 == 0 && (y % 3 == 0));
        return line ? lerp(0xFFFF4FC8, 0xFF4DF3FF, t) : c;
    }

    // --- Scene 1: night hills with a moon ---
    private static int nightHills(int x, int y) {
        int c = lerp(0xFF060A20, 0xFF1A2A5A, y / 128f);
        if ((hash(x, y) % 61) == 0 && y < 76.8f) c = (hash(x + 1, y) % 3 == 0) ? 0xFFFFF4C0 : 0xFFFFFFFF; // fireflies/stars
        float mx = x - 0.72f * 128, my = y - 0.24f * 128;
        // Moon of radius 14 centred near (92, 31).
        if (mx * mx + my * my < 196) c = (hash(x / 4, y / 4) % 5 == 0) ? 0xFFD8D4C0 : 0xFFF4F0DC; // moon w/ craters
        int far = (int) (0.62f * 128 - 10 * Math.sin(x / 6 * .5) - 6 * Math.sin(x / 6 * 1.3 + 2));
        int near = (int) (0.76f * 128 - 8 * Math.sin(x / 6 * .35 + 1));
        if (y >= far) c = 0xFF14301E;
        // The near ridge is drawn after the far one and covers it.
        if (y >= near) {
            c = ((x / 6) + (y / 6)) % 2 == 0 ? 0xFF1E4A2A : 0xFF235432;
            // The path sways less and widens lower down.
            float path = 64 + (float) Math.sin(y * .12) * 10 * (1 - (y - near) / (float) (128 - near));
            if (Math.abs(x - path) < 2 + (y - near) * .25f) c = 0xFF8A7A5A; // path
        }
        return c;
    }

    // --- Scene 2: city skyline at dusk with a banner ---
    private static int skyline(int x, int y) {
        int c = lerp(0xFF3A1A6A, 0xFFFF8A5A, y / 128f);
        // Columns are 14 pixels wide: 12 of building and a 2-pixel gap.
        int col = x / 14;
        // Roof heights range from 38 to 81.
        int top = (int) (0.30f * 128 + (hash(col, 7) & 31) + (col % 3) * 6);
        if (y >= top && (x % 14) < 12) {
            c = 0xFF181428;
            if ((x % 14) % 4 == 2 && (y % 6) == 3 && y > top + 3) c = (hash(x / 4, y / 6) % 3 != 0) ? (hash(x, y / 6) % 4 == 0 ? 0xFF4DF3FF : 0xFFFFD24A) : 0xFF181428;
        }
        // Banner covering rows 34-40 and columns 47-81, striped every 3 columns.
        if (y >= 0.26f * 128 && y < 0.32f * 128 && x >= 0.36f * 128 && x < 0.64f * 128) c = (x / 3 % 2 == 0) ? 0xFFFF4FC8 : 0xFF4DF3FF;
        // Ground from row 116 down.
        if (y >= 0.90f * 128) c = (x / 4 % 3 == 0) ? 0xFF2A2440 : 0xFF14101E;
        return c;
    }

    // --- Scene 3: beach (sky, sea, sand and a striped canopy) ---
    private static int beach(int x, int y) {
        int h = 70;                                   // sea horizon
        // Shoreline near row 92, waving by 3 pixels.
        int sand = (int) (0.72f * 128 + 3 * Math.sin(x * .08));
        int c = lerp(0xFF3A8AE8, 0xFFA8E0FF, y / (float) h);                                    // sky
        // Sun of radius 9.
        float sx = x - 0.20f * 128, sy = y - 0.18f * 128; if (sx * sx + sy * sy < 81) c = 0xFFFFE07A; // sun
        float cx = (x - 0.62f * 128) / 1.8f, cy = y - 0.22f * 128; if (cx * cx + cy * cy < 49 || ((x - .7f*128) * (x - .7f*128) / 4 + (y - .2f*128) * (y - .2f*128) < 30)) c = 0xFFFFFFFF; // clouds
        if (y >= h) {                                                                                                            // sea
            // Foam appears on rows where the wave-shifted y is a multiple of 5.
            c = ((y + (int) (2 * Math.sin(x * .3))) % 5 == 0) ? 0xFFB8F0FF : lerp(0xFF1A7AC8, 0xFF2AA8D8, (y - h) / 16f);
        }
        if (y >= sand) c = (hash(x, y) % 7 == 0) ? 0xFFD8B878 : 0xFFF0D898;                                                    // sand
        int px = (int) (0.74f * 128);                                                                                             // pole
        // |x-px| < 1 with integer x leaves a single column, 94, over rows 62-115.
        if (Math.abs(x - px) < 1 && y >= 0.48f * 128 && y < 0.90f * 128) c = 0xFFF4F4F4;
        // u runs from -1 to 1 across x 73 to 115; the arc peaks 10 rows above 61.44 at the pole.
        float u = (x - px) / 22f, canopy = 0.48f * 128 - (1 - u * u) * 10;                                                        // canopy
        // (u+1)*4 splits the canopy into 8 alternating red and white bands.
        if (Math.abs(u) < 1 && y >= canopy && y < 0.49f * 128) c = ((int) ((u + 1) * 4) % 2 == 0) ? 0xFFE8343E : 0xFFF8F8F8;
        return c;
    }
}
