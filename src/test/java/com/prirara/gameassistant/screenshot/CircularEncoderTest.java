/*
 * Tests the video recorder behind ScreenCapManager. setVideoRecorder creates a display named
 * screen-recorder and an encoder thread named CircularEncoder, and saveVideo answers with a
 * completion broadcast that carries the file path and a status. setUp grants capture through
 * ScreenHost and sizes the screen to 1080 by 1920 for every test. tearDown resets the host and
 * then waits for the encoder thread, because that thread shuts down on its own.
 */
package com.prirara.gameassistant.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CircularEncoderTest {

    /**
     * Audio sample rate in Hz; with 16-bit mono it gives RATE * 2 bytes per second.
     */
    private static final int RATE = 8000;
    private final ScreenHost host = new ScreenHost();
    private Application app;
    private ScreenCapManager manager;
    private File file;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = ScreenCapManager.getInstance();
        manager.init(app, host.grant());
        manager.updateScreenSize(1080, 1920, null);
        file = new File(app.getCacheDir(), "clip.mp4");
    }

    @After
    public void tearDown() throws Exception {
        host.reset();
        // Robolectric clears a looper's queue after the test: let the encoder's shutdown run first.
        Thread encoder = encoderThread();
        if (encoder != null) encoder.join(5000);
    }

    /**
     * Finds the recorder's display by name; null means none exists, as after stopping.
     */
    private Display recorder() {
        for (Display display : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if ("screen-recorder".equals(display.getName())) return display;
        }
        return null;
    }

    /**
     * Searched by name among all live threads; null once the encoder has ended.
     */
    private static Thread encoderThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CircularEncoder")) return thread;
        }
        return null;
    }

    /**
     * Polls for up to about ten seconds, copying the list each round because the encoder thread
     * may add to it meanwhile.
     */
    private Intent completion() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if ("com.whkj.assist.game.video.complete".equals(intent.getAction())) return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no completion broadcast");
    }

    @Test
    public void recorderMakesEncoderAndDisplayAndStopShutsThemDown() throws Exception {
        // Width 360 on a 1080 by 1920 screen keeps the aspect ratio: 1920 * 360 / 1080 = 640.
        manager.setVideoRecorder(true, 360, false, RATE);
        Point size = new Point();
        recorder().getRealSize(size);
        assertEquals(new Point(360, 640), size);
        Thread encoder = encoderThread();
        assertNotNull(encoder);

        manager.setVideoRecorder(false, 360, false, RATE);
        assertNull(recorder());
        encoder.join(5000);
        assertFalse(encoder.isAlive());
    }

    @Test
    public void saveWithNothingBufferedReportsFailure() throws Exception {
        // Saving right after starting has no frames or audio to write, so the status is failure
        // and no file is made.
        manager.setVideoRecorder(true, 360, false, RATE);
        manager.saveVideo(file);
        Intent done = completion();
        assertEquals(file.getAbsolutePath(), done.getStringExtra("filePath"));
        assertEquals(CircularEncoder.STATUS_FAILED, done.getIntExtra("status", -1));
        assertFalse(file.exists());
    }

    @Test
    public void saveWritesOnlyTheLastSecondsOfAudio() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        // Every read fills the requested size with 7s, so the saved bytes can be checked one by
        // one; reads counts the calls.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                reads.incrementAndGet();
                for (int i = 0; i < size; i++) buffer.put((byte) 7);
                return size;
            }
        });
        manager.setVideoRecorder(true, 360, true, RATE);
        // 16-bit mono: wait until twice the buffer's seconds of sound have been read
        int bytes = CircularEncoder.BUFFER_SECONDS * RATE * 2;
        while (reads.get() * 512 < 2 * bytes) Thread.sleep(10);
        // The loop assumes 512 bytes per read. Having read twice the buffer's worth means the
        // oldest audio has already been dropped.
        manager.saveVideo(file);

        assertEquals(CircularEncoder.STATUS_SUCCESS, completion().getIntExtra("status", -1));
        byte[] saved = Files.readAllBytes(file.toPath());
        // The file holds only the buffered BUFFER_SECONDS of audio, within one 512-byte read, not
        // everything that was read.
        assertTrue(saved.length + " bytes", Math.abs(saved.length - bytes) <= 512);
        for (byte b : saved) assertEquals(7, b);
    }
}
