package com.example.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The pinball backbox's dot matrix display: 128 x 32 dots, each lit at a shade from 0 (off)
 * to 15 (full). The screen composes a frame into it every frame (text in a small 3 x 5 or a
 * big 5 x 7 dot font, dots, boxes and little sprites) and then draws it; lit dots fade out
 * over a few frames like the phosphor of a real display.
 */
public class PinballDmd {
    public static final int W = 128;
    public static final int H = 32;

    /** How many shade steps a dot loses each millisecond after it goes out. */
    private static final float FADE_PER_MS = 15f / 120f;
    /** Gap between glyphs, in dots before scaling. */
    private static final int GAP = 1;

    private static final Map<Character, String[]> SMALL = new HashMap<>();
    private static final Map<Character, String[]> BIG = new HashMap<>();

    /** The frame being composed, one shade per dot. */
    private final int[] dots = new int[W * H];
    /** The shade each dot was drawn at, fading after it goes out. */
    private final float[] shown = new float[W * H];
    private long lastDraw = -1L;

    public PinballDmd() {
    }

    /** Turns every dot off. */
    public void clear() {
        Arrays.fill(dots, 0);
    }

    /** The shade of the dot at (x, y) in the frame being composed; 0 outside the display. */
    public int shade(int x, int y) {
        return x < 0 || y < 0 || x >= W || y >= H ? 0 : dots[y * W + x];
    }

    /** Sets one dot; dots outside the display are dropped and shades are kept within 0..15. */
    public void dot(int x, int y, int shade) {
        if (x < 0 || y < 0 || x >= W || y >= H) {
            return;
        }
        dots[y * W + x] = Math.max(0, Math.min(15, shade));
    }

