package com.prirara.gameassistant.sdk.classifier;

import android.graphics.Rect;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Classifier Manager
 *
 * Image classification manager
 *
 */
public class ClassifierHolder {

    // Internal classifier instance
    private static AbstractClassifier classifier = null;

    /**
     * Classify image data from screen by rect
     *
     * @param region Classify input region
     * @param exclusion Exclude classify regions
     * @return A map result of labels -> score
     */
    public static Map<String, Float> classify(Rect region, List<Rect> exclusion) {
        // Returns null when no classifier exists. This method is not synchronized, unlike init and
        // close.
        return classifier != null ? classifier.classify(region, exclusion) : null;
    }

    /**
     * Create a classifier instance with modelFile, labelsFile and WH of input size
     *
     * @param modelFile Tensorflow Lite format model
     * @param labelsFile Related labels file
     * @param inputWidth Input width
     * @param inputHeight Input Height
     * @return Initialized successfully or not
     */
    public synchronized static boolean init(File modelFile, File labelsFile, int inputWidth, int inputHeight) {
        // Only the first init creates a classifier. Later calls return false and keep the existing
        // one until close.
        if (classifier == null) {
            try {
                classifier = new TfLiteClassifier(modelFile, labelsFile, inputWidth, inputHeight);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Close current classifier instance and release resources
     *
     */
    public synchronized static void close() {
        if (classifier != null) {
            classifier.close();
            // Clearing the reference lets a later init create a new instance.
            classifier = null;
        }
    }

}
