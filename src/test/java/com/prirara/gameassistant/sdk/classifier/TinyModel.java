/*
 * write builds the model bottom-up in one FlatBufferBuilder. Constant data buffers come first,
 * then tensors, operators and operator codes, then the subgraph and model tables, because the
 * builder needs every child object finished before the table that refers to it. The int offsets
 * returned by each create call link the pieces, while operators refer to tensors by their index in
 * the tensors array.
 */
package com.prirara.gameassistant.sdk.classifier;

import com.google.flatbuffers.FlatBufferBuilder;

import org.tensorflow.lite.schema.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Writes a tiny .tflite classifier: [1,size,size,3] -> MEAN(axes 1,2) -> FULLY_CONNECTED -> SOFTMAX. */
public class TinyModel {

    public static void write(File file, int size, float[][] weights, float[] bias) throws IOException {
        int n = bias.length;
        // Each class has one float weight per channel, so w needs n*12 bytes and b needs n*4. A
        // weights row with fewer than three entries throws ArrayIndexOutOfBoundsException here.
        ByteBuffer w = le(n * 12), b = le(n * 4);
        for (int i = 0; i < n; i++) {
            w.putFloat(weights[i][0]).putFloat(weights[i][1]).putFloat(weights[i][2]);
            b.putFloat(bias[i]);
        }
        FlatBufferBuilder f = new FlatBufferBuilder();
        // Buffer 0 is left empty, as the schema reserves it for tensors without constant data.
        // Input, mean, logits and scores therefore all point at it.
        int[] buffers = {Buffer.createBuffer(f, 0), data(f, le(8).putInt(1).putInt(2)), data(f, w), data(f, b)};
        // input, axes, mean, weights, bias, logits, scores
        int[] tensors = {tensor(f, 0, 1, size, size, 3), tensor(f, 1, 2), tensor(f, 0, 1, 3), tensor(f, 2, n, 3),
                tensor(f, 3, n), tensor(f, 0, 1, n), tensor(f, 0, 1, n)};
        // op takes the operator-code index, options type, options, output tensor, then the input
        // tensors. MEAN reads 0 and 1 into 2, FULLY_CONNECTED reads 2, 3 and 4 into 5, and SOFTMAX
        // reads 5 into 6 with beta 1. For example, a mean of (1, 0, 0) with weights
        // {{1,0,0},{-1,0,0}} and zero bias gives logits [1, -1] and scores of about [0.881,
        // 0.119].
        int[] ops = {op(f, 0, 0, 0, 2, 0, 1), op(f, 1, 0, 0, 5, 2, 3, 4),
                op(f, 2, BuiltinOptions.SoftmaxOptions, SoftmaxOptions.createSoftmaxOptions(f, 1f), 6, 5)};
        int[] codes = {BuiltinOperator.MEAN, BuiltinOperator.FULLY_CONNECTED, BuiltinOperator.SOFTMAX};
        for (int i = 0; i < codes.length; i++) {
            // The array is overwritten in place: each builtin enum value is read before its slot
            // is replaced by its OperatorCode offset. The code goes into both the deprecated byte
            // field and the int field, so a reader of either field sees the operator.
            codes[i] = OperatorCode.createOperatorCode(f, (byte) codes[i], 0, 1, codes[i]);
        }
        // Tensor.createShapeVector only writes an int vector, so it also serves for the subgraph's
        // input list [0] and output list [6].
        int graph = SubGraph.createSubGraph(f, f.createVectorOfTables(tensors), Tensor.createShapeVector(f, new int[] {0}),
                Tensor.createShapeVector(f, new int[] {6}), f.createVectorOfTables(ops), 0);
        // Schema version 3, with no description, metadata buffer, metadata or signatures.
        Model.finishModelBuffer(f, Model.createModel(f, 3, f.createVectorOfTables(codes),
                f.createVectorOfTables(new int[] {graph}), 0, f.createVectorOfTables(buffers), 0, 0, 0));
        Files.write(file.toPath(), f.sizedByteArray());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int data(FlatBufferBuilder f, ByteBuffer bytes) {
        // array() returns the whole backing array whatever the buffer's position, so buffers
        // filled with put need no flip.
        return Buffer.createBuffer(f, Buffer.createDataVector(f, bytes.array()));
    }

    // Buffer 1 holds the int32 axes, the rest are float32
    private static int tensor(FlatBufferBuilder f, int buffer, int... shape) {
        return Tensor.createTensor(f, Tensor.createShapeVector(f, shape), buffer == 1 ? TensorType.INT32 : TensorType.FLOAT32,
                buffer, 0, 0, false, 0, 0, false, 0);
    }

    private static int op(FlatBufferBuilder f, int code, int optionsType, int options, int out, int... in) {
        return Operator.createOperator(f, code, Tensor.createShapeVector(f, in), Tensor.createShapeVector(f, new int[] {out}),
                (byte) optionsType, options, 0, (byte) 0, 0, 0);
    }
}