    /** Sets every dot of a rectangle (shade 0 blanks it). */
    public void rect(int x, int y, int w, int h, int shade) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                dot(x + i, y + j, shade);
            }
        }
    }

    /** A one-dot outline around a rectangle. */
    public void frame(int x, int y, int w, int h, int shade) {
        rect(x, y, w, 1, shade);
        rect(x, y + h - 1, w, 1, shade);
        rect(x, y, 1, h, shade);
        rect(x + w - 1, y, 1, h, shade);
    }

    /**
     * A sprite from rows of hex digits, each the shade of its dot ('.' or a space is no dot).
     * A {@code shade} above 0 lights every dot of the sprite at that shade instead.
     */
    public void sprite(String[] rows, int x, int y, int scale, int shade) {
        for (int row = 0; row < rows.length; row++) {
            String line = rows[row];
            for (int col = 0; col < line.length(); col++) {
                int v = Character.digit(line.charAt(col), 16);
                if (v <= 0) {
                    continue;
                }
                rect(x + col * scale, y + row * scale, scale, scale, shade > 0 ? shade : v);
            }
        }
    }

    /** Writes {@code str} with its top-left corner at (x, y); letters are shown in capitals. */
    public void text(String str, int x, int y, boolean big, int scale, int shade) {
        int at = x;
        String upper = str.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            String[] glyph = glyph(upper.charAt(i), big);
            for (int row = 0; row < glyph.length; row++) {
                for (int col = 0; col < glyph[row].length(); col++) {
                    if (glyph[row].charAt(col) == '#') {
                        rect(at + col * scale, y + row * scale, scale, scale, shade);
                    }
                }
            }
            at += (glyph[0].length() + GAP) * scale;
        }
    }

    /** Writes {@code str} centred on column {@code cx}. */
    public void center(String str, int cx, int y, boolean big, int scale, int shade) {
        text(str, cx - width(str, big, scale) / 2, y, big, scale, shade);
    }

    /**
     * Writes {@code str} centred on {@code cx} in the largest font that fits in {@code maxW}
     * dots: big at twice the size, big, then small; smaller fonts are centred in the height of the
     * largest, so a line sits in the same band whatever its length.
     */
    public void fit(String str, int cx, int y, int maxW, int shade) {
        int full = height(true, 2);
        if (width(str, true, 2) <= maxW) {
            center(str, cx, y, true, 2, shade);
        } else if (width(str, true, 1) <= maxW) {
            center(str, cx, y + (full - height(true, 1)) / 2, true, 1, shade);
        } else {
            center(str, cx, y + (full - height(false, 1)) / 2, false, 1, shade);
        }
    }

    /** The width of {@code str} in dots in the given font and scale. */
    public static int width(String str, boolean big, int scale) {
        if (str.isEmpty()) {
            return 0;
        }
        int w = 0;
        String upper = str.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            w += glyph(upper.charAt(i), big)[0].length() + GAP;
        }
        return (w - GAP) * scale;
    }

    /** The height of a line in dots in the given font and scale. */
    public static int height(boolean big, int scale) {
        return (big ? 7 : 5) * scale;
    }

    /**
     * Draws the display into a {@code w} x {@code h} box at (x, y): each lit dot a small square
     * in {@code tint}, as bright as its shade. {@code now} (ms) runs the fade of dots gone out.
     */
    public void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, int tint, long now) {
        float fade = lastDraw < 0 ? 15f : Math.max(0, now - lastDraw) * FADE_PER_MS;
        lastDraw = now;
        float cw = w / (float) W;
        float ch = h / (float) H;
        // a dot is a square with a thin dark seam, once the dots are big enough to show one
        int seam = cw >= 2f ? 1 : 0;
        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; i++) {
                int k = j * W + i;
                shown[k] = Math.max(dots[k], shown[k] - fade);
                if (shown[k] <= 0f) {
                    shown[k] = 0f;
                    continue;
                }
                int x0 = x + Math.round(i * cw);
                int y0 = y + Math.round(j * ch);
                int x1 = Math.max(x0 + 1, x + Math.round((i + 1) * cw) - seam);
                int y1 = Math.max(y0 + 1, y + Math.round((j + 1) * ch) - seam);
                g.fill(x0, y0, x1, y1, dim(tint, shown[k] / 15f));
            }
        }
    }

    /** {@code tint} at a fraction of its brightness, fully opaque. */
    private static int dim(int tint, float level) {
        int r = Math.round(((tint >> 16) & 0xFF) * level);
        int gr = Math.round(((tint >> 8) & 0xFF) * level);
        int b = Math.round((tint & 0xFF) * level);
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }

    /** The rows of a glyph ('#' lit); characters the font lacks show as a blank. */
    private static String[] glyph(char c, boolean big) {
        Map<Character, String[]> font = big ? BIG : SMALL;
        String[] g = font.get(c);
        return g != null ? g : font.get(' ');
    }

    private static void small(char c, String rows) {
        SMALL.put(c, rows.split("\\|"));
    }

    private static void big(char c, String rows) {
        BIG.put(c, rows.split("\\|"));
    }

    static {
        small(' ', "..|..|..|..|..");
        small('A', ".#.|#.#|###|#.#|#.#");
        small('B', "##.|#.#|##.|#.#|##.");
        small('C', ".##|#..|#..|#..|.##");
        small('D', "##.|#.#|#.#|#.#|##.");
        small('E', "###|#..|##.|#..|###");
        small('F', "###|#..|##.|#..|#..");
        small('G', ".##|#..|#.#|#.#|.##");
        small('H', "#.#|#.#|###|#.#|#.#");
        small('I', "###|.#.|.#.|.#.|###");
        small('J', "..#|..#|..#|#.#|.#.");
        small('K', "#.#|#.#|##.|#.#|#.#");
        small('L', "#..|#..|#..|#..|###");
        small('M', "#.#|###|###|#.#|#.#");
        small('N', "##.|#.#|#.#|#.#|#.#");
        small('O', ".#.|#.#|#.#|#.#|.#.");
        small('P', "##.|#.#|##.|#..|#..");
        small('Q', ".#.|#.#|#.#|##.|.##");
        small('R', "##.|#.#|##.|#.#|#.#");
        small('S', ".##|#..|.#.|..#|##.");
        small('T', "###|.#.|.#.|.#.|.#.");
        small('U', "#.#|#.#|#.#|#.#|###");
        small('V', "#.#|#.#|#.#|#.#|.#.");
        small('W', "#.#|#.#|###|###|#.#");
        small('X', "#.#|#.#|.#.|#.#|#.#");
        small('Y', "#.#|#.#|.#.|.#.|.#.");
        small('Z', "###|..#|.#.|#..|###");
        small('0', "###|#.#|#.#|#.#|###");
        small('1', ".#.|##.|.#.|.#.|###");
        small('2', "##.|..#|.#.|#..|###");
        small('3', "##.|..#|.#.|..#|##.");
        small('4', "#.#|#.#|###|..#|..#");
        small('5', "###|#..|##.|..#|##.");
        small('6', ".##|#..|###|#.#|###");
        small('7', "###|..#|.#.|.#.|.#.");
        small('8', "###|#.#|###|#.#|###");
        small('9', "###|#.#|###|..#|##.");
        small('.', ".|.|.|.|#");
        small(',', ".|.|.|#|#");
        small(':', ".|#|.|#|.");
        small('!', "#|#|#|.|#");
        small('\'', "#|#|.|.|.");
        small('-', "...|...|###|...|...");
        small('+', "...|.#.|###|.#.|...");
        small('=', "...|###|...|###|...");
        small('/', "..#|..#|.#.|#..|#..");
        small('%', "#.#|..#|.#.|#..|#.#");
        small('?', "##.|..#|.#.|...|.#.");
        small('(', ".#|#.|#.|#.|.#");
        small(')', "#.|.#|.#|.#|#.");

        big(' ', "...|...|...|...|...|...|...");
        big('A', ".###.|#...#|#...#|#####|#...#|#...#|#...#");
        big('B', "####.|#...#|#...#|####.|#...#|#...#|####.");
        big('C', ".###.|#...#|#....|#....|#....|#...#|.###.");
        big('D', "####.|#...#|#...#|#...#|#...#|#...#|####.");
        big('E', "#####|#....|#....|####.|#....|#....|#####");
        big('F', "#####|#....|#....|####.|#....|#....|#....");
        big('G', ".###.|#...#|#....|#.###|#...#|#...#|.####");
        big('H', "#...#|#...#|#...#|#####|#...#|#...#|#...#");
        big('I', "###|.#.|.#.|.#.|.#.|.#.|###");
        big('J', "..###|...#.|...#.|...#.|#..#.|#..#.|.##..");
        big('K', "#...#|#..#.|#.#..|##...|#.#..|#..#.|#...#");
        big('L', "#....|#....|#....|#....|#....|#....|#####");
        big('M', "#...#|##.##|#.#.#|#.#.#|#...#|#...#|#...#");
        big('N', "#...#|#...#|##..#|#.#.#|#..##|#...#|#...#");
        big('O', ".###.|#...#|#...#|#...#|#...#|#...#|.###.");
        big('P', "####.|#...#|#...#|####.|#....|#....|#....");
        big('Q', ".###.|#...#|#...#|#...#|#.#.#|#..#.|.##.#");
        big('R', "####.|#...#|#...#|####.|#.#..|#..#.|#...#");
        big('S', ".####|#....|#....|.###.|....#|....#|####.");
        big('T', "#####|..#..|..#..|..#..|..#..|..#..|..#..");
        big('U', "#...#|#...#|#...#|#...#|#...#|#...#|.###.");
        big('V', "#...#|#...#|#...#|#...#|#...#|.#.#.|..#..");
        big('W', "#...#|#...#|#...#|#.#.#|#.#.#|#.#.#|.#.#.");
        big('X', "#...#|#...#|.#.#.|..#..|.#.#.|#...#|#...#");
        big('Y', "#...#|#...#|.#.#.|..#..|..#..|..#..|..#..");
        big('Z', "#####|....#|...#.|..#..|.#...|#....|#####");
        big('0', ".###.|#...#|#..##|#.#.#|##..#|#...#|.###.");
        big('1', "..#..|.##..|..#..|..#..|..#..|..#..|.###.");
        big('2', ".###.|#...#|....#|...#.|..#..|.#...|#####");
        big('3', "#####|...#.|..#..|...#.|....#|#...#|.###.");
        big('4', "...#.|..##.|.#.#.|#..#.|#####|...#.|...#.");
        big('5', "#####|#....|####.|....#|....#|#...#|.###.");
        big('6', "..##.|.#...|#....|####.|#...#|#...#|.###.");
        big('7', "#####|....#|...#.|..#..|.#...|.#...|.#...");
        big('8', ".###.|#...#|#...#|.###.|#...#|#...#|.###.");
        big('9', ".###.|#...#|#...#|.####|....#|...#.|.##..");
        big('.', "..|..|..|..|..|##|##");
        big(',', "..|..|..|..|##|.#|#.");
        big(':', "..|##|##|..|##|##|..");
        big('!', "#|#|#|#|#|.|#");
        big('\'', "#|#|.|.|.|.|.");
        big('-', "....|....|....|####|....|....|....");
        big('+', ".....|..#..|..#..|#####|..#..|..#..|.....");
        big('=', ".....|.....|#####|.....|#####|.....|.....");
        big('/', "....#|...#.|...#.|..#..|.#...|.#...|#....");
        big('%', "##..#|##.#.|...#.|..#..|.#...|.#.##|#..##");
        big('?', ".###.|#...#|....#|...#.|..#..|.....|..#..");
        big('(', "..#|.#.|#..|#..|#..|.#.|..#");
        big(')', "#..|.#.|..#|..#|..#|.#.|#..");
    }
}
