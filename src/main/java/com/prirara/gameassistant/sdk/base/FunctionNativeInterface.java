/*
 * Static bridge between the script engine and the native library loaded when the class
 * initializes. It plays headerless PCM audio files on a background thread, copies a script
 * resource's pixels into an int array, wakes threads waiting on the GhostEngineHolder class
 * monitor, forwards buff-change events to the game-data handle, and passes display size and
 * direction to native code. The native declarations at the end depend on that library load.
 */
package com.prirara.gameassistant.sdk.base;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;

import com.prirara.gameassistant.core.client.EngineLocator;
import com.prirara.gameassistant.core.ghost.EngineEventDispatcher;
import com.prirara.gameassistant.core.ghost.GhostEngineHolder;
import com.prirara.gameassistant.core.ghost.handle.GameDataAcquireHandle;
import com.prirara.gameassistant.utils.GameDockFileUtils;
import com.prirara.gameassistant.utils.LocalBitmapLoader;
import com.prirara.gameassistant.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class FunctionNativeInterface {

    static {
        System.loadLibrary("gamedock");
    }

    /**
     * Most recently started player; a new play request asks it to stop before replacing it.
     */
    private static AudioPlayThread sOldThread;


    /**
     * Streams a 16-bit mono PCM file to an AudioTrack in 1024-byte chunks until the file is
     * exhausted or stopPlay is called.
     */
    public static class AudioPlayThread extends Thread {
        /**
         * Volatile so a stopPlay call from another thread is seen by the read loop.
         */
        private volatile boolean stopRequested = false;
        private String filePath = null;
        private int sampleRate = 44100; // Hz
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        public AudioPlayThread(String filePath, int sampleRate) {
            this.filePath = filePath;
            this.sampleRate = sampleRate;
        }

        @Override
        public void run() {
            // Sized to the platform minimum for this rate and format; streaming mode takes data as
            // it is written.
            int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    audioFormat);
            AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM);

            mAudioTrack.play();

            int readSize = 0;
            byte[] pcmData = new byte[1024];
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (fileInputStream != null) {
                try {
                    Logger.dd("AudioTrackThread start write to audiotrack!");
                    // Checked before each chunk, so a stop request takes effect after at most one
                    // more 1024-byte write.
                    while (fileInputStream.available() > 0 && !stopRequested) {
                        readSize = fileInputStream.read(pcmData);
                        mAudioTrack.write(pcmData, 0, readSize);
                    }
                    Logger.dd("AudioTrackThread end write to audiotrack!");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached on every path, including when the file could not be opened and nothing was
            // written.
            mAudioTrack.release();
        }

        public void stopPlay() {
            stopRequested = true;
        }
    }


    public static void audioTrackPlay(String filePath, int sampleRate) {
        Logger.dd("audioTrackPlay start");
        if (TextUtils.isEmpty(filePath)) {
            Logger.dd("audioTrackPlay fileName isEmpty");
        } else {
            // The old thread is only asked to stop, not joined, so its last chunk may briefly
            // overlap the new playback.
            if (sOldThread != null) {
                sOldThread.stopPlay();
            }
            sOldThread = new AudioPlayThread(filePath, sampleRate);
            sOldThread.start();
        }
    }

    /**
     * 获取一个脚本资源的像素点
     *
     * @param resName 脚本资源名
     * @return 输出一个二维数组: {{度量x, y}, 像素点}
     */
    public static int[][] getBitmapColors(String resName) {
        int[][] results = null;
        if (!TextUtils.isEmpty(resName)) {
            // Resource names are relative to the script resource prefix.
            String fullName = GameDockFileUtils.getScriptResPrefix() + resName;
            Bitmap bitmap = LocalBitmapLoader.getInstance().getLocalBitmap(fullName);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Construct return data
            results = new int[][]{
                    { width, height }, new int[width * height]
            };
            // Row-major ARGB copy with stride width, so pixel (x, y) lands at y * width + x, e.g.
            // (1, 2) in a 4-wide image is index 9.
            bitmap.getPixels(results[1], 0, width, 0, 0, width, height);
            bitmap.recycle();
        }

        // Null when resName is null or empty.
        return results;
    }

    public static void notifyAudioFileReadResult(){
        // Wakes every thread waiting on the GhostEngineHolder class monitor; waiters must wait on
        // that same object to be woken.
        synchronized (GhostEngineHolder.class){
            GhostEngineHolder.class.notifyAll();
        }
    }

    /**
     * buff!
     *
     * @param type 0: blue, 1: red;
     * @param side 0: our, 1: enemy
     */
    public static void notifyWZBufferChanged(int type, int side) {
        Logger.d("GameDocker", String.format("buff!type: %s, side : %s", type == 0 ? "blue" : "red", side == 0 ? "our" : "enemy"));
        GameDataAcquireHandle handle = (GameDataAcquireHandle) EngineEventDispatcher.getEventHandle("action_acquire_game_data");
        // Color is 0 for blue and 1 for red, side 0 for our side and 1 for enemy, matching the log
        // line above.
        HashMap data = new HashMap<>();
        data.put("color", type);
        data.put("side", side);
        handle.addGameData("action_wzry_rbbuff,", data);
    }


    public static void updateDisplayInfo() {
        int[] displaySize = EngineLocator.getGEngineInstance().getScreenSize(true);
        int displayDirection = EngineLocator.getGEngineInstance().getScreenDirection();
        // Native code receives the width and height from getScreenSize(true), followed by the
        // screen direction.
        _setDisplayInfo(displaySize[0], displaySize[1], displayDirection);
    }

    public static native void _updateJNIEnv();

    public static native void _releaseJNIImageRef();

    /**
     * The classifier calls this with a region's left and top and an ARGB_8888 bitmap the size of
     * that region, then reads the bitmap's pixels.
     */
    public static native void _fillBitmapWithScreenBuffer(int left, int top, Bitmap bitmap);

    public static native void _setImageInfo(int width, int height, int pixelStride, int rowStride, int size);

    public static native void _setDisplayInfo(int width, int height, int direction);

    public static native void _setScriptId(String scriptId);

    public static native String _getScriptId();

    public static native void _setScreenScaleRatio(double ratioX, double ratioY, int direction);

    public static native void _resetScreenScale();

    public static native void _setScreenOffset(int offsetX, int offsetY, int screenWidth, int screenHeight);
}
