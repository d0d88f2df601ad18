package com.example.client.slayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The Block Slayer software renderer: draws a {@link SlayerGame} into {@link #buf}, a 320x200
 * ARGB frame that the screen copies into a texture. The 3D view (the top 168 rows) is a
 * raycaster: textured floor and ceiling flats row by row, one wall column per screen column
 * (through {@link SlayerGame#cast}), then the things as depth-sorted, depth-clipped billboards,
 * and the weapon on top; light falls off with distance and the level's {@code light}. Below
 * sits the status bar with ammo, health, the hero's face, armor, weapons and keys. Text uses a
 * built-in 3x5 pixel font.
 *
 * <p>Texels come from {@link SlayerArt}'s sheets; a fully transparent wall or flat texel (the
 * sheets are blank when the art is missing) is drawn from a plain brick or tile pattern in a
 * colour per texture, so the view stays readable.
 */
public final class SlayerRenderer {
    public static final int W = 320, H = 200;
    /** Height of the 3D view; the status bar fills the rest. */
    public static final int VIEW_H = 168;
    private static final int HORIZON = VIEW_H / 2;
    /** Half the field of view, as the camera plane's length (about 66 degrees in all). */
    private static final double PLANE = 0.66;

    /** The frame, 0xAARRGGBB, row-major. */
    public final int[] buf = new int[W * H];

    private final double[] zbuf = new double[W];
    private final SlayerGame.RayHit hit = new SlayerGame.RayHit();

    /** Which ammo each weapon uses (-1: the sword needs none), as SlayerGame spends it. */
    private static final int[] AMMO_TYPE = {-1, 0, 1, 0, 2};

    private static final int[] WALL_COLORS = {
            0xFF7A2E22, 0xFF5A5A60, 0xFF4A3A5A, 0xFF6B4A2A, 0xFF3A3A3A, 0xFF6A5030,
            0xFF8A1A1A, 0xFF1A3A8A, 0xFF9A7A10, 0xFF707070, 0xFF3A8A3A, 0xFF5A2A4A,
            0xFF8A3A1A, 0xFF4A4A4A, 0xFF2A5A3A, 0xFF6A6A2A, 0xFF2A2A5A, 0xFF5A3A2A};
    private static final int[] FLAT_COLORS = {
            0xFF4A2020, 0xFF2A1A1A, 0xFF3A2A22, 0xFF221818, 0xFFE05A10, 0xFF3A3A30, 0xFF2A2A3A};

    public SlayerRenderer() {
    }

    // ---- the frame ---------------------------------------------------------

    /** Draws one frame of {@code g} at {@code timeSec} (for animation); the automap replaces the 3D view. */
    public void render(SlayerGame g, double timeSec, boolean automap) {
        SlayerArt art = SlayerArt.get();
        if (automap) {
            automap(g, timeSec);
        } else {
            view(g, art, timeSec);
            things(g, art);
            weapon(g, art);
        }
        tint(g);
        statusBar(g, art, timeSec);
        if (g.messageT > 0 && !g.message.isEmpty()) {
            text(g.message, 4, 4, 1, 0xFFFFE070, true);
        }
        if (g.deadT >= 0.5) {
            String dead = "YOU DIED";
            text(dead, (W - width(dead, 3)) / 2, HORIZON - 8, 3, 0xFFFF3030, true);
        }
    }

    /**
     * The tally between levels over the last frame: the frame fades down, then each line types
     * out in turn, centred (the first line large), in its colour; the last line blinks once shown.
     */
    public void intermission(String[] lines, int[] colors, double secs) {
        double fade = Math.min(1.0, secs / 0.4);
        for (int i = 0; i < buf.length; i++) buf[i] = scale(buf[i], 1.0 - 0.8 * fade);
        int y = 20;
        for (int i = 0; i < lines.length; i++) {
            int size = i == 0 ? 3 : 2;
            String line = lines[i];
            int shown = (int) Math.max(0, Math.min(line.length(), (secs - 0.3 - i * 0.2) * 40));
            boolean last = i == lines.length - 1;
            boolean blinkOff = last && shown == line.length() && ((int) (secs * 2.5)) % 2 == 1;
            if (shown > 0 && !blinkOff) {
                int color = i < colors.length ? colors[i] : 0xFFFFFFFF;
                text(line.substring(0, shown), (W - width(line, size)) / 2, y, size, color, true);
            }
            y += i == 0 ? 26 : 17;
        }
    }

    // ---- the 3D view -------------------------------------------------------

    private void view(SlayerGame g, SlayerArt art, double timeSec) {
        double dirX = Math.cos(g.pa), dirY = Math.sin(g.pa);
        double planeX = -dirY * PLANE, planeY = dirX * PLANE;
        double bright = g.level.light + 0.25 * g.muzzleFlash;

        // Floor and ceiling, a row (one distance) at a time.
        int[] ceil = art.flats[Math.floorMod(g.level.ceilFlat, art.flats.length)];
        for (int y = HORIZON + 1; y < VIEW_H; y++) {
            double rowDist = 0.5 * VIEW_H / (y - HORIZON);
            double light = light(bright, rowDist);
            double stepX = rowDist * 2 * planeX / W, stepY = rowDist * 2 * planeY / W;
            double fx = g.px + rowDist * (dirX - planeX), fy = g.py + rowDist * (dirY - planeY);
            int ceilRow = VIEW_H - 1 - y;
            for (int x = 0; x < W; x++, fx += stepX, fy += stepY) {
                int tx = (int) Math.floor(fx), ty = (int) Math.floor(fy);
                int u = (int) ((fx - tx) * SlayerArt.TEX) & (SlayerArt.TEX - 1);
                int v = (int) ((fy - ty) * SlayerArt.TEX) & (SlayerArt.TEX - 1);
                int flat = g.level.floorFlat;
                boolean lava = false;
                if (tx >= 0 && ty >= 0 && tx < g.w && ty < g.h) {
                    flat = g.flat[ty * g.w + tx];
                    lava = g.lava[ty * g.w + tx];
                }
                int floorTexel;
                double floorLight = light;
                if (lava) {
                    // Lava scrolls and glows by itself.
                    int lu = (u + (int) (timeSec * 6)) & (SlayerArt.TEX - 1);
                    floorTexel = flatTexel(art, flat, lu, v);
                    floorLight = 0.85 + 0.15 * Math.sin(timeSec * 5 + tx + ty);
                } else {
                    floorTexel = flatTexel(art, flat, u, v);
                }
                buf[y * W + x] = scale(floorTexel, floorLight);
                int ct = ceil[v * SlayerArt.TEX + u];
                buf[ceilRow * W + x] = scale(ct >>> 24 == 0 ? flatFallback(g.level.ceilFlat, u, v) : ct, light);
            }
        }
        // The horizon row itself takes the ceiling's far colour.
        for (int x = 0; x < W; x++) buf[HORIZON * W + x] = buf[(HORIZON - 1) * W + x];

        // Walls and doors, one column each.
        for (int x = 0; x < W; x++) {
            double camX = 2.0 * x / W - 1.0;
            double rx = dirX + planeX * camX, ry = dirY + planeY * camX;
            g.cast(g.px, g.py, rx, ry, hit);
            double dist = Math.max(1e-4, hit.dist);
            zbuf[x] = dist;
            if (hit.tile >= 0) g.seen[hit.tile] = true;
            int lineH = (int) (VIEW_H / dist);
            int top = HORIZON - lineH / 2;
            int[] tex = art.walls[Math.floorMod(hit.texture, art.walls.length)];
            int u = Math.min(SlayerArt.TEX - 1, Math.max(0, (int) (hit.texU * SlayerArt.TEX)));
            double light = light(bright, dist) * (hit.ySide ? 0.8 : 1.0);
            int y0 = Math.max(0, top), y1 = Math.min(VIEW_H, top + lineH);
            for (int y = y0; y < y1; y++) {
                int v = Math.min(SlayerArt.TEX - 1, (int) ((y - top) * (double) SlayerArt.TEX / lineH));
                int texel = tex[v * SlayerArt.TEX + u];
                if (texel >>> 24 == 0) texel = wallFallback(hit.texture, u, v);
                buf[y * W + x] = scale(texel, light);
            }
        }
    }

    /** Light at a distance: the level's light, fading into the dark. */
    private static double light(double base, double dist) {
        return Math.max(0.12, Math.min(1.2, base * (1.0 - dist / 16.0)));
    }

    private static int flatTexel(SlayerArt art, int flat, int u, int v) {
        int texel = art.flats[Math.floorMod(flat, art.flats.length)][v * SlayerArt.TEX + u];
        return texel >>> 24 == 0 ? flatFallback(flat, u, v) : texel;
    }

    /** Bricks for walls, panels for doors (5-8) and the exit switch (9 off, 10 on). */
    private static int wallFallback(int tex, int u, int v) {
        int base = WALL_COLORS[Math.floorMod(tex, WALL_COLORS.length)];
        if (tex >= 5 && tex <= 10) {
            boolean frame = u < 2 || u > SlayerArt.TEX - 3 || v < 2 || v > SlayerArt.TEX - 3;
            boolean lever = tex >= 9 && u >= 13 && u <= 18 && (tex == 9 ? v >= 6 && v <= 16 : v >= 16 && v <= 26);
            if (lever) return tex == 9 ? 0xFFD02020 : 0xFF20D040;
            return frame ? scale(base, 0.6) : (u % 8 == 0 ? scale(base, 0.8) : base);
        }
        int row = v / 8;
        boolean mortar = v % 8 == 0 || (u + (row % 2) * 8) % 16 == 0;
        return mortar ? scale(base, 0.55) : scale(base, 0.9 + ((u * 7 + v * 13) % 5) * 0.03);
    }

    /** Tiles for floors and ceilings. */
    private static int flatFallback(int flat, int u, int v) {
        int base = FLAT_COLORS[Math.floorMod(flat, FLAT_COLORS.length)];
        boolean seam = u % 16 == 0 || v % 16 == 0;
        boolean check = ((u / 16) + (v / 16)) % 2 == 0;
        return seam ? scale(base, 0.6) : check ? base : scale(base, 0.85);
    }

    // ---- things --------------------------------------------------------------

    private record Visible(SlayerGame.Thing thing, double screenX, double depth) {}

    private void things(SlayerGame g, SlayerArt art) {
        double dirX = Math.cos(g.pa), dirY = Math.sin(g.pa);
        double planeX = -dirY * PLANE, planeY = dirX * PLANE;
        double invDet = 1.0 / (planeX * dirY - dirX * planeY);
        List<Visible> visible = new ArrayList<>();
        for (SlayerGame.Thing t : g.things) {
            if (t.removed) continue;
            double sx = t.x - g.px, sy = t.y - g.py;
            double across = invDet * (dirY * sx - dirX * sy);
            double depth = invDet * (-planeY * sx + planeX * sy);
            if (depth < 0.1) continue;
            visible.add(new Visible(t, W / 2.0 * (1 + across / depth), depth));
        }
        visible.sort((a, b) -> Double.compare(b.depth(), a.depth()));
        double bright = g.level.light + 0.25 * g.muzzleFlash;
        for (Visible vis : visible) {
            SlayerGame.Thing t = vis.thing();
            double depth = vis.depth();
            int size = (int) (t.size * VIEW_H / depth);
            if (size <= 0) continue;
            int bottom = (int) (HORIZON + (0.5 - t.z) * VIEW_H / depth);
            int top = bottom - size;
            int left = (int) (vis.screenX() - size / 2.0);
            int[] cell = art.sprites[Math.floorMod(t.frame(), art.sprites.length)];
            double light = t.bright ? 1.0 : light(bright, depth);
            double flash = Math.min(1.0, t.flashT / 0.12);
            int x0 = Math.max(0, left), x1 = Math.min(W, left + size);
            int y0 = Math.max(0, top), y1 = Math.min(VIEW_H, bottom);
            for (int x = x0; x < x1; x++) {
                if (depth >= zbuf[x]) continue;
                int u = Math.min(SlayerArt.CELL - 1, (x - left) * SlayerArt.CELL / size);
                for (int y = y0; y < y1; y++) {
                    int v = Math.min(SlayerArt.CELL - 1, (y - top) * SlayerArt.CELL / size);
                    int texel = cell[v * SlayerArt.CELL + u];
                    if (texel >>> 24 == 0) continue;
                    int c = scale(texel, light);
                    buf[y * W + x] = flash > 0 ? mix(c, 0xFFFFFFFF, flash * 0.7) : c;
                }
            }
        }
    }

    // ---- weapon, tints, status bar ---------------------------------------

    /** The weapon in hand: bobbing with the walk, kicked by a shot, lowered while switching or dead. */
    private void weapon(SlayerGame g, SlayerArt art) {
        if (g.deadT >= 1.0) return;
        boolean firing = g.muzzleFlash > 0.3 || (g.weapon == 0 && g.sinceFire < 0.2);
        int[] cell = art.weapons[Math.floorMod(g.weapon * 2 + (firing ? 1 : 0), art.weapons.length)];
        int bobX = (int) (Math.cos(g.bob) * 6);
        int bobY = (int) (Math.abs(Math.sin(g.bob)) * 5);
        int drop = (int) (g.weaponDrop * SlayerArt.WEAPON_H) + (g.deadT >= 0 ? (int) (g.deadT * SlayerArt.WEAPON_H) : 0);
        int kick = (int) (g.muzzleFlash * 4);
        int left = W / 2 - SlayerArt.WEAPON_W / 2 + bobX;
        int top = VIEW_H - SlayerArt.WEAPON_H + bobY + drop + kick + 6;
        for (int v = 0; v < SlayerArt.WEAPON_H; v++) {
            int y = top + v;
            if (y < 0 || y >= VIEW_H) continue;
            for (int u = 0; u < SlayerArt.WEAPON_W; u++) {
                int x = left + u;
                if (x < 0 || x >= W) continue;
                int texel = cell[v * SlayerArt.WEAPON_W + u];
                if (texel >>> 24 != 0) buf[y * W + x] = texel | 0xFF000000;
            }
        }
    }

    /** Pain reddens the view, pickups gild it, death sinks it into red. */
    private void tint(SlayerGame g) {
        double red = Math.min(0.6, g.damageFlash * 0.5 + (g.deadT >= 0 ? Math.min(0.6, g.deadT * 0.3) : 0));
        double gold = g.pickupFlash * 0.25;
        if (red <= 0 && gold <= 0) return;
        for (int i = 0; i < W * VIEW_H; i++) {
            int c = buf[i];
            if (red > 0) c = mix(c, 0xFFFF0000, red);
            if (gold > 0) c = mix(c, 0xFFFFD040, gold);
            buf[i] = c;
        }
    }

    private void statusBar(SlayerGame g, SlayerArt art, double timeSec) {
        fill(0, VIEW_H, W, H, 0xFF3A1A10);
        fill(0, VIEW_H, W, VIEW_H + 1, 0xFF8A4A2A);
        for (int x : new int[]{62, 124, 196, 258}) fill(x, VIEW_H + 2, x + 1, H - 2, 0xFF1A0A06);

        int ammoType = AMMO_TYPE[Math.max(0, Math.min(4, g.weapon))];
        String ammo = ammoType < 0 ? "--" : String.valueOf(g.ammo[ammoType]);
        boolean low = ammoType >= 0 && g.ammo[ammoType] < 10;
        text(ammo, 31 - width(ammo, 3) / 2, VIEW_H + 6, 3, low ? 0xFFFF5030 : 0xFFE8343E, true);
        text("AMMO", 31 - width("AMMO", 1) / 2, H - 7, 1, 0xFFC0A080, false);

        String health = g.health + "%";
        text(health, 93 - width(health, 3) / 2, VIEW_H + 6, 3, g.health <= 25 && ((int) (timeSec * 3)) % 2 == 0
                ? 0xFFFFFFFF : 0xFFE8343E, true);
        text("HEALTH", 93 - width("HEALTH", 1) / 2, H - 7, 1, 0xFFC0A080, false);

        // The hero's face: five health bands looking left/ahead/right, then ouch, grin, dead.
        int band = g.health >= 80 ? 0 : g.health >= 60 ? 1 : g.health >= 40 ? 2 : g.health >= 20 ? 3 : 4;
        int face = g.deadT >= 0 ? 17 : g.faceOuchT > 0 ? 15 : g.faceGrinT > 0 ? 16
                : band * 3 + Math.max(-1, Math.min(1, g.faceLook)) + 1;
        int fx = 160 - SlayerArt.FACE_W / 2, fy = VIEW_H + 1;
        fill(fx - 2, fy, fx + SlayerArt.FACE_W + 2, H - 1, 0xFF1A0A06);
        blit(art.faces[Math.floorMod(face, art.faces.length)], SlayerArt.FACE_W, SlayerArt.FACE_H, fx, fy);

        String armor = g.armor + "%";
        int armorColor = g.armorClass == 2 ? 0xFF5AD0FF : g.armorClass == 1 ? 0xFFD0D0D0 : 0xFFE8343E;
        text(armor, 227 - width(armor, 3) / 2, VIEW_H + 6, 3, armorColor, true);
        text("ARMOR", 227 - width("ARMOR", 1) / 2, H - 7, 1, 0xFFC0A080, false);

        // Weapons owned, 1-5, the one in hand lit.
        for (int w = 0; w < 5; w++) {
            String n = String.valueOf(w + 1);
            int color = w == g.weapon ? 0xFFFFE070 : g.owned[w] ? 0xFFE0C090 : 0xFF5A3A2A;
            text(n, 264 + (w % 3) * 10, VIEW_H + 5 + (w / 3) * 9, 1, color, false);
        }
        text("ARMS", 266, H - 7, 1, 0xFFC0A080, false);

        // Keys: red, blue, gold.
        int[] keyColors = {0xFFE02020, 0xFF2050E0, 0xFFE0B020};
        for (int k = 0; k < 3; k++) {
            int ky = VIEW_H + 4 + k * 9;
            fill(302, ky, 314, ky + 6, g.keys[k] ? keyColors[k] : 0xFF2A120A);
        }
    }

    // ---- automap -------------------------------------------------------------

    /** The map of what has been seen: walls, doors, lava, and the player as a blinking arrow. */
    private void automap(SlayerGame g, double timeSec) {
        fill(0, 0, W, VIEW_H, 0xFF000000);
        int cs = Math.max(2, Math.min(10, Math.min((W - 8) / g.w, (VIEW_H - 16) / g.h)));
        int ox = (W - cs * g.w) / 2, oy = 12 + (VIEW_H - 16 - cs * g.h) / 2;
        for (int ty = 0; ty < g.h; ty++) {
            for (int tx = 0; tx < g.w; tx++) {
                int i = ty * g.w + tx;
                if (!seenNear(g, tx, ty)) continue;
                int x = ox + tx * cs, y = oy + ty * cs;
                if (g.wall[i] >= 0) {
                    fill(x, y, x + cs, y + cs, g.wall[i] == 9 || g.wall[i] == 10 ? 0xFF20D040 : 0xFF9A2A1A);
                } else if (g.doors[i] != null) {
                    SlayerGame.Door d = g.doors[i];
                    int color = d.key == 1 ? 0xFFE02020 : d.key == 2 ? 0xFF2050E0 : d.key == 3 ? 0xFFE0B020 : 0xFFC0A060;
                    fill(x, y, x + cs, y + cs, d.open >= 0.85 ? scale(color, 0.4) : color);
                } else if (g.seen[i]) {
                    fill(x, y, x + cs, y + cs, g.lava[i] ? 0xFF6A2A08 : 0xFF2A2A2A);
                }
            }
        }
        text(g.level.name, 4, 3, 1, 0xFFE8343E, true);
        if (((int) (timeSec * 4)) % 4 != 0) {
            int pxs = ox + (int) (g.px * cs), pys = oy + (int) (g.py * cs);
            int r = Math.max(1, cs / 3);
            fill(pxs - r, pys - r, pxs + r + 1, pys + r + 1, 0xFFFFE070);
            for (int s = 0; s <= cs; s++) {
                int lx = pxs + (int) Math.round(Math.cos(g.pa) * s), ly = pys + (int) Math.round(Math.sin(g.pa) * s);
                fill(lx, ly, lx + 1, ly + 1, 0xFFFFE070);
            }
        }
    }

    /** A tile shows on the map once it, or a tile next to it, has been seen. */
    private static boolean seenNear(SlayerGame g, int tx, int ty) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int x = tx + dx, y = ty + dy;
                if (x >= 0 && y >= 0 && x < g.w && y < g.h && g.seen[y * g.w + x]) return true;
            }
        }
        return false;
    }

    // ---- pixels --------------------------------------------------------------

    private void fill(int x0, int y0, int x1, int y1, int color) {
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(W, x1);
        y1 = Math.min(H, y1);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) buf[y * W + x] = color;
        }
    }

    /** Copies a cell's opaque texels at (x, y). */
    private void blit(int[] cell, int cw, int ch, int x, int y) {
        for (int v = 0; v < ch; v++) {
            for (int u = 0; u < cw; u++) {
                int px = x + u, py = y + v;
                int texel = cell[v * cw + u];
                if (texel >>> 24 != 0 && px >= 0 && py >= 0 && px < W && py < H) buf[py * W + px] = texel;
            }
        }
    }

    /** Scales a colour's brightness, keeping it opaque. */
    private static int scale(int argb, double f) {
        int r = (int) Math.min(255, ((argb >> 16) & 0xFF) * f);
        int gr = (int) Math.min(255, ((argb >> 8) & 0xFF) * f);
        int b = (int) Math.min(255, (argb & 0xFF) * f);
        return 0xFF000000 | Math.max(0, r) << 16 | Math.max(0, gr) << 8 | Math.max(0, b);
    }

    /** Blends {@code a} toward {@code b} by {@code t} (0..1), opaque. */
    private static int mix(int a, int b, double t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gr = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | r << 16 | gr << 8 | bl;
    }

    // ---- the 3x5 font --------------------------------------------------------

    private static final String GLYPH_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:/+-!.',%?";
    /** Each glyph as five rows of three pixels, '#' set. */
    private static final String[] GLYPHS = {
            ".#.#.#####.##.#", "##.#.###.#.###.", ".###..#..#...##", "##.#.##.##.###.", "####..##.#..###",
            "####..##.#..#..", ".###..#.##.#.##", "#.##.#####.##.#", "###.#..#..#.###", "..#..#..##.#.#.",
            "#.##.###.#.##.#", "#..#..#..#..###", "#.########.##.#", "##.#.##.##.##.#", ".#.#.##.##.#.#.",
            "##.#.###.#..#..", ".#.#.##.###..##", "##.#.###.#.##.#", ".###...#...###.", "###.#..#..#..#.",
            "#.##.##.##.####", "#.##.##.##.#.#.", "#.##.########.#", "#.##.#.#.#.##.#", "#.##.#.#..#..#.",
            "###..#.#.#..###", "####.##.##.####", ".#.##..#..#.###", "##...#.#.#..###", "##...#.#...###.",
            "#.##.####..#..#", "####..##...###.", ".###..####.####", "###..#.#..#..#.", "####.#####.####",
            "####.####..###.", "....#.....#....", "..#..#.#.#..#..", "....#.###.#....", "......###......",
            ".#..#..#.....#.", ".............#.", ".#..#..........", "..........#.#..", "#.#..#.#.#..#.#",
            "##...#.#.....#."};

    private static int width(String s, int size) {
        return Math.max(0, s.length() * 4 * size - size);
    }

    /** Draws {@code s} in the 3x5 font at {@code size} pixels per font pixel, with a dark shadow if asked. */
    private void text(String s, int x, int y, int size, int color, boolean shadow) {
        if (shadow) text(s, x + size, y + size, size, 0xFF000000, false);
        String up = s.toUpperCase(java.util.Locale.ROOT);
        for (int i = 0; i < up.length(); i++) {
            int gi = GLYPH_CHARS.indexOf(up.charAt(i));
            if (gi >= 0) {
                String glyph = GLYPHS[gi];
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (glyph.charAt(row * 3 + col) == '#') {
                            int gx = x + i * 4 * size + col * size, gy = y + row * size;
                            fill(gx, gy, gx + size, gy + size, color);
                        }
                    }
                }
            }
        }
    }
}
