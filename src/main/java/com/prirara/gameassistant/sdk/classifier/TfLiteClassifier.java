package com.prirara.gameassistant.sdk.classifier;

import java.io.File;
import java.io.IOException;

/**
 * The value 4 bytes per value means float32 input. The model's output must have shape [1][label
 * count].
 */
public class TfLiteClassifier extends AbstractClassifier {

    // Output
    private float[][] outputs = null;

    // Create instance of classifier by passing modelFile and labelsFile.
    // inputWidth and inputHeight are needed.
    public TfLiteClassifier(File modelFile, File labelsFile, int inputWidth, int inputHeight) throws IOException {
        super(modelFile, labelsFile, inputWidth, inputHeight, 4);
        // Init output
        outputs = new float[1][getLabelCount()];
    }

    @Override
    protected float readOutput(int idx) {
        return outputs[0][idx];
    }

    @Override
    protected float getScore(int idx) {
        return readOutput(idx);
    }

    @Override
    protected void runInference() {
        // Each run overwrites outputs, so scores are valid only until the next inference.
        interpreter.run(inputBuffer, outputs);
    }

}
