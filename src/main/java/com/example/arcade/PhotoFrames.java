package com.example.arcade;

import java.util.List;
import java.util.Random;

/**
 * The photo booth's prints: the map colour palette, and the frames drawn over a 128 x 128 picture of map colour
 * bytes. A map colour byte is {@code base * 4 + shade}: base 1-61 is one of the map's base colours, shade 0-3 one of
 * its four brightness steps; base 0 is transparent. Every frame writes valid palette bytes only, so a picture that
 * went through {@link #sanitize} stays printable.
 */
public final class PhotoFrames {
    private PhotoFrames() {}

    /** Side of a print, in pixels. */
    public static final int N = ArcadeEconomy.PHOTO_SIZE;

    /** The map's base colours (RGB), by base id; 0 is transparent. */
    private static final int[] BASE = {
            0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00, 0xFFFFFF, 0xA4A8B8,
            0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33, 0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19,
            0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99, 0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919,
            0xFAEE4D, 0x5CDBD5, 0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
            0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C, 0x4C3223, 0x4C522A,
            0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86, 0x3A8E8C, 0x562C3E, 0x14B485, 0x646464,
            0xD8AF93, 0x7FA796,
    };
    /** Brightness of the four shades, out of 255. */
    private static final int[] SHADE = {180, 220, 255, 135};

    // Base ids used by the frames.
    private static final int WHITE = 8, ORANGE = 15, MAGENTA = 16, LIME = 19, PINK = 20,
            GRAY = 21, LIGHT_GRAY = 22, PURPLE = 24, BLACK = 29, DIAMOND = 31, EMERALD = 33, PLANT = 7, GREEN = 27,
            GRASS = 1;
    /** Shade steps: 0 dark, 1 normal, 2 bright, 3 darkest. */
    private static final int DARK = 0, NORMAL = 1, BRIGHT = 2, DARKEST = 3;

