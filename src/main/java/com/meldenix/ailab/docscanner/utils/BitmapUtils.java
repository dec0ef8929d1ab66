package com.meldenix.ailab.docscanner.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    /**
     * Factors from the last crop given to getRecognizeImage to the model's input size.
     */
    public static float scaleWidth = 1f;
    public static float scaleHeight = 1f;

    /**
     * Scales the crop to exactly newWidth x newHeight, the model's input, and keeps the factors.
     */
    public static Bitmap getRecognizeImage(Bitmap bitmap, int newHeight, int newWidth) {
        scaleWidth = (float) newWidth / bitmap.getWidth();
        scaleHeight = (float) newHeight / bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Three bytes a pixel, R, G, B, row by row.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bytes[i * 3] = (byte) Color.red(pixels[i]);
            bytes[i * 3 + 1] = (byte) Color.green(pixels[i]);
            bytes[i * 3 + 2] = (byte) Color.blue(pixels[i]);
        }
        return bytes;
    }

    public static Bitmap byteToBitmap(byte[] bytes, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(bytes[i * 3] & 0xFF, bytes[i * 3 + 1] & 0xFF, bytes[i * 3 + 2] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * JPEG bytes, the quality lowered step by step until they are no more than maxKb kilobytes.
     */
    public static byte[] compressImageByteJPEG(Bitmap bitmap, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
