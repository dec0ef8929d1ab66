package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's Interpreter: the served library carries only Android native code
 * and the edge-detection model is not part of this project. Instead of running the model it
 * computes an edge map from the input image: the gradient magnitude of its brightness, scaled to
 * 0..1 by the largest one.
 */
public final class Interpreter implements AutoCloseable {

    public Interpreter(ByteBuffer model) {
    }

    /**
     * Input 0: a height x width x 3 float image (any channel order); output 0: float[height][width][1].
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder());
        float[][][] output = (float[][][]) outputs.get(0);
        int height = output.length;
        int width = output[0].length;
        float[] grey = new float[height * width];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = input.getFloat(i * 12) + input.getFloat(i * 12 + 4) + input.getFloat(i * 12 + 8);
        }
        float max = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                float dx = grey[y * width + x + 1] - grey[y * width + x - 1];
                float dy = grey[(y + 1) * width + x] - grey[(y - 1) * width + x];
                output[y][x][0] = (float) Math.sqrt(dx * dx + dy * dy);
                max = Math.max(max, output[y][x][0]);
            }
        }
        for (int y = 0; max > 0 && y < height; y++) {
            for (int x = 0; x < width; x++) {
                output[y][x][0] /= max;
            }
        }
    }

    @Override
    public void close() {
    }
}