    /** 3 x 5 digits (and '.') for the date stamp: five rows of three bits, top row first. */
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
    };
    private static final int[] DOT = {0, 0, 0, 0, 2};

    /** The creeper face for the creeper frame, 8 x 8, 1 = dark pixel. */
    private static final int[] CREEPER = {
            0b00000000, 0b01100110, 0b01100110, 0b00011000, 0b00111100, 0b00111100, 0b00100100, 0b00000000,
    };

    /** Number of frame styles. */
    public static int styles() {
        return ArcadeEconomy.PHOTO_STYLES.length;
    }

    /** The style's key ({@code minigamesarcade.photo.style.<key>}). */
    public static String styleKey(int style) {
        return ArcadeEconomy.PHOTO_STYLES[Math.floorMod(style, styles())];
    }

    /** The palette byte for a base colour and shade. */
    private static byte c(int base, int shade) {
        return (byte) (base << 2 | shade);
    }

    /** True for a printable (non-transparent) palette byte. */
    public static boolean valid(byte b) {
        int base = (b & 0xFF) >> 2;
        return base >= 1 && base < BASE.length;
    }

    /** The ARGB colour of a palette byte; 0 (transparent) for an invalid one. */
    public static int argb(byte b) {
        if (!valid(b)) return 0;
        int id = b & 0xFF;
        int rgb = BASE[id >> 2];
        int s = SHADE[id & 3];
        int r = (rgb >> 16 & 0xFF) * s / 255, g = (rgb >> 8 & 0xFF) * s / 255, bl = (rgb & 0xFF) * s / 255;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** Replaces every invalid byte (transparent or out of the palette) with black, in place. */
    public static void sanitize(byte[] px) {
        for (int i = 0; i < px.length; i++) {
            if (!valid(px[i])) px[i] = c(BLACK, DARKEST);
        }
    }

    private static void set(byte[] px, int x, int y, byte v) {
        if (x >= 0 && y >= 0 && x < N && y < N && y * N + x < px.length) px[y * N + x] = v;
    }

    private static void rect(byte[] px, int x0, int y0, int w, int h, byte v) {
        for (int y = y0; y < y0 + h; y++) for (int x = x0; x < x0 + w; x++) set(px, x, y, v);
    }

    /** A border {@code t} pixels thick, {@code inset} pixels in from the edge. */
    private static void border(byte[] px, int inset, int t, byte v) {
        int s = N - 2 * inset;
        rect(px, inset, inset, s, t, v);
        rect(px, inset, N - inset - t, s, t, v);
        rect(px, inset, inset, t, s, v);
        rect(px, N - inset - t, inset, t, s, v);
    }

    /** Stamps {@code text} (digits and dots) with its right end at x1 and its top at y, over a backing. */
    private static void stamp(byte[] px, String text, int x1, int y, byte ink, byte backing) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += glyph(text.charAt(i)) == null ? 0 : 4;
        int x = x1 - w;
        rect(px, x - 1, y - 1, w + 1, 7, backing);
        for (int i = 0; i < text.length(); i++) {
            int[] g = glyph(text.charAt(i));
            if (g == null) continue;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((g[row] >> (2 - col) & 1) != 0) set(px, x + col, y + row, ink);
                }
            }
            x += 4;
        }
    }

    private static int[] glyph(char ch) {
        if (ch >= '0' && ch <= '9') return GLYPHS[ch - '0'];
        if (ch == '.' || ch == '/' || ch == '-') return DOT;
        return null;
    }

    /**
     * Frames a 128 x 128 picture in place in {@code style} and stamps {@code date} on it; {@code seed} places the
     * style's random touches (sparkles, grain), so the same seed frames the same way.
     */
    public static void apply(byte[] px, int style, String date, long seed) {
        sanitize(px);
        Random random = new Random(seed);
        switch (styleKey(style)) {
            case "film" -> film(px, date, random);
            case "creeper" -> creeper(px, date, random);
            default -> neon(px, date, random);
        }
    }

    /** Neon: a glowing pink and cyan double tube with sparkles, the date in cyan. */
    private static void neon(byte[] px, String date, Random random) {
        border(px, 0, 2, c(PURPLE, DARKEST));
        border(px, 2, 1, c(MAGENTA, BRIGHT));
        border(px, 3, 1, c(PINK, BRIGHT));
        border(px, 4, 1, c(PURPLE, DARK));
        border(px, 5, 1, c(DIAMOND, BRIGHT));
        for (int i = 0; i < 24; i++) {
            int along = random.nextInt(N - 8) + 4;
            int side = random.nextInt(4);
            int x = side < 2 ? along : side == 2 ? 3 : N - 4;
            int y = side >= 2 ? along : side == 0 ? 3 : N - 4;
            set(px, x, y, c(WHITE, BRIGHT));
        }
        stamp(px, date, N - 8, N - 14, c(DIAMOND, BRIGHT), c(BLACK, DARKEST));
    }

    /** Film: a black frame with sprocket holes along the top and bottom, light grain, an orange date stamp. */
    private static void film(byte[] px, String date, Random random) {
        for (int i = 0; i < 160; i++) {
            int x = random.nextInt(N), y = random.nextInt(N);
            byte v = px[y * N + x];
            if (valid(v)) set(px, x, y, (byte) ((v & 0xFC) | (random.nextBoolean() ? BRIGHT : DARKEST)));
        }
        rect(px, 0, 0, N, 10, c(BLACK, DARKEST));
        rect(px, 0, N - 10, N, 10, c(BLACK, DARKEST));
        border(px, 0, 3, c(BLACK, DARKEST));
        for (int x = 3; x + 4 <= N - 3; x += 8) {
            rect(px, x, 3, 4, 4, c(LIGHT_GRAY, NORMAL));
            rect(px, x, N - 7, 4, 4, c(LIGHT_GRAY, NORMAL));
        }
        stamp(px, date, N - 6, N - 18, c(ORANGE, BRIGHT), c(BLACK, DARKEST));
    }

    /** Creeper: a mossy green frame in creeper pixels, a creeper face in the corner, the date in lime. */
    private static void creeper(byte[] px, String date, Random random) {
        byte[] greens = {c(GRASS, NORMAL), c(GREEN, NORMAL), c(LIME, DARK), c(PLANT, NORMAL), c(EMERALD, DARK)};
        for (int y = 0; y < N; y += 2) {
            for (int x = 0; x < N; x += 2) {
                if (x >= 6 && y >= 6 && x < N - 6 && y < N - 6) continue;
                rect(px, x, y, 2, 2, greens[random.nextInt(greens.length)]);
            }
        }
        border(px, 6, 1, c(BLACK, DARKEST));
        rect(px, 8, 8, 18, 18, c(LIME, NORMAL));
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if ((CREEPER[row] >> (7 - col) & 1) != 0) rect(px, 9 + col * 2, 9 + row * 2, 2, 2, c(BLACK, DARKEST));
            }
        }
        stamp(px, date, N - 10, N - 16, c(LIME, BRIGHT), c(BLACK, DARKEST));
    }

    /**
     * A collage of the strip's shots on one 128 x 128 print: a grid (2 x 2 for four shots) of shrunken shots on a
     * white card, with the date stamped under it. Missing shots leave their cell grey.
     */
    public static byte[] collage(List<byte[]> raw, String date) {
        byte[] out = new byte[N * N];
        java.util.Arrays.fill(out, c(WHITE, NORMAL));
        int count = Math.max(1, raw.size());
        int grid = (int) Math.ceil(Math.sqrt(count));
        int gap = 3, bottom = 10;
        int cell = (N - gap * (grid + 1)) / grid;
        int cellH = (N - bottom - gap * (grid + 1)) / grid;
        int side = Math.min(cell, cellH);
        int left = (N - (side * grid + gap * (grid - 1))) / 2;
        for (int i = 0; i < grid * grid; i++) {
            int x0 = left + (i % grid) * (side + gap);
            int y0 = gap + (i / grid) * (side + gap);
            byte[] shot = i < raw.size() ? raw.get(i) : null;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    byte v = c(GRAY, NORMAL);
                    if (shot != null) {
                        int sx = x * N / side, sy = y * N / side;
                        int idx = sy * N + sx;
                        if (idx < shot.length && valid(shot[idx])) v = shot[idx];
                    }
                    set(out, x0 + x, y0 + y, v);
                }
            }
        }
        stamp(out, date, N - 4, N - 8, c(BLACK, DARKEST), c(WHITE, NORMAL));
        return out;
    }
}
