/*
 * Tests the two native helpers on inputs built by hand from QUAD. getIDDataRect must find the
 * corners of a quadrilateral traced into a ROWS x COLS edge map, and must find none in an empty
 * map or in one holding a single line. getArrayToMat must warp the matching region of an RGB image
 * twice that size onto the whole output buffer. Expected values come straight from QUAD, so
 * changing it changes every expectation.
 */
package com.meldenix.ailab.docscanner.jni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JNIUtilTest {
    /**
     * Edge-map size in rows and columns; every QUAD coordinate lies inside it (x up to 148 < 160,
     * y up to 170 < 192).
     */
    private static final int ROWS = 192;
    private static final int COLS = 160;
    /** A skewed quadrilateral: top-left, top-right, bottom-right, bottom-left. */
    private static final float[] QUAD = {20, 30, 140, 22, 148, 170, 12, 160};

    @Test
    public void findsTheCornersOfADrawnQuadrilateral() {
        byte[] edges = new byte[ROWS * COLS];
        // Traces side i from corner i to the next one, with % 8 wrapping the last side back to
        // top-left. A step of 0.002 gives about 500 points per side, more than the longest side's
        // ~148 pixels, so no side has gaps.
        for (int i = 0; i < 8; i += 2) {
            float x0 = QUAD[i], y0 = QUAD[i + 1], x1 = QUAD[(i + 2) % 8], y1 = QUAD[(i + 3) % 8];
            for (float t = 0; t <= 1; t += 0.002f) {
                edges[Math.round(y0 + t * (y1 - y0)) * COLS + Math.round(x0 + t * (x1 - x0))] = (byte) 230;
            }
        }
        float[] rect = new float[8];
        assertTrue(JNIUtil.getIDDataRect(edges, ROWS, COLS, rect));
        // The corners must come back in QUAD's order, each within one pixel.
        assertArrayEquals(QUAD, rect, 1f);
    }

    @Test
    public void emptyOrTinyEdgeMapHasNoQuadrilateral() {
        byte[] edges = new byte[ROWS * COLS];
        assertFalse(JNIUtil.getIDDataRect(edges, ROWS, COLS, new float[8]));
        // Row 50, x 10..149, is a strong edge but forms no closed shape, so the result must still
        // be false.
        for (int x = 10; x < 150; x++) edges[50 * COLS + x] = (byte) 255;
        assertFalse(JNIUtil.getIDDataRect(edges, ROWS, COLS, new float[8]));
    }

    @Test
    public void warpMapsTheQuadrilateralOntoTheWholeOutput() {
        // src is twice the model size; each pixel holds its own x and y / 2 in R and G.
        int srcW = 2 * COLS, srcH = 2 * ROWS;
        // Three bytes per pixel, row-major. (byte) x wraps past 255 because x runs to 319, hence
        // the & 0xFF below. y / 2 stays within 0..191.
        byte[] src = new byte[srcW * srcH * 3];
        for (int y = 0; y < srcH; y++) {
            for (int x = 0; x < srcW; x++) {
                src[(y * srcW + x) * 3] = (byte) x;
                src[(y * srcW + x) * 3 + 1] = (byte) (y / 2);
            }
        }
        int dstW = 100, dstH = 60;
        byte[] dst = new byte[dstW * dstH * 3];
        // QUAD is given in COLS x ROWS space while src is twice that, so each corner samples src
        // at twice its coordinates.
        JNIUtil.getArrayToMat(src, srcW, srcH, QUAD, COLS, ROWS, dst, dstW, dstH);
        int[][] corners = {{0, 0}, {dstW - 1, 0}, {dstW - 1, dstH - 1}, {0, dstH - 1}};
        for (int i = 0; i < 4; i++) {
            int at = (corners[i][1] * dstW + corners[i][0]) * 3;
            // Example: corner 1 (dstW-1, 0) maps to QUAD (140, 22), so R must be 280 & 0xFF = 24
            // and G must be 22, each within 3.
            assertEquals((int) (QUAD[2 * i] * 2) & 0xFF, dst[at] & 0xFF, 3);
            assertEquals((int) QUAD[2 * i + 1], dst[at + 1] & 0xFF, 3);
        }
    }
}
