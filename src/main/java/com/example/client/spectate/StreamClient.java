package com.example.client.spectate;

import com.example.network.SpectateNetworking;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The client side of Spectate: encoding and decoding live feeds, in two
 * qualities, both server-governed.
 *
 * <p><b>Low quality</b> (the in-world screen) is small, already-scaled RGB565
 * sent a few times a second.
 *
 * <p><b>High quality</b> (the tablet's fullscreen) is up to 640x640 at GUI
 * resolution, sent only while watchers ask for it, and only as changed 16x16
 * tiles.
 *
 * <p>Announce-driven encoding: capturing the screen is a GPU readback, so we
 * stream only while a stream source is the current screen. Leaving it is one
 * small announce to the server, not a burst of blank frames.
 */
public final class StreamClient {

    // ---- HQ tuning: the whole screen as changed tiles --------------------

    private static final int TILE = 16;
    /** HQ packet payload target in bytes. */
    private static final int HQ_BUDGET = 12_000;
    /** Longest gap between frames, so a still screen still sends one. */
    private static final long KEEPALIVE_MS = 500;
    /** A feed with no frame for this long is assumed gone. */
    public static final long LIVE_MS = 1500;

    // ---- LQ tuning: the small in-world screen ----------------------------

    private static final long LQ_INTERVAL_MS = 250;  // ~4 fps
    private static final int LQ_W = 80;
    private static final int LQ_MAX_H = 64;

    // ---- HQ playout delay: frames are held briefly and applied at the
    // smoothed arrival cadence, so jitter becomes a little latency instead
    // of stutter.

    private static final long PLAYOUT_MS = 70;

    /** The source we are currently announced as streaming, or none. */
    private static @Nullable BlockPos announced;
    private static String announcedGame = "";
    private static int watchers;
    private static boolean wantHq;
    private static boolean wantLq;
    /** Visual refresh generation from the server. */
    private static int refresh = -1;
    private static boolean capturing;
    private static long lastLqMs;
    private static long lastHqSendMs;

    // ---- HQ encoder state -------------------------------------------------

    private static int encW, encH;
    /** The frame as the clients reconstruct it; diffs are taken against this. */
    private static int @Nullable [] sent;
    private static int rr;
    private static boolean resetPending = true;

    // ---- decoded feeds: one texture per source, shared by all watchers ----

    /** Keyed by source position. One map per quality, so they never collide. */
    private static final Map<Long, Feed> HQ_FEEDS = new HashMap<>();
    private static final Map<Long, Feed> LQ_FEEDS = new HashMap<>();
    private static int nextFeedId;

    private StreamClient() {
    }

    public static void register() {
        // Control arrives on the network thread and is applied on the client thread. A changed
        // refresh generation forces the next HQ frame to be a full keyframe.
        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.ControlPayload.TYPE, (p, ctx) -> ctx.client().execute(() -> {
            watchers = p.watchers();
            wantHq = p.hq();
            wantLq = p.lq();
            if (p.refresh() != refresh) {
                refresh = p.refresh();
                resetPending = true;
            }
        }));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.WatchPayload.TYPE, (p, ctx) -> ctx.client().execute(() ->
                ctx.client().gui.setScreen(new SpectateScreen(p.pos(), p.player(), p.game()))));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.FeedPayload.TYPE, (p, ctx) -> ctx.client().execute(() ->
                receive(ctx.client(), p)));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.EndPayload.TYPE, (p, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().gui.screen() instanceof SpectateScreen spectate && spectate.pos().equals(p.pos())) {
                spectate.ended();
            }
        }));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.CheeredPayload.TYPE, (p, ctx) -> ctx.client().execute(() -> {
            // Streaming this source -> clap burst; spectating it -> reaction only.
            if (announced != null && announced.equals(p.pos())) {
                Cheers.add(ctx.client(), p.kind(), p.from());
            } else if (ctx.client().gui.screen() instanceof SpectateScreen spectate && spectate.pos().equals(p.pos())) {
                spectate.cheered(p.from(), p.kind());
            }
        }));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.BetsPayload.TYPE, (p, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().gui.screen() instanceof SpectateScreen spectate
                    && spectate.pos().equals(p.pos())) {
                spectate.bets(p);
            }
        }));

        ClientPlayNetworking.registerGlobalReceiver(SpectateNetworking.TabletListPayload.TYPE, (p, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().gui.screen() instanceof SpectateListScreen list) {
                list.update(p);
            } else if (ctx.client().gui.screen() == null) {
                ctx.client().gui.setScreen(new SpectateListScreen(p));
            }
        }));

        Cheers.register();
        ClientTickEvents.END_CLIENT_TICK.register(StreamClient::tick);

        // Announced is cleared before stopSending so nothing is sent afterwards, and feed textures
        // are released because the positions they are keyed by belong to the old connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            // The clap packets stop arriving; don't leave a ghost burst playing.
            Cheers.clear();
            announced = null;
            stopSending();
            releaseAll(client, HQ_FEEDS);
            releaseAll(client, LQ_FEEDS);
        }));
    }

    private static void releaseAll(Minecraft mc, Map<Long, Feed> feeds) {
        for (Feed feed : feeds.values()) {
            mc.getTextureManager().release(feed.id);
        }
        feeds.clear();
    }

    /**
     * Dropping sent and setting resetPending makes the next HQ frame a keyframe built from a blank
     * reference.
     */
    private static void stopSending() {
        watchers = 0;
        wantHq = false;
        wantLq = false;
        refresh = -1;
        sent = null;
        resetPending = true;
    }

    /** Watchers of the stream this client is broadcasting (0 if none here). */
    public static int watchers() {
        // A watcher count from the server is only meaningful while this client is announced as a
        // source.
        return announced == null ? 0 : watchers;
    }

    private static void tick(Minecraft mc) {
        Screen screen = mc.gui.screen();
        BlockPos pos = screen instanceof Streamable streamable && mc.player != null ? streamable.streamPos() : null;
        String game = pos != null ? ((Streamable) screen).streamGame() : "";

        // Announce on a new position or a changed game, and announce the stop once when no stream
        // source is open.
        if (pos != null && (!pos.equals(announced) || !game.equals(announcedGame))) {
            // A different stream surface (or a changed game) is now live:
            // announce it; a new surface also resets the encoder.
            if (!pos.equals(announced)) {
                // Only a new surface resets the encoder. A changed game on the same surface just
                // re-announces, keeping the tile reference.
                stopSending();
            }
            // An immutable copy is kept so later equals checks compare against a fixed position.
            announced = pos.immutable();
            announcedGame = game;
            ClientPlayNetworking.send(new SpectateNetworking.StreamPayload(true, announced, game));
        } else if (pos == null && announced != null) {
            ClientPlayNetworking.send(new SpectateNetworking.StreamPayload(false, announced, ""));
            announced = null;
            stopSending();
        }

        long now = System.currentTimeMillis();
        boolean lqDue = wantLq && now - lastLqMs >= LQ_INTERVAL_MS;
        // Only one readback is in flight at a time. The flag is cleared in the readback callback
        // or when scheduling throws.
        if (announced != null && (wantHq || lqDue) && !capturing
                && screen instanceof Streamable streamable) {
            capture(mc, streamable.streamRect(), wantHq, lqDue);
        }

        // HQ feeds are kept while the fullscreen spectate view is open.
        boolean spectating = screen instanceof SpectateScreen;
        expire(mc, HQ_FEEDS, now, spectating);
        // LQ feeds are always aged out. HQ feeds are kept, however old, while the spectate screen
        // is open.
        expire(mc, LQ_FEEDS, now, false);
    }

    private static void expire(Minecraft mc, Map<Long, Feed> feeds, long now, boolean keep) {
        Iterator<Map.Entry<Long, Feed>> it = feeds.entrySet().iterator();
        while (it.hasNext()) {
            Feed feed = it.next().getValue();
            // Textures are released 10 s after the last frame. This is separate from LIVE_MS,
            // which only decides whether a feed is drawn.
            if (!keep && now - feed.lastMs > 10_000L) {
                mc.getTextureManager().release(feed.id);
                it.remove();
            }
        }
    }

    /**
     * Read back the screen rectangle and encode per the requested flags. One
     * readback serves both: LQ downsamples from it, HQ diffs tiles against the
     * clients' exact state.
     */
    private static void capture(Minecraft mc, int[] rect, boolean hq, boolean lq) {
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTexture tex = target.getColorTexture();
        int scale = Math.max(1, mc.getWindow().getGuiScale());
        // The readback reads 4 bytes per pixel with getInt, so other formats are skipped rather
        // than misread.
        if (tex == null || tex.getFormat().blockSize() != 4) {
            return; // only 4-byte-per-pixel formats are read back
        }
        int fbW = target.width, fbH = target.height;
        // Clamp the GUI rect to the framebuffer, then convert it to pixels so the copy region
        // always lies inside the texture.
        int gw = Math.min(rect[2], fbW / scale);
        int gh = Math.min(rect[3], fbH / scale);
        int px0 = Math.max(0, Math.min(fbW - gw * scale, rect[0] * scale));
        // GUI y grows down, GL y up; the map handles the flip.
        int py0 = Math.max(0, Math.min(fbH - gh * scale, rect[1] * scale));
        int pw = gw * scale, ph = gh * scale;
        if (gw <= 0 || gh <= 0) {
            return;
        }

        // Downsample by a whole step until the output fits 640x640.
        int step = 1;
        // For a 960x540 GUI rect, step 2 gives 480x270, which fits MAX_DIM.
        while (gw / step > SpectateNetworking.MAX_DIM || gh / step > SpectateNetworking.MAX_DIM) {
            step++;
        }
        final int every = step;
        final int ow = gw / step, oh = gh / step;

        // Set before the copy is scheduled, because the callback runs later.
        capturing = true;
        try {
            // The buffer holds the full-resolution region at 4 bytes per pixel. The step
            // downsampling happens on the CPU.
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(
                    () -> "Beans' Arcade spectate capture", 9,
                    (long) pw * ph * 4L);
            // Texture rows count from the bottom. A 1080-high framebuffer captured whole gives
            // texY 0.
            int texY = fbH - py0 - ph;
            // This callback runs when the copy completes, possibly after announced or the want
            // flags have changed.
            RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(tex, buffer, 0L, () -> {
                try {
                    // Sample the nearest retained pixel of each block (block
                    // center), reading straight from the mapped buffer.
                    int[] img = new int[ow * oh];
                    try (GpuBufferSlice.MappedView view = buffer.map(true, false)) {
                        ByteBuffer data = view.data(); // bottom-up rows
                        int half = scale / 2;
                        for (int y = 0; y < oh; y++) {
                            // Sample the centre of each step-by-scale block, inverting rows. With
                            // step 2 and scale 2, output row 0 reads buffer row ph-4.
                            int row = ph - 1 - ((y * every + every / 2) * scale + half);
                            for (int x = 0; x < ow; x++) {
                                int p = data.getInt((row * pw + (x * every + every / 2) * scale + half) * 4);
                                // red in the low byte, then green, then blue
                                int r = p & 0xFF, g = (p >> 8) & 0xFF, b = (p >> 16) & 0xFF;
                                // Pack to RGB565 with 5 bits of red, 6 of green and 5 of blue.
                                // White gives 0xFFFF.
                                img[y * ow + x] = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
                            }
                        }
                    }
                    long now = System.currentTimeMillis();
                    // The stream may have been unannounced while the copy was pending, so nothing
                    // is sent then.
                    if (announced != null) {
                        if (hq) {
                            sendHq(img, ow, oh, now);
                        }
                        if (lq) {
                            sendLq(img, ow, oh);
                            // The LQ timer advances only after an LQ frame was actually built.
                            lastLqMs = now;
                        }
                    }
                } finally {
                    // Always free the buffer and the in-flight flag, even if encoding throws.
                    buffer.close();
                    capturing = false;
                }
            }, 0, px0, texY, pw, ph);
        } catch (RuntimeException ignored) {
            // Capture is best-effort.
            capturing = false;
        }
    }

    // ---- HQ encode: changed tiles, round-robin under a byte budget --------

    private static void sendHq(int[] img, int w, int h, long now) {
        int flags = 0;
        // A keyframe is built on request, on the first frame, or whenever the output size changes.
        if (resetPending || sent == null || encW != w || encH != h) {
            encW = w;
            encH = h;
            sent = new int[w * h];
            // With every pixel differing from the reference, a keyframe sends every tile.
            Arrays.fill(sent, 0xFFFFFFFF); // never matches an RGB565 value
            rr = 0;
            resetPending = false;
            flags = SpectateNetworking.FLAG_RESET;
        }
        int[] have = sent;

        // Tiles are row-major, with partial tiles at the right and bottom edges. A 480x270 frame
        // has 30x17 = 510 tiles.
        int tx = (w + TILE - 1) / TILE, ty = (h + TILE - 1) / TILE;
        int tiles = tx * ty;
        // Collect every changed tile, starting from the round-robin cursor so
        // under budget pressure different tiles get their turn each frame.
        int[] changed = new int[tiles];
        int n = 0;
        for (int k = 0; k < tiles; k++) {
            int t = (rr + k) % tiles;
            if (tileChanged(img, have, w, h, t % tx, t / tx)) {
                changed[n++] = t;
            }
        }
        // Keyframes are always sent, and a still screen still sends an empty frame every
        // KEEPALIVE_MS.
        if (n == 0 && flags == 0 && now - lastHqSendMs < KEEPALIVE_MS) {
            return; // static screen: send nothing, cost nothing
        }

        // Send as many as fit the budget; whatever does not fit keeps its old
        // state, so it still counts as changed next frame.
        int take = n;
        byte[] packed = null;
        // At most 4 shrink passes are made, so the result can stay above HQ_BUDGET. Only
        // MAX_FRAME_BYTES is enforced.
        for (int attempt = 0; attempt < 4; attempt++) {
            packed = deflate(packTiles(img, w, h, tx, changed, take));
            if (packed.length <= HQ_BUDGET || take <= 1) {
                break;
            }
            // Target ~90% of the budget.
            take = Math.max(1, (int) (take * (HQ_BUDGET / (double) packed.length) * 0.9));
        }
        if (packed == null || packed.length > SpectateNetworking.MAX_FRAME_BYTES) {
            return; // pathological content; skip the frame
        }
        // Only sent tiles update the reference, which keeps it equal to what receivers
        // reconstruct.
        for (int i = 0; i < take; i++) {
            int t = changed[i];
            copyTile(img, have, w, h, t % tx, t / tx);
        }
        if (take > 0 && take < n) {
            // With part of this frame's tiles sent, start next frame right
            // after the last sent one, so the same tiles are not starved.
            rr = (changed[take - 1] + 1) % tiles;
        }
        lastHqSendMs = now;
        ClientPlayNetworking.send(new SpectateNetworking.FramePayload(SpectateNetworking.HQ, w, h, flags, packed));
    }

    private static boolean tileChanged(int[] img, int[] have, int w, int h, int tx, int ty) {
        int x1 = Math.min(w, tx * TILE + TILE), y1 = Math.min(h, ty * TILE + TILE);
        for (int y = ty * TILE; y < y1; y++) {
            int i = y * w + tx * TILE;
            for (int x = tx * TILE; x < x1; x++, i++) {
                if (img[i] != have[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void copyTile(int[] img, int[] have, int w, int h, int tx, int ty) {
        int x0 = tx * TILE, x1 = Math.min(w, x0 + TILE), y1 = Math.min(h, ty * TILE + TILE);
        for (int y = ty * TILE; y < y1; y++) {
            System.arraycopy(img, y * w + x0, have, y * w + x0, x1 - x0);
        }
    }

    private static byte[] packTiles(int[] img, int w, int h, int tx, int[] tiles, int count) {
        // Each record is a 2-byte big-endian tile index followed by the tile's in-bounds pixels, 2
        // bytes each, big-endian.
        ByteArrayOutputStream out = new ByteArrayOutputStream(count * (2 + TILE * TILE * 2));
        for (int k = 0; k < count; k++) {
            int t = tiles[k];
            out.write(t >> 8);
            out.write(t);
            int x0 = (t % tx) * TILE, y0 = (t / tx) * TILE;
            int x1 = Math.min(w, x0 + TILE), y1 = Math.min(h, y0 + TILE);
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    int c = img[y * w + x];
                    out.write(c >> 8);
                    out.write(c);
                }
            }
        }
        return out.toByteArray();
    }

    // ---- LQ encode: nearest-downsampled RGB565 ----------------------------

    private static void sendLq(int[] img, int w, int h) {
        // img is already at the target size: point-sample it down.
        int lw = Math.min(LQ_W, w);
        // Keep the aspect ratio, with height limited to 1..LQ_MAX_H. For 480x270 this gives 80x45.
        int lh = Math.max(1, Math.min(LQ_MAX_H, Math.round((float) (lw * h) / w)));
        byte[] raw = new byte[lw * lh * 2];
        int i = 0;
        for (int y = 0; y < lh; y++) {
            // Sample at the centre of each output cell, so sy and sx stay below h and w.
            int sy = (int) ((y + 0.5f) * h / lh);
            for (int x = 0; x < lw; x++) {
                int sx = (int) ((x + 0.5f) * w / lw);
                int c = img[sy * w + sx];
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        byte[] packed = deflate(raw);
        if (packed.length <= SpectateNetworking.MAX_FRAME_BYTES) {
            // LQ frames are marked as resets: each one is a complete image.
            ClientPlayNetworking.send(new SpectateNetworking.FramePayload(SpectateNetworking.LQ, lw, lh, SpectateNetworking.FLAG_RESET, packed));
        }
    }

    private static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length >> 2));
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Returns null on malformed data or output past max. A truncated stream yields its partial
     * output.
     */
    private static byte @Nullable [] inflate(byte[] data, int max) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length << 2));
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // With no output and no more input, the stream is truncated. Breaking out avoids
                // spinning forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
                // A well-formed frame decodes to w*h*2; never inflate far past
                // that, whatever a malicious sender packed.
                if (out.size() > max) {
                    return null;
                }
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    // ---- receive + HQ tile apply ------------------------------------------

    private static void receive(Minecraft mc, SpectateNetworking.FeedPayload p) {
        int w = p.w(), h = p.h();
        // Dimensions are checked before a texture of that size is allocated.
        if (w <= 0 || h <= 0 || w > SpectateNetworking.MAX_DIM || h > SpectateNetworking.MAX_DIM) {
            return; // bogus dimensions
        }
        boolean hq = p.kind() == SpectateNetworking.HQ;
        Map<Long, Feed> feeds = hq ? HQ_FEEDS : LQ_FEEDS;
        long key = p.pos().asLong();
        Feed feed = feeds.get(key);
        // A feed is rebuilt when its size changes, and the old texture is released first so it is
        // not leaked.
        if (feed == null || feed.w != w || feed.h != h) {
            if (feed != null) {
                mc.getTextureManager().release(feed.id);
            }
            // A fresh id per texture from a counter, so feeds never share one.
            Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "dynamic/spectate_" + nextFeedId++);
            DynamicTexture texture = new DynamicTexture(() -> "Beans' Arcade live game " + id, w, h, true);
            mc.getTextureManager().register(id, texture);
            feed = new Feed(id, texture, w, h);
            feeds.put(key, feed);
        }
        long now = System.currentTimeMillis();
        feed.watchers = p.watchers();
        feed.game = p.game();

        if (!hq) {
            // LQ: every frame is standalone, so occasional missed packets
            // self-heal with the next one.
            byte[] raw = inflate(p.data(), w * h * 2);
            // Anything but exactly w*h*2 bytes is dropped, and the previous image stays.
            if (raw != null && raw.length == w * h * 2) {
                for (int i = 0, j = 0; i < w * h; i++, j += 2) {
                    feed.argb[i] = argb((raw[j] & 0xFF) << 8 | raw[j + 1] & 0xFF);
                }
                upload(feed);
                feed.lastMs = now;
            }
            return;
        }

        // HQ: queue the raw payload; each applies at playout time (see pump).
        if (feed.lastArrivalMs > 0) {
            double gap = Math.min(250.0, now - feed.lastArrivalMs);
            feed.interval = feed.interval * 0.85 + gap * 0.15; // smoothed cadence
        }
        feed.lastArrivalMs = now;
        feed.queue.add(new Pending(p.flags(), p.data(), now));
        // The feed is live once a frame is received, even before it is applied.
        feed.lastMs = now; // liveness tracks receipt, not application
    }

    /** Apply the due HQ frames for a source, then upload if anything changed. */
    public static void pump(BlockPos pos) {
        Feed feed = HQ_FEEDS.get(pos.asLong());
        if (feed == null) {
            return;
        }
        long now = System.currentTimeMillis();
        while (!feed.queue.isEmpty()) {
            Pending u = feed.queue.peekFirst();
            // A frame applies once its playout delay has passed, and no
            // earlier than about one smoothed interval after the previous
            // apply.
            long due = Math.max(u.arrival + PLAYOUT_MS, feed.lastApplyMs + (long) (feed.interval * 0.8));
            // When more than 4 frames are queued, the whole backlog is applied in this call.
            if (feed.queue.size() > 4) {
                due = now; // queue too deep: catch up now
            }
            if (now < due) {
                break;
            }
            feed.queue.pollFirst();
            apply(feed, u);
            feed.lastApplyMs = now;
        }
        // Upload at most once per pump, however many frames were applied.
        if (feed.dirty) {
            upload(feed);
        }
    }

    private static void apply(Feed feed, Pending u) {
        if ((u.flags & SpectateNetworking.FLAG_RESET) != 0) {
            // A reset clears to opaque black before its tiles apply. Frames must apply in arrival
            // order.
            Arrays.fill(feed.argb, 0xFF000000); // keyframe: clear, black = no tile
            feed.dirty = true;
        }
        // Limit is pixel bytes plus tile headers with slack: for 480x270, 259200 + (506 + 64) * 2
        // = 260340.
        byte[] raw = inflate(u.data, feed.w * feed.h * 2 + (feed.w * feed.h / 256 + 64) * 2);
        if (raw == null) {
            return;
        }
        // Walk the tile stream; a truncated tail is dropped, never guessed.
        int tx = (feed.w + TILE - 1) / TILE, ty = (feed.h + TILE - 1) / TILE;
        int tiles = tx * ty;
        int i = 0;
        while (i + 2 <= raw.length) {
            int t = (raw[i] & 0xFF) << 8 | raw[i + 1] & 0xFF;
            i += 2;
            // An index past the grid means the stream is out of step, so the rest is discarded.
            // Tiles applied earlier stay.
            if (t >= tiles) {
                return; // corrupted stream: stop
            }
            int x0 = (t % tx) * TILE, y0 = (t / tx) * TILE;
            int x1 = Math.min(feed.w, x0 + TILE), y1 = Math.min(feed.h, y0 + TILE);
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    if (i + 2 > raw.length) {
                        return;
                    }
                    feed.argb[y * feed.w + x] = argb((raw[i] & 0xFF) << 8 | raw[i + 1] & 0xFF);
                    i += 2;
                }
            }
            feed.dirty = true;
        }
    }

    private static int argb(int rgb) {
        // Replicate the top bits into the low bits so 31 and 63 expand to 255 and 0 stays 0.
        int r = (rgb >> 11) & 0x1F, g = (rgb >> 5) & 0x3F, b = rgb & 0x1F;
        return 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    /** Copy the reconstruction into the texture and upload it. */
    private static void upload(Feed feed) {
        NativeImage image = feed.texture.getPixels();
        // Without a pixel buffer nothing is uploaded, and dirty stays set so a later pump tries
        // again.
        if (image == null) {
            return;
        }
        for (int y = 0; y < feed.h; y++) {
            for (int x = 0; x < feed.w; x++) {
                image.setPixel(x, y, feed.argb[y * feed.w + x]);
            }
        }
        feed.texture.upload();
        feed.dirty = false;
    }

    /** The feed to render for an in-world screen, or null if nothing live. */
    public static @Nullable Feed feed(BlockPos pos) {
        Feed feed = LQ_FEEDS.get(pos.asLong());
        // LQ feeds are shown only while a frame arrived within LIVE_MS.
        return feed != null && System.currentTimeMillis() - feed.lastMs < LIVE_MS ? feed : null;
    }

    /** The HQ feed regardless of freshness. */
    static @Nullable Feed lastFeed(BlockPos pos) {
        return HQ_FEEDS.get(pos.asLong());
    }

    public static final class Feed {
        public final Identifier id;
        final DynamicTexture texture;
        public final int w;
        public final int h;
        /** The decoded reconstruction, 0xAARRGGBB, what the texture mirrors. */
        final int[] argb;
        public long lastMs;
        public int watchers;
        /** The game being played on this source. */
        public String game = "";
        boolean dirty;
        final ArrayDeque<Pending> queue = new ArrayDeque<>();
        long lastApplyMs;
        /**
         * The starting cadence estimate before any gap is measured.
         */
        double interval = 50.0;
        long lastArrivalMs;

        Feed(Identifier id, DynamicTexture texture, int w, int h) {
            this.id = id;
            this.texture = texture;
            this.w = w;
            this.h = h;
            this.argb = new int[w * h];
        }
    }

    private record Pending(int flags, byte[] data, long arrival) {
    }
}
