package org.tensorflow.lite;

import org.tensorflow.lite.schema.ActivationFunctionType;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.FullyConnectedOptions;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.Operator;
import org.tensorflow.lite.schema.OperatorCode;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.Tensor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;

/**
 * Stand-in for TensorFlow Lite's Interpreter, whose served native library is built for Android
 * only: reads the .tflite file with tensorflow-lite-metadata's schema classes and runs subgraph 0's
 * float32 ops MEAN, FULLY_CONNECTED (no fused activation) and SOFTMAX (beta 1) in order, on the
 * calling thread. A file that isn't a model, or another op, fails in the constructor.
 */
public final class Interpreter {

    private Model model;
    private SubGraph graph;
    private int[] codes;

    public Interpreter(File modelFile) {
        ByteBuffer data;
        try {
            data = ByteBuffer.wrap(Files.readAllBytes(modelFile.toPath()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (!Model.ModelBufferHasIdentifier(data)) {
            throw new IllegalArgumentException("Not a TensorFlow Lite model: " + modelFile);
        }
        model = Model.getRootAsModel(data);
        graph = model.subgraphs(0);
        codes = new int[graph.operatorsLength()];
        for (int i = 0; i < codes.length; i++) {
            Operator op = graph.operators(i);
            OperatorCode code = model.operatorCodes((int) op.opcodeIndex());
            codes[i] = Math.max(code.builtinCode(), code.deprecatedBuiltinCode());
            boolean known = codes[i] == BuiltinOperator.MEAN || codes[i] == BuiltinOperator.SOFTMAX;
            if (codes[i] == BuiltinOperator.FULLY_CONNECTED) {
                FullyConnectedOptions o = (FullyConnectedOptions) op.builtinOptions(new FullyConnectedOptions());
                known = o == null || o.fusedActivationFunction() == ActivationFunctionType.NONE;
            }
            if (!known) {
                throw new IllegalArgumentException("Unsupported op " + BuiltinOperator.name(codes[i]));
            }
        }
    }

    // Little-endian data of a constant tensor (weights, bias, axes)
    private ByteBuffer constant(int t) {
        return model.buffers((int) graph.tensors(t).buffer()).dataAsByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
    }

    private float[] value(float[][] v, int t) {
        if (v[t] == null) {
            ByteBuffer b = constant(t);
            v[t] = new float[b.remaining() / 4];
            b.asFloatBuffer().get(v[t]);
        }
        return v[t];
    }

    private int[] shape(int t) {
        Tensor tensor = graph.tensors(t);
        int[] s = new int[tensor.shapeLength()];
        for (int i = 0; i < s.length; i++) {
            s[i] = tensor.shape(i);
        }
        return s;
    }

    /**
     * Here input must be a ByteBuffer and output a float[][], and other types fail the casts.
     * Neither size is checked against the model's tensors. TensorFlow Lite's run also accepts
     * arrays and buffers of other shapes and throws IllegalArgumentException on a size mismatch.
     */
    public void run(Object input, Object output) {
        float[][] v = new float[graph.tensorsLength()][];
        int in = graph.inputs(0);
        v[in] = new float[((ByteBuffer) input).capacity() / 4];
        // Read from the start in native order, as the native library does
        ((ByteBuffer) input).duplicate().clear().order(ByteOrder.nativeOrder()).asFloatBuffer().get(v[in]);

        for (int i = 0; i < codes.length; i++) {
            Operator op = graph.operators(i);
            float[] x = value(v, op.inputs(0));
            int[] s = shape(op.inputs(0));
            float[] y;
            if (codes[i] == BuiltinOperator.MEAN) {
                boolean[] reduced = new boolean[s.length];
                IntBuffer axes = constant(op.inputs(1)).asIntBuffer();
                int n = 1;
                for (int a = 0; a < axes.limit(); a++) {
                    int axis = (axes.get(a) + s.length) % s.length;
                    n *= reduced[axis] ? 1 : s[axis];
                    reduced[axis] = true;
                }
                y = new float[x.length / n];
                for (int j = 0; j < x.length; j++) {
                    int rest = j, o = 0, step = 1;
                    for (int d = s.length - 1; d >= 0; d--) {
                        if (!reduced[d]) {
                            o += rest % s[d] * step;
                            step *= s[d];
                        }
                        rest /= s[d];
                    }
                    y[o] += x[j] / n;
                }
            } else if (codes[i] == BuiltinOperator.FULLY_CONNECTED) {
                // Weights [out, in]; input index -1 means no bias
                float[] w = value(v, op.inputs(1));
                float[] bias = op.inputsLength() > 2 && op.inputs(2) >= 0 ? value(v, op.inputs(2)) : null;
                int size = shape(op.inputs(1))[1], outs = w.length / size;
                y = new float[x.length / size * outs];
                for (int o = 0; o < y.length; o++) {
                    y[o] = bias == null ? 0 : bias[o % outs];
                    for (int k = 0; k < size; k++) {
                        y[o] += x[o / outs * size + k] * w[o % outs * size + k];
                    }
                }
            } else {
                // SOFTMAX over the last dimension
                int len = s[s.length - 1];
                y = new float[x.length];
                for (int r = 0; r < x.length; r += len) {
                    float max = Float.NEGATIVE_INFINITY, sum = 0;
                    for (int k = r; k < r + len; k++) {
                        max = Math.max(max, x[k]);
                    }
                    for (int k = r; k < r + len; k++) {
                        y[k] = (float) Math.exp(x[k] - max);
                        sum += y[k];
                    }
                    for (int k = r; k < r + len; k++) {
                        y[k] /= sum;
                    }
                }
            }
            v[op.outputs(0)] = y;
        }

        float[] result = v[graph.outputs(0)];
        float[][] out = (float[][]) output;
        for (int r = 0; r < out.length; r++) {
            System.arraycopy(result, r * out[r].length, out[r], 0, out[r].length);
        }
    }

    /**
     * After close, run fails here with a NullPointerException, whereas TensorFlow Lite throws
     * IllegalStateException for a closed interpreter.
     */
    public void close() {
        model = null;
        graph = null;
    }

    /**
     * Both setters are ignored here, whereas in TensorFlow Lite they set how many threads run the
     * ops and whether the NNAPI delegate is used.
     */
    public void setNumThreads(int numThreads) {
    }

    public void setUseNNAPI(boolean useNNAPI) {
    }
}
