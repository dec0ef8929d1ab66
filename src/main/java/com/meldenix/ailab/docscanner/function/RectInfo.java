/*
 * Holds the four corner points of a detected quadrilateral, the source image size, and an
 * axis-aligned bounding box derived from the corners. The constructor reads eight floats in the
 * order top-left, top-right, bottom-right, bottom-left, each as x then y. A null or wrongly sized
 * array leaves rect null and every corner and bound at zero, and valid then reports false.
 */
package com.meldenix.ailab.docscanner.function;

import java.util.Arrays;

public class RectInfo {
    public int imageWidth;
    public int imageHeight;
    public float[] rect;
    public float topLeftRectX;
    public float topLeftRectY;
    public float topRightRectX;
    public float topRightRectY;
    public float bottomLeftRectX;
    public float bottomLeftRectY;
    public float bottomRightRectX;
    public float bottomRightRectY;
    public float maxWidth;
    public float maxHeight;
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    public RectInfo(int imageWidth, int imageHeight, float[] rect) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        if (rect == null || rect.length != 8) return;
        this.rect = rect;
        topLeftRectX = rect[0];
        topLeftRectY = rect[1];
        topRightRectX = rect[2];
        topRightRectY = rect[3];
        bottomLeftRectX = rect[6];
        bottomLeftRectY = rect[7];
        bottomRightRectX = rect[4];
        bottomRightRectY = rect[5];
        // The bounding box takes the outer corner on each side: corners (10,20), (100,15),
        // (110,200), (5,190) give minX 5, minY 15, maxX 110 and maxY 200, so maxWidth is 105 and
        // maxHeight is 185.
        maxX = Math.max(topRightRectX, bottomRightRectX);
        maxY = Math.max(bottomLeftRectY, bottomRightRectY);
        minX = Math.min(topLeftRectX, bottomLeftRectX);
        minY = Math.min(topLeftRectY, topRightRectY);
        maxWidth = maxX - minX;
        maxHeight = maxY - minY;
    }

    public boolean valid() {
        return rect != null && rect.length == 8;
    }

    @Override
    public String toString() {
        return "RectInfo{" +
                "imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", rect=" + Arrays.toString(rect) +
                ", topLeftRectX=" + topLeftRectX +
                ", topLeftRectY=" + topLeftRectY +
                ", topRightRectX=" + topRightRectX +
                ", topRightRectY=" + topRightRectY +
                ", bottomLeftRectX=" + bottomLeftRectX +
                ", bottomLeftRectY=" + bottomLeftRectY +
                ", bottomRightRectX=" + bottomRightRectX +
                ", bottomRightRectY=" + bottomRightRectY +
                ", maxWidth=" + maxWidth +
                ", maxHeight=" + maxHeight +
                ", minX=" + minX +
                ", minY=" + minY +
                ", maxX=" + maxX +
                ", maxY=" + maxY +
                '}';
    }
}
