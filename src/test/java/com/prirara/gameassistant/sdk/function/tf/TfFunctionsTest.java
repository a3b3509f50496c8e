/*
 * Robolectric tests that run short Lua scripts against the tf_init, tf_classify and tf_close
 * script functions, using hand-built models and a fake screen. setUp writes models for 128x128 and
 * 64x64 input, a label file and a half-red, half-blue screen. tearDown closes the shared
 * classifier and resets the host, so each test starts with nothing loaded. Each test puts its
 * checks as Lua asserts inside one script and expects runScript to return null.
 */
package com.prirara.gameassistant.sdk.function.tf;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.prirara.gameassistant.screenshot.ScreenCapManager;
import com.prirara.gameassistant.screenshot.ScreenHost;
import com.prirara.gameassistant.sdk.classifier.ClassifierHolder;
import com.prirara.gameassistant.sdk.classifier.TinyModel;
import com.prirara.gameassistant.utils.ScriptManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TfFunctionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ScreenHost host = new ScreenHost();

    /** Screen 256x128: red left half, blue right half; the model says red for red, else blue. */
    @Before
    public void setUp() throws Exception {
        // Weights {1,0,0} and {-1,0,0} with zero bias make the red logit the mean of the first
        // channel and the blue logit its negative. The red class therefore wins exactly when that
        // mean is positive.
        TinyModel.write(tmp.newFile("model.tflite"), 128, new float[][]{{1, 0, 0}, {-1, 0, 0}}, new float[2]);
        TinyModel.write(tmp.newFile("model64.tflite"), 64, new float[][]{{1, 0, 0}, {-1, 0, 0}}, new float[2]);
        Files.writeString(tmp.newFile("labels.txt").toPath(), "red\nblue\n");
        int[] pixels = new int[256 * 128];
        // Index i lies in column i % 256 of a 256-wide row, so columns 0 to 127 are red and
        // columns 128 to 255 are blue. For example, i = 300 is column 44, which is red.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 256 < 128 ? 0xFFFF0000 : 0xFF0000FF;
        ScreenCapManager.getInstance().init(RuntimeEnvironment.getApplication(), host.grant());
        ScreenCapManager.getInstance().updateScreenSize(256, 128, null);
        host.show(Bitmap.createBitmap(pixels, 256, 128, Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() throws Exception {
        // The classifier is held statically, so it is closed after every test. Otherwise the next
        // test's first tf_init would be refused as a second init.
        ClassifierHolder.close();
        host.reset();
    }

    private void run(String... lines) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so run works only once per
        // test. The script names model.tflite and labels.txt bare because they sit in the same
        // folder.
        File script = tmp.newFile("test.lua");
        Files.writeString(script.toPath(), String.join("\n", lines));
        assertNull(ScriptManager.getInstance().runScript(script));
    }

    @Test
    public void scriptClassifiesRegionsOfTheScreen() throws Exception {
        // The first region covers columns 0 to 127 (red) and the second starts at column 128
        // (blue). After tf_close, classify returns no values at all and a new init is accepted.
        // The 64-input model is given a 128x128 region and must still see red.
        run("assert(tf_init('model.tflite', 'labels.txt', 128, 128) == true)",
                "local label, score = tf_classify({0, 0, 128, 128})",
                "assert(label == 'red' and score > 0.8, label)",
                "label, score = tf_classify({128, 0, 256, 128})",
                "assert(label == 'blue' and score > 0.8, label)",
                "tf_close()",
                "assert(select('#', tf_classify({0, 0, 128, 128})) == 0)",
                "assert(tf_init('model64.tflite', 'labels.txt', 64, 64) == true)",
                "assert(tf_classify({0, 0, 128, 128}) == 'red')");
    }

    @Test
    public void secondInitIsRefusedExclusionsAreBlackAndBadRegionsAnswerNothing() throws Exception {
        // A missing model file gives false, and a second init while a model is loaded is refused
        // as well. The exclusion covers rows 0 to 95 of the red region, three quarters of it, and
        // the test expects the answer to turn blue. A number in place of a region table returns no
        // values.
        run("assert(tf_init('missing.tflite', 'labels.txt', 128, 128) == false)",
                "assert(tf_init('model.tflite', 'labels.txt', 128, 128) == true)",
                "assert(tf_init('model.tflite', 'labels.txt', 128, 128) == false)",
                "assert(tf_classify({0, 0, 128, 128}, {{0, 0, 128, 96}}) == 'blue')",
                "assert(select('#', tf_classify(42)) == 0)");
    }
}
