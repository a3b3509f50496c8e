package com.prirara.gameassistant.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.prirara.gameassistant.sdk.base.FunctionNativeInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenCapManagerTest {

    private static final int W = 32, H = 24;
    private final ScreenHost host = new ScreenHost();
    private int ready;

    @After
    public void tearDown() throws Exception {
        FunctionNativeInterface._setScreenOffset(0, 0, 0, 0);
        host.reset();
    }

    private static Bitmap picture(int seed) {
        int[] pixels = new int[W * H];
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | (i * seed * 2654435) & 0xFFFFFF;
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    private static byte[] rgba(Bitmap picture) {
        byte[] bytes = new byte[W * H * 4];
        for (int i = 0; i < W * H; i++) {
            int c = picture.getPixel(i % W, i / W);
            bytes[i * 4] = (byte) (c >> 16);
            bytes[i * 4 + 1] = (byte) (c >> 8);
            bytes[i * 4 + 2] = (byte) c;
            bytes[i * 4 + 3] = (byte) (c >> 24);
        }
        return bytes;
    }

    private void startCapture(Bitmap screen) throws Exception {
        ScreenCapManager.getInstance().init(RuntimeEnvironment.getApplication(), host.grant());
        ScreenCapManager.getInstance().updateScreenSize(W, H, context -> ready++);
        host.show(screen);
    }

    @Test
    public void capturesTheShownScreenAndFillsBitmapsFromIt() throws Exception {
        Bitmap first = picture(1), second = picture(7);
        startCapture(first);
        assertArrayEquals(rgba(first), ScreenCapManager.getInstance().getFrameBuffer());
        host.show(second);
        assertArrayEquals(rgba(second), ScreenCapManager.getInstance().getFrameBuffer());
        assertEquals(1, ready);

        Bitmap region = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        FunctionNativeInterface._fillBitmapWithScreenBuffer(10, 6, region);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 5; x++) assertEquals(second.getPixel(10 + x, 6 + y), region.getPixel(x, y));

        ScreenCapManager.getInstance().release();
        region.eraseColor(0xFF0000FF);
        FunctionNativeInterface._fillBitmapWithScreenBuffer(0, 0, region);
        assertEquals(0xFF0000FF, region.getPixel(0, 0));
    }

    @Test
    public void screenOffsetMovesTheRegionAndPixelsOffTheFrameStay() throws Exception {
        Bitmap screen = picture(3);
        startCapture(screen);
        FunctionNativeInterface._setScreenOffset(4, 2, W, H);
        Bitmap region = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        region.eraseColor(0xFF0000FF);
        FunctionNativeInterface._fillBitmapWithScreenBuffer(W - 7, H - 5, region);
        assertEquals(screen.getPixel(W - 3, H - 3), region.getPixel(0, 0));
        assertEquals(screen.getPixel(W - 1, H - 1), region.getPixel(2, 2));
        assertEquals(0xFF0000FF, region.getPixel(3, 0));
        assertEquals(0xFF0000FF, region.getPixel(0, 3));
    }

    @Test
    public void scriptIdRoundTrips() {
        FunctionNativeInterface._setScriptId("script-42");
        assertEquals("script-42", FunctionNativeInterface._getScriptId());
    }
}
