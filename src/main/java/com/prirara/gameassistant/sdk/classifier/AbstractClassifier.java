package com.prirara.gameassistant.sdk.classifier;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;

import com.prirara.gameassistant.sdk.base.FunctionNativeInterface;
import com.prirara.gameassistant.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/**
 * Image classifier
 *
 */
public abstract class AbstractClassifier {

    // Network related
    protected Interpreter interpreter = null;
    /**
     * These must match the model's input. The pixel array and the input buffer are both sized from
     * them.
     */
    protected int inputWidth;
    protected int inputHeight;
    protected ByteBuffer inputBuffer = null;
    private int[] pixels;

    // Labels, one per line of the labels file
    private List<String> labels;


    // Internal instance creation
    protected AbstractClassifier(File modelFile, File labelsFile, int inputWidth, int inputHeight, int inputBytesPerValue) throws IOException {
        // Size definitions
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;

        // Read label file
        labels = readLabels(labelsFile);

        // Create Interpreter
        interpreter = new Interpreter(modelFile);

        // Create input buffer
        pixels = new int[inputWidth * inputHeight];
        // The buffer holds width * height * 3 channels * bytes per value. For example, 128x128
        // float input takes 128*128*3*4 = 196608 bytes.
        inputBuffer = ByteBuffer.allocateDirect(this.inputWidth * 1 * this.inputHeight * 3 * inputBytesPerValue);
        // TFLite reads direct buffers in native byte order.
        inputBuffer.order(ByteOrder.nativeOrder());

        Logger.d("TfLite", "Created a Tensorflow Lite Image Classifier.");
    }

    // Read TFLite label
    private List<String> readLabels(File labelsFile) throws IOException {
        // Every line becomes a label, blank ones included. Label i pairs with output index i.
        List<String> labels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(labelsFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                labels.add(line);
            }
        }
        return labels;
    }

    // Subclass implementation
    // ----------------------------------------------------------------------------------------------------
    protected abstract float readOutput(int index);
    protected abstract void runInference();
    // ----------------------------------------------------------------------------------------------------

    // Classify image data from rect of screen
    Map<String, Float> classify(Rect region, List<Rect> exclusion) {
        Map<String, Float> result = new HashMap<>();

        // Interpreter not found?
        if (interpreter == null) {
            Logger.e("TfLite", "Image classifier has not been initialized; Skipped.");
            return result;
        }

        // Preprocessing: load the image into a bitmap.
        long startTime = SystemClock.uptimeMillis();
        // Width and height must be positive. An empty or inverted region makes createBitmap throw.
        Bitmap bitmap_raw = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
        // The native side copies screen pixels starting at left/top, and the bitmap's own size
        // sets how much is copied.
        FunctionNativeInterface._fillBitmapWithScreenBuffer(region.left, region.top, bitmap_raw);

        // Resize image to the input size
        int srcW = bitmap_raw.getWidth();
        int srcH = bitmap_raw.getHeight();
        Matrix mat = new Matrix();
        // The bitmap is scaled to inputWidth x inputHeight regardless of aspect. For example, for
        // a 128x128 input a 256x64 region scales by 0.5 horizontally and 2 vertically.
        mat.postScale((float) inputWidth / srcW, (float) inputHeight / srcH);
        Bitmap bitmap = Bitmap.createBitmap(bitmap_raw, 0, 0, srcW, srcH, mat, true);

        // Exclude some region images
        if (exclusion != null) {
            // Rects are in the coordinates of the resized bitmap and are painted opaque black.
            // setPixels throws if a rect reaches past the bitmap.
            for (Rect r : exclusion) {
                int[] empty = new int[r.width() * r.height()];
                Arrays.fill(empty, 0xFF000000);
                bitmap.setPixels(empty, 0, r.width(), r.left, r.top, r.width(), r.height());
            }
        }

        // Do the job
        ((Buffer) inputBuffer).rewind();
        // pixels has room for inputWidth*inputHeight values, the resized bitmap's size.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Input width serves as both mean and std for normalization
        int mean = inputWidth;
        float std = inputWidth;
        int idx = 0;
        // idx walks the row-major pixel array linearly, so the nesting only sets the count:
        // inputWidth*inputHeight pixels, three floats (R, G, B) each.
        for (int w = 0; w < inputWidth; w++) { // width!!!
            for (int h = 0; h < inputHeight; h++) {
                int pixelValue = pixels[idx++];
                inputBuffer.putFloat((((pixelValue >> 16) & 0xFF) - mean) / std);
                inputBuffer.putFloat((((pixelValue >> 8) & 0xFF) - mean) / std);
                inputBuffer.putFloat(((pixelValue & 0xFF) - mean) / std);
            }
        }

        // Finished input buffer preparation
        long endTime = SystemClock.uptimeMillis();
        Logger.d("TfLite", "Timecost to put values into ByteBuffer: " + (endTime - startTime));

        // Run the inference call.
        startTime = SystemClock.uptimeMillis();
        runInference();
        endTime = SystemClock.uptimeMillis();
        Logger.d("TfLite", "Timecost to run model inference: " + (endTime - startTime));

        // Get result
        for (int i = 0; i < getLabelCount(); ++i) {
            // If a label appears twice, the later score overwrites the earlier one in the map.
            result.put(labels.get(i), getScore(i));
        }

        return result;
    }

    protected abstract float getScore(int idx);

    /**
     * The label count also sets the size of the subclass's output array.
     */
    protected int getLabelCount() {
        return labels.size();
    }

    /** Closes tflite to release resources. */
    public void close() {
        // After this, interpreter is null, so classify returns an empty map and the setters do
        // nothing.
        interpreter.close();
        interpreter = null;
    }

    /** Sets interpreter thread count. */
    public void setNumThreads(int num_threads) {
        if (interpreter != null) {
            interpreter.setNumThreads(num_threads);
        }
    }

    /** Sets whether to use NNAPI Delegate */
    public void setUseNNAPI(Boolean value) {
        if (interpreter != null) {
            interpreter.setUseNNAPI(value);
        }
    }

}
