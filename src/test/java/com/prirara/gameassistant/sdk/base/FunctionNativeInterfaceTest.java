/*
 * Robolectric tests that call FunctionNativeInterface's static entry points and check their
 * effects through Android shadows and plain Java monitors. The effects checked are PCM reaching an
 * AudioTrack, a picture read beside the running script, an engine thread being woken and a
 * game-data broadcast. Playback and the engine thread run off the test thread, so the tests use
 * latches and bounded waits rather than fixed sleeps. The audio test blocks the shadow's write
 * callback to hold the first playback partway through a chunk, so the order of its calls matters.
 */
package com.prirara.gameassistant.sdk.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.prirara.gameassistant.core.ghost.GhostEngineHolder;
import com.prirara.gameassistant.utils.ScriptManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class FunctionNativeInterfaceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a temporary file of size bytes that all equal value. The audio test tells the two
     * playbacks apart only by that byte, so each file must use a different value.
     */
    private File pcm(int size, byte value) throws Exception {
        byte[] data = new byte[size];
        Arrays.fill(data, value);
        return Files.write(tmp.newFile().toPath(), data).toFile();
    }

    /**
     * Counts how often value occurs, so the test can measure how much of each file reached the
     * AudioTrack however the writes of the two playbacks interleave.
     */
    private static int count(byte[] bytes, byte value) {
        int n = 0;
        for (byte b : bytes) if (b == value) n++;
        return n;
    }

    @Test
    public void pcmReachesAudioTrackAndANewPlayStopsTheOldOne() throws Exception {
        File first = pcm(64 * 1024, (byte) 1);
        File second = pcm(3000, (byte) 2);
        // firstChunk proves that the first playback is inside a write. secondStarted holds that
        // write's callback until the second play has been requested, so the stop has a playback in
        // progress to end.
        CountDownLatch firstChunk = new CountDownLatch(1);
        CountDownLatch secondStarted = new CountDownLatch(1);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            heard.write(data, 0, data.length);
            // Only chunks of the first file start with 1. Blocking here stalls that playback's
            // writing thread, while chunks of the second file pass straight through.
            if (data[0] == 1) {
                firstChunk.countDown();
                try {
                    secondStarted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // A play with an empty path comes first and must return without throwing, or the test
            // fails here.
            FunctionNativeInterface.audioTrackPlay("", 44100);
            FunctionNativeInterface.audioTrackPlay(first.getPath(), 44100);
            // Waiting here ensures that the next play call happens while the first playback is
            // stuck inside its first write.
            assertTrue(firstChunk.await(5, TimeUnit.SECONDS));
            FunctionNativeInterface.audioTrackPlay(second.getPath(), 44100);
            secondStarted.countDown();
            // Playback runs on another thread, so this polls up to 100 times at 50 ms, about 5
            // seconds, until all 3000 bytes of the second file have been heard.
            for (int i = 0; i < 100 && count(heard.toByteArray(), (byte) 2) < 3000; i++) {
                Thread.sleep(50);
            }
            // Exactly 3000 shows that the second file played once and in full.
            assertEquals(3000, count(heard.toByteArray(), (byte) 2));
            // The first play stopped after the chunk it was writing.
            assertEquals(1024, count(heard.toByteArray(), (byte) 1));
        } finally {
            // The listener is registered on ShadowAudioTrack statically, so it is removed even
            // when an assertion fails; otherwise it would keep collecting audio in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void pictureBesideTheRunningScriptGivesItsSizeAndPixels() throws Exception {
        File script = tmp.newFile("s.lua");
        // An empty script is run so that the bare name pic.png below is looked up beside it, in
        // the temporary root. The test expects runScript to return null.
        assertNull(ScriptManager.getInstance().runScript(script));
        // A 2x1 ARGB picture, red then blue. PNG is lossless, so the exact colours can be compared
        // after decoding.
        Bitmap picture = Bitmap.createBitmap(new int[]{0xFFFF0000, 0xFF0000FF}, 2, 1, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "pic.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The expected result has two rows: row 0 holds the width and height, and row 1 holds the
        // ARGB pixels in row order.
        int[][] colors = FunctionNativeInterface.getBitmapColors("pic.png");
        assertArrayEquals(new int[]{2, 1}, colors[0]);
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF}, colors[1]);
        assertNull(FunctionNativeInterface.getBitmapColors(""));
    }

    @Test
    public void audioFileReadResultWakesAWaitingEngineThread() throws Exception {
        CountDownLatch waiting = new CountDownLatch(1);
        // Stands in for an engine thread that is parked on the GhostEngineHolder.class monitor.
        Thread engine = new Thread(() -> {
            synchronized (GhostEngineHolder.class) {
                waiting.countDown();
                try {
                    GhostEngineHolder.class.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        engine.start();
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        // This empty block can be entered only once the engine thread has released the monitor
        // inside wait(). That ordering keeps the notification below from arriving before the wait
        // and being lost.
        synchronized (GhostEngineHolder.class) {
            // The engine thread holds the monitor until it waits.
        }
        FunctionNativeInterface.notifyAudioFileReadResult();
        // join gives up after 5 seconds. A dead thread shows that its untimed wait was ended by a
        // notification on GhostEngineHolder.class.
        engine.join(5000);
        assertFalse(engine.isAlive());
    }

    @Test
    public void buffChangeIsBroadcastAsGameData() {
        FunctionNativeInterface.notifyWZBufferChanged(1, 0);
        // Robolectric records every broadcast sent through the application. The last one is taken
        // because earlier code may have broadcast as well.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("action_acquire_game_data", intent.getAction());
        assertEquals("action_wzry_rbbuff,", intent.getStringExtra("action"));
        // The first argument is expected back as color and the second as side.
        HashMap<String, Integer> data = new HashMap<>();
        data.put("color", 1);
        data.put("side", 0);
        assertEquals(data, intent.getSerializableExtra("data"));
    }
}
