/*
 * Tests screen capture end to end. start grants a projection through ScreenHost and sizes the
 * capture, show draws a picture onto the manager's image reader, and the frame buffer and the
 * native fill calls are checked against that picture's pixels. ready counts the callback passed to
 * updateScreenSize. tearDown clears the screen offset and resets the host so the singleton manager
 * is rebuilt for the next test.
 */
package com.prirara.gameassistant.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;

import com.prirara.gameassistant.screenshot.egl.EglRender;
import com.prirara.gameassistant.sdk.base.FunctionNativeInterface;
import com.prirara.gameassistant.utils.ConsumerFlagHook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ScreenCapManagerTest {

    /**
     * BLUE is opaque blue in ARGB and marks pixels that a fill must leave untouched.
     */
    private static final int W = 32, H = 24, BLUE = 0xFF0000FF;
    private final ScreenHost host = new ScreenHost();
    private final ScreenCapManager manager = ScreenCapManager.getInstance();
    /**
     * Polled by the GL-path test while the capture callback writes it, hence volatile.
     */
    private volatile int ready;

    @After
    public void tearDown() {
        FunctionNativeInterface._setScreenOffset(0, 0, 0, 0);
        host.reset();
    }

    private static Bitmap picture(int seed) {
        // Random colours seeded per picture, with alpha forced to 255 so every pixel is opaque.
        int[] pixels = new Random(seed).ints(W * H).map(c -> c | 0xFF000000).toArray();
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    private static byte[] rgba(Bitmap picture) {
        ByteBuffer bytes = ByteBuffer.allocate(W * H * 4);
        // getPixel gives ARGB, and rotating left by 8 moves alpha to the end, so each pixel is
        // written as R,G,B,A bytes; for example, 0xFF112233 becomes 11 22 33 FF.
        for (int i = 0; i < W * H; i++) bytes.putInt(Integer.rotateLeft(picture.getPixel(i % W, i / W), 8));
        return bytes.array();
    }

    private void start(int width, int height) {
        manager.init(RuntimeEnvironment.getApplication(), host.grant());
        manager.updateScreenSize(width, height, context -> ready++);
    }

    @Test
    public void capturesTheShownScreenAndFillsBitmapsFromIt() {
        Bitmap first = picture(1), second = picture(2);
        start(W, H);
        host.show(first);
        assertArrayEquals(rgba(first), manager.getFrameBuffer());
        host.show(second);
        assertArrayEquals(rgba(second), manager.getFrameBuffer());
        // Showing the second picture does not run the ready callback again.
        assertEquals(1, ready);

        Bitmap region = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        // Fills from screen position (10, 6), so the result equals the 5 by 4 crop of the last
        // picture.
        FunctionNativeInterface._fillBitmapWithScreenBuffer(10, 6, region);
        assertTrue(Bitmap.createBitmap(second, 10, 6, 5, 4).sameAs(region));

        manager.release();
        region.eraseColor(BLUE);
        // After release, the fill leaves the bitmap unchanged.
        FunctionNativeInterface._fillBitmapWithScreenBuffer(0, 0, region);
        assertEquals(BLUE, region.getPixel(0, 0));
    }

    @Test
    public void screenOffsetMovesTheRegionAndPixelsOffTheFrameStay() {
        Bitmap screen = picture(3);
        start(W, H);
        host.show(screen);
        // With offset (4, 2), a request at (W - 7, H - 5) = (25, 19) reads from screen (29, 21).
        // Pixels past column 31 or row 23 are off the frame and keep BLUE, so only columns and
        // rows 0 to 2 of the region are filled.
        FunctionNativeInterface._setScreenOffset(4, 2, W, H);
        Bitmap region = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        region.eraseColor(BLUE);
        FunctionNativeInterface._fillBitmapWithScreenBuffer(W - 7, H - 5, region);
        assertEquals(screen.getPixel(W - 3, H - 3), region.getPixel(0, 0));
        assertEquals(screen.getPixel(W - 1, H - 1), region.getPixel(2, 2));
        assertEquals(BLUE, region.getPixel(3, 0));
        assertEquals(BLUE, region.getPixel(0, 3));
    }

    @Test
    public void meizuM2ETakesTheGlPath() throws Exception {
        // With this manufacturer and model set, the manager installs ConsumerFlagHook and captures
        // through an EglRender surface.
        ShadowBuild.setManufacturer("Meizu");
        ShadowBuild.setModel("M2 E");
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        start(metrics.widthPixels, metrics.heightPixels);
        assertTrue(getField(ConsumerFlagHook.getInstance(), "mInstalled"));

        // The virtual display appears on another thread, so the test polls for it for up to two
        // seconds.
        for (int i = 0; i < 200 && getField(manager, "mVirtualDisplay") == null; i++) Thread.sleep(10);
        EglRender render = getField(manager, "mEglRender");
        assertSame(render.getDecodeSurface(), ((VirtualDisplay) getField(manager, "mVirtualDisplay")).getSurface());

        // The device's part: SurfaceTexture's native side reports the mirror's frames (no GL here).
        WeakReference<SurfaceTexture> texture = new WeakReference<>(getField(render, "mSurfaceTexture"));
        // A frame event is posted every 10 ms until the ready callback has run once.
        for (int i = 0; i < 200 && ready == 0; i++) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, texture));
            Thread.sleep(10);
        }
        assertEquals(1, ready);

        // release must also end the render's thread.
        manager.release();
        Thread thread = getField(render, "mThread");
        thread.join(1000);
        assertFalse(thread.isAlive());
    }
}
