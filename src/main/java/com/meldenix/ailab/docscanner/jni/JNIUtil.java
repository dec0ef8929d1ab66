package com.meldenix.ailab.docscanner.jni;

import android.content.res.AssetManager;
import android.graphics.Matrix;

/**
 * The scanner's native functions, written in Java: the native library is not part of this
 * project. checkLicense stands in for its licence check and always refuses, so startThis opens no
 * screen; no key exists for it here.
 */
public class JNIUtil {
    /**
     * Edge-map values (0..255) from this one up count as edge pixels.
     */
    private static final int EDGE_THRESHOLD = 128;

    /**
     * Stand-in for the native licence check of the package name: always refuses (-1).
     */
    public static int checkLicense(AssetManager assetManager, String packageName) {
        return -1;
    }

    /**
     * Finds the document's four corners in a rows x cols edge map (0..255 in signed bytes) and
     * writes them into rect as x,y pairs: top-left, top-right, bottom-right, bottom-left. The
     * corners are the edge pixels farthest out along the two diagonals. False when there are no
     * edge pixels or their corners enclose less than a hundredth of the map.
     */
    public static boolean getIDDataRect(byte[] prob, int rows, int cols, float[] rect) {
        int[] corners = new int[8];
        int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE;
        int minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if ((prob[y * cols + x] & 0xFF) < EDGE_THRESHOLD) continue;
                if (x + y < minSum) {
                    minSum = x + y;
                    corners[0] = x;
                    corners[1] = y;
                }
                if (x - y > maxDiff) {
                    maxDiff = x - y;
                    corners[2] = x;
                    corners[3] = y;
                }
                if (x + y > maxSum) {
                    maxSum = x + y;
                    corners[4] = x;
                    corners[5] = y;
                }
                if (x - y < minDiff) {
                    minDiff = x - y;
                    corners[6] = x;
                    corners[7] = y;
                }
            }
        }
        if (minSum == Integer.MAX_VALUE) return false;
        float area = 0;
        for (int i = 0; i < 8; i += 2) {
            area += corners[i] * corners[(i + 3) % 8] - corners[(i + 2) % 8] * corners[i + 1];
        }
        if (Math.abs(area) / 2 < rows * cols / 100f) return false;
        for (int i = 0; i < 8; i++) {
            rect[i] = corners[i];
        }
        return true;
    }

    /**
     * Scales the corners in rect from the rectW x rectH model space to src pixels and warps that
     * quadrilateral onto the whole dstW x dstH dst. src and dst hold three bytes a pixel, row by row.
     */
    public static void getArrayToMat(byte[] src, int srcW, int srcH, float[] rect, int rectW, int rectH,
                                     byte[] dst, int dstW, int dstH) {
        float[] quad = new float[8];
        for (int i = 0; i < 8; i += 2) {
            quad[i] = rect[i] * srcW / rectW;
            quad[i + 1] = rect[i + 1] * srcH / rectH;
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[]{0, 0, dstW, 0, dstW, dstH, 0, dstH}, 0, quad, 0, 4);
        float[] m = new float[9];
        matrix.getValues(m);
        for (int y = 0; y < dstH; y++) {
            for (int x = 0; x < dstW; x++) {
                float cx = x + 0.5f, cy = y + 0.5f;
                float w = m[6] * cx + m[7] * cy + m[8];
                int sx = Math.min(srcW - 1, Math.max(0, (int) ((m[0] * cx + m[1] * cy + m[2]) / w)));
                int sy = Math.min(srcH - 1, Math.max(0, (int) ((m[3] * cx + m[4] * cy + m[5]) / w)));
                System.arraycopy(src, (sy * srcW + sx) * 3, dst, (y * dstW + x) * 3, 3);
            }
        }
    }
}
