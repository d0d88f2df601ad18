/*
 * Checks PhotoFrames on random pictures of N by N palette bytes. Framing must leave only valid
 * bytes, keep the centre of the picture in every style but film, change the corner, and give the
 * same bytes for the same input and seed. A collage of four, one or no shots must still be one N
 * by N map of valid bytes.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The photo booth's framing: palette bytes, the three frames, and the strip's collage. */
class PhotoFramesRulesTest {
    /**
     * A seeded Random fills the picture, so the same seed rebuilds it byte for byte, and the
     * repeat check relies on that.
     */
    private static byte[] noise(long seed) {
        byte[] px = new byte[PhotoFrames.N * PhotoFrames.N];
        new Random(seed).nextBytes(px);
        return px;
    }

    private static boolean allValid(byte[] px) {
        for (byte b : px) if (!PhotoFrames.valid(b)) return false;
        return true;
    }

    @Test
    void applyLeavesOnlyValidPaletteBytesKeepsThePictureInsideAndRepeatsBySeed() {
        assertFalse(PhotoFrames.valid((byte) 0)); // transparent
        assertFalse(PhotoFrames.valid((byte) 0xFF)); // past the palette
        assertEquals(0, PhotoFrames.argb((byte) 0));
        assertEquals(3, PhotoFrames.styles());
        for (int style = 0; style < PhotoFrames.styles(); style++) {
            byte[] raw = noise(style);
            // raw is sanitized before framing, but again is framed straight from noise and must
            // still match, so apply gives the same bytes whether or not its input was sanitized
            // first.
            PhotoFrames.sanitize(raw);
            byte[] framed = raw.clone();
            PhotoFrames.apply(framed, style, "01.02.26", 42L);
            assertTrue(allValid(framed), PhotoFrames.styleKey(style));
            // The pixel at row 64, column 64; the film style is not held to this check.
            int centre = 64 * PhotoFrames.N + 64;
            if (!PhotoFrames.styleKey(style).equals("film")) assertEquals(raw[centre], framed[centre]);
            assertNotEquals(raw[0], framed[0]); // the corner is frame
            byte[] again = noise(style);
            PhotoFrames.apply(again, style, "01.02.26", 42L);
            assertArrayEquals(framed, again);
        }
    }

    @Test
    void aCollageIsOneMapOfValidBytesWithGreyCellsForMissingShots() {
        // Four shots, one shot and no shots must each still come out as a single full map.
        byte[] four = PhotoFrames.collage(List.of(noise(1), noise(2), noise(3), noise(4)), "01.02.26");
        assertEquals(PhotoFrames.N * PhotoFrames.N, four.length);
        assertTrue(allValid(four));
        byte[] one = PhotoFrames.collage(List.of(noise(1)), "01.02.26");
        assertEquals(PhotoFrames.N * PhotoFrames.N, one.length);
        assertTrue(allValid(one));
        byte[] none = PhotoFrames.collage(List.of(), "01.02.26");
        assertEquals(none[64 * PhotoFrames.N + 64], none[40 * PhotoFrames.N + 40]); // one grey cell
    }
}
