/*
 * Runs a TensorFlow Lite model on a bitmap and turns its one-channel output map into the corners
 * of a document. create maps the model asset and builds the interpreter, a reusable pixel array
 * and a direct float buffer. recognizeImage fills that buffer from the bitmap, runs the model into
 * a 192×160 map, scales the map to bytes and passes it to JNIUtil. JNIUtil fills eight floats,
 * which become a RectInfo. recognizeImage and close are synchronized on the instance, so calls on
 * the shared interpreter and buffers run one at a time, and close must come last.
 */
package com.meldenix.ailab.docscanner.function;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.meldenix.ailab.docscanner.jni.JNIUtil;
import com.meldenix.ailab.docscanner.utils.LogUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class HedTFLite {
    /**
     * Model input size: 160 × 192 = 30720 pixels, which sizes both the pixel array and the float
     * buffer.
     */
    public static final int INPUT_W = 160;
    public static final int INPUT_H = 192;
    private static final String TAG = HedTFLite.class.getSimpleName();
    private static final String MODEL_FILE = "hed_3xblock_strides2_192x160_2xconv_widerAndDeeper.tflite";
    private static final int BUFFER_CHANNELS = 3;
    private static final int BUFFER_BYTES_PER_FLOAT = 4;
    /**
     * Reused direct input buffer: 30720 pixels × 3 channels × 4 bytes = 368640 bytes.
     */
    private ByteBuffer imgDataFloat = null;
    private int[] intValues;
    private Interpreter tfLite;

    /**
     * Returns null when the model asset cannot be mapped, so callers must check the result.
     */
    public static HedTFLite create(AssetManager assetManager) {
        HedTFLite tfLiteImage = new HedTFLite();
        MappedByteBuffer mappedByteBuffer = loadModelFile(assetManager);
        if (mappedByteBuffer != null) {
            tfLiteImage.tfLite = new Interpreter(mappedByteBuffer);
            //定义图片长度和宽度
            tfLiteImage.intValues = new int[INPUT_H * INPUT_W];
            //定义容量
            tfLiteImage.imgDataFloat = ByteBuffer
                    .allocateDirect(INPUT_H * INPUT_W * BUFFER_CHANNELS * BUFFER_BYTES_PER_FLOAT);
            //内存排列
            tfLiteImage.imgDataFloat.order(ByteOrder.nativeOrder());
            return tfLiteImage;
        } else return null;
    }

    /**
     * 读取模型文件
     */
    private static MappedByteBuffer loadModelFile(AssetManager assets) {
        // openFd gives the model's byte range inside the APK, and the mapping stays valid after
        // try-with-resources closes the channel.
        try (AssetFileDescriptor fileDescriptor = assets.openFd(MODEL_FILE);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch (IOException e) {
            LogUtils.e(TAG, e.toString());
            return null;
        }
    }

    private void convertBitmapToFloatBuffer(final Bitmap mBitmap) {

        if (imgDataFloat == null) {
            //定义容量
            imgDataFloat = ByteBuffer
                    .allocateDirect(INPUT_H * INPUT_W * BUFFER_CHANNELS * BUFFER_BYTES_PER_FLOAT);
            imgDataFloat.order(ByteOrder.nativeOrder());
        } else {
            // Resets the position to zero so that each call overwrites the buffer from the start.
            imgDataFloat.clear();
        }
        //初始化像素值
        mBitmap.getPixels(intValues, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // Assumes the bitmap is INPUT_W by INPUT_H, because intValues holds exactly that many
        // pixels, read row by row.
        int pixelRGB = 0;
        for (int i = 0; i < INPUT_H; ++i) {
            for (int j = 0; j < INPUT_W; ++j) {
                final int value = intValues[pixelRGB++];
                if (imgDataFloat.remaining() > 0) {
                    // Android colour ints are ARGB, so the floats go in blue, green, red order,
                    // each minus a fixed offset; for example, a blue of 200 becomes 96.061.
                    imgDataFloat.putFloat((float) ((value & 0xFF) - 103.939));
                    imgDataFloat.putFloat((float) (((value >> 8) & 0xFF) - 116.779));
                    imgDataFloat.putFloat((float) (((value >> 16) & 0xFF) - 123.68));
                }
            }
        }
    }

    public synchronized RectInfo recognizeImage(final Bitmap bitmap) {
        try {
            float[][][] hedResult = new float[INPUT_H][INPUT_W][1];
            Map<Integer, Object> outputMap = new HashMap<>();
            //定义输出缓存器
            outputMap.put(0, hedResult);
            ByteBuffer[] inputArray = {imgDataFloat};
            convertBitmapToFloatBuffer(bitmap);
            tfLite.runForMultipleInputsOutputs(inputArray, outputMap);
            //输出概率转byte数组
            byte[] labelProbByte = new byte[INPUT_H * INPUT_W];
            for (int row = 0; row < INPUT_H; row++) {
                for (int col = 0; col < INPUT_W; col++) {
                    // Scales each value by 255 and truncates it to a byte: 0.5 gives 127, and 1.0
                    // gives 255, stored as -1.
                    labelProbByte[row * INPUT_W + col] = (byte) (hedResult[row][col][0] * 255);
                }
            }
            float[] rect = new float[8];
            // The native call gets the row-major map with its height and width and fills the eight
            // floats of rect; a false return yields null.
            boolean rst = JNIUtil.getIDDataRect(labelProbByte, INPUT_H, INPUT_W, rect);
            if (!rst) return null;
            return new RectInfo(bitmap.getWidth(), bitmap.getHeight(), rect);
        } catch (Exception e) {
            LogUtils.d(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Builds a grayscale ARGB_8888 bitmap from the map, copying each value into the three colour
     * bytes and setting alpha to 255.
     */
    private Bitmap createBitmap(float[][][] outData) {

        byte[] outByte = new byte[INPUT_H * INPUT_W * 4];
        for (int row = 0; row < INPUT_H; row++) {
            for (int col = 0; col < INPUT_W; col++) {
                byte colorByte = (byte) (outData[row][col][0] * 255);
                outByte[row / 1 * 4 * INPUT_W + col * 4 + 0] = colorByte;
                outByte[row / 1 * 4 * INPUT_W + col * 4 + 1] = colorByte;
                outByte[row / 1 * 4 * INPUT_W + col * 4 + 2] = colorByte;
                outByte[row / 1 * 4 * INPUT_W + col * 4 + 3] = (byte) 255;
            }
        }

        Bitmap bitmapRes = Bitmap.createBitmap(INPUT_W, INPUT_H, Bitmap.Config.ARGB_8888);
        bitmapRes.copyPixelsFromBuffer(ByteBuffer.wrap(outByte));
        return bitmapRes;
    }

    /**
     * Flattens batch entry 0 in row-major order into length × 500 floats; that size must cover the
     * three inner dimensions, so [1][2][3][4] needs 24 slots.
     */
    private float[] ctrArray(float[][][][] labelProb, int length) {

        int length_1 = labelProb[0].length;
        int length_2 = labelProb[0][0].length;
        int length_3 = labelProb[0][0][0].length;
        float[] allArray = new float[length * 500];

        int k = 0;
        for (int i = 1; i <= length_1; ++i)
            for (int j = 1; j <= length_2; ++j)
                for (int m = 1; m <= length_3; ++m) {
                    allArray[k++] = labelProb[0][i - 1][j - 1][m - 1];
                }
        return allArray;
    }

    /**
     * Frees the interpreter's native resources once a running recognizeImage has ended.
     */
    public synchronized void close() {
        if (tfLite != null) {
            tfLite.close();
        }
    }
}
