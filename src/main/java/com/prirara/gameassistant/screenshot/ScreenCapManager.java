/*
 * Lazily created singleton that mirrors the default display through MediaProjection and keeps the
 * latest RGBA frame in frameBuffer for callers and native code. init must come first: it stores
 * the context and the permission result intent. updateScreenSize with new dimensions then tears
 * everything down and calls updateDisplay. updateDisplay starts a handler thread and feeds either
 * an ImageReader or, for listed models, an EglRender thread. getFrameBuffer raises mNeedCapture
 * and waits on imageLocker until a frame callback copies pixels and calls notifyAll.
 * setVideoRecorder adds a second virtual display that feeds a CircularEncoder, sized from the
 * current screen dimensions.
 */
package com.prirara.gameassistant.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.prirara.gameassistant.screenshot.egl.EglRender;
import com.prirara.gameassistant.sdk.base.FunctionNativeInterface;
import com.prirara.gameassistant.utils.ConsumerFlagHook;
import com.prirara.gameassistant.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 将屏幕变成一个合适大小的位图
 */
public class ScreenCapManager {

    private static final String TAG = "ScreenCapManager";

    /**
     * maxImages for the ImageReader. acquireLatestImage needs at least two slots to be able to
     * drop stale frames.
     */
    public static final int MAX_IMAGES_SIZE = 3;

    private Context mContext;
    /**
     * Permission result intent. getMediaProjection passes it with result code -1, the value of
     * Activity.RESULT_OK.
     */
    private Intent mediaProjectionData;
    private MediaProjection mMediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay mVirtualDisplay;
    private VirtualDisplay mVirtualDisplay4Encoder;
    private HandlerThread handlerThread;
    private Handler imageReaderHandler;
    private CircularEncoder mCircEncoder;

    private boolean init = false;
    private ByteBuffer imageByteBuffer;

    /**
     * Monitor shared by getFrameBuffer, the frame callbacks and release. Waiters on it are woken
     * by notifyAll after each frame.
     */
    private final Object imageLocker = new Object();

    private static ScreenCapManager instance;
    /**
     * Written on the caller's thread in getFrameBuffer and read on the handler thread, hence
     * volatile.
     */
    private volatile boolean mNeedCapture = false;
    /**
     * True from display setup until the first frame arrives. That frame allocates frameBuffer,
     * passes the image geometry to the native side and fires the ready callback.
     */
    private boolean mFirstCapture = false;
    private EglRender mEglRender = null;

    /**
     * Overwritten in place by every copy. getFrameBuffer returns this same array, so its contents
     * can change after the call returns.
     */
    private byte[] frameBuffer = null;

    private ScreenCapManager() {
    }

    public static ScreenCapManager getInstance() {
        if (instance == null) {
            synchronized (ScreenCapManager.class) {
                if (instance == null)
                    instance = new ScreenCapManager();
            }
        }
        return instance;
    }

    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Compared exactly against the "MANUFACTURER MODEL" string that init builds. A match selects
     * the EGL path in updateDisplay.
     */
    private String[] SpecialManufactures = {"Meizu M2 E"};

    public interface ScreenReadyCallback {
        void onScreenReady(Context context);
    }

    /**
     * 获取到截屏权限
     */
    private MediaProjection getMediaProjection() {
        // Created once and cached until release stops it. It needs mContext and
        // mediaProjectionData from init, and returns null when the system service is unavailable.
        if (mMediaProjection == null) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager == null) {
                return null;
            }
            mMediaProjection = mediaProjectionManager.getMediaProjection(-1, mediaProjectionData);
        }
        return mMediaProjection;
    }

    /**
     * wait releases imageLocker, so a frame callback can take the lock, copy pixels and notifyAll.
     * If no frame arrives within one second, the previous contents come back, or null before any
     * frame. Interrupts are swallowed.
     */
    public byte[] getFrameBuffer() {
        synchronized (imageLocker) {
            mNeedCapture = true;
            if (mEglRender != null) mEglRender.notifyUserScreenShot();

            try {
                imageLocker.wait(1000);
            } catch (InterruptedException ex) {

            }

            mNeedCapture = false;
        }
        return frameBuffer;
    }

    public void init(Context applicationContext, Intent intent) {
        // Only the first call has effect. release never clears init, so later calls with a new
        // intent are ignored.
        if (init) {
            return;
        }
        init = true;
        mContext = applicationContext.getApplicationContext();
        mediaProjectionData = intent;
        manufacture = Build.MANUFACTURER + " " + Build.MODEL;
        Logger.d(TAG, "[ScreenCapManager] manufacture = " + manufacture);
        Logger.d(TAG, "[ScreenCapManager] init data...");
    }

    public boolean isInit() {
        return init;
    }

    public void release() {
        // Runs under imageLocker so the reader is never closed while a frame copy holds the lock.
        synchronized (imageLocker) {

            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }

            if (imageReaderHandler != null) {
                imageReaderHandler.removeCallbacksAndMessages(null);
            }

            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
                Logger.d(TAG, "[ScreenCapManager]mMediaProjection stop");
            }

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
                Logger.d(TAG, "[ScreenCapManager]mVirtualDisplay release");
            }

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
                Logger.d(TAG, "[ScreenCapManager] imageReader close");
            }

            if (mEglRender != null) {
                mEglRender.stop();
            }

            if (mCircEncoder != null) {
                mCircEncoder.shutdown();
                mCircEncoder = null;
            }

            if (mVirtualDisplay4Encoder != null) {
                mVirtualDisplay4Encoder.release();
                mVirtualDisplay4Encoder = null;
            }

        }

        // Zero dimensions make the next updateScreenSize see a change, so it always rebuilds.
        mScreenWidth = 0;
        mScreenHeight = 0;
        FunctionNativeInterface._releaseJNIImageRef();
        frameBuffer = null;
        System.gc();
    }

    private String manufacture = null;

    public void saveVideo(File file) {
        if (mCircEncoder != null) {
            mCircEncoder.saveVideo(file);
        }
    }

    /**
     * heightFraction sets the length of the shorter video side. Example: on a 1080x1920 screen
     * with heightFraction 720, intervalY is 1.5 and the video is 720x1280. The bitrate is then
     * 720*1280*30*0.07 = 1,935,360. This reads mScreenWidth and mScreenHeight, so it must follow
     * updateScreenSize.
     */
    public void setVideoRecorder(boolean needRecord, int heightFraction, boolean needAudio, int sampleRate) {

        if (needRecord) {
            // If an encoder already exists, the call does nothing and keeps the old size, bitrate
            // and audio settings.
            if (mCircEncoder != null) return;
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return;
            MediaProjection mediaProjection = getMediaProjection();
            if (mediaProjection == null) return;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenDpi = displayMetrics.densityDpi;
            int min = mScreenWidth > mScreenHeight ? mScreenHeight : mScreenWidth;
            double intervalY = (float) min / heightFraction;
            int videoWidth = (int) (mScreenWidth / intervalY);
            int videoHeight = (int) (mScreenHeight / intervalY);
            int bitrate = (int) ((videoWidth * videoHeight) * 30 * 0.07);//流畅：(宽*高)*帧率*0.07
            try {
                mCircEncoder = new CircularEncoder(videoWidth, videoHeight, bitrate, 30, sampleRate, needAudio, new CircularEncoder.EncoderCallback() {

                    @Override
                    public void bufferStatus(long totalTime) {

                    }

                    @Override
                    public void fileSaveComplete(File file, int status) {
                        // Tells other components that a saved clip is ready, passing its absolute
                        // path and status.
                        Logger.dd("file  %s, save status L %d", file.getPath(), status);
                        Intent i = new Intent();
                        i.setAction("com.whkj.assist.game.video.complete");
                        i.putExtra("filePath", file.getAbsolutePath());
                        i.putExtra("status", status);
                        mContext.sendBroadcast(i);
                    }
                });
            } catch (IOException ex) {
                Logger.ee(ex);
                return;
            }

            if (mVirtualDisplay4Encoder == null) {
                mVirtualDisplay4Encoder = mediaProjection.createVirtualDisplay("screen-recorder", videoWidth, videoHeight, screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mCircEncoder.getInputSurface(), null, null);
            }

            mCircEncoder.startRecord();
        } else {
            // Stopping shuts down the encoder before releasing the display that feeds its surface.
            if (mCircEncoder == null) return;
            mCircEncoder.shutdown();
            mCircEncoder = null;
            if (mVirtualDisplay4Encoder != null) {
                mVirtualDisplay4Encoder.release();
                mVirtualDisplay4Encoder = null;
            }
        }
    }

    public void updateScreenSize(int width, int height, ScreenReadyCallback readyCallback) {

        // Unchanged dimensions do nothing. Changed dimensions release everything, including the
        // MediaProjection, which getMediaProjection later recreates from the stored intent.
        if (mScreenWidth != width || mScreenHeight != height) {
            Logger.d(TAG, "[ScreenCapManager] updateScreenSize w:" + width + " h:" + height);

            release();

            mScreenWidth = width;
            mScreenHeight = height;

            updateDisplay(readyCallback);
        }
    }

    private void updateDisplay(final ScreenReadyCallback readyCallback) {

        // Started first because both capture paths deliver frames on this thread.
        handlerThread = new HandlerThread("ImageReaderHandler");
        handlerThread.start();

        imageReaderHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {

                        // Sent by the EGL path. Its first frame assumes tightly packed RGBA: for
                        // 1080x1920 that is 8,294,400 bytes with a row stride of 4320. buffer.get
                        // copies exactly frameBuffer.length bytes and throws
                        // BufferUnderflowException if fewer remain.
                        case 0x00:
                            ByteBuffer buffer = (ByteBuffer) msg.obj;
                            if (mFirstCapture) {
                                frameBuffer = new byte[mScreenWidth * mScreenHeight * 4];
                                FunctionNativeInterface._setImageInfo(mScreenWidth, mScreenHeight, 4, mScreenWidth * 4, mScreenWidth * mScreenHeight * 4);
                                if (readyCallback != null) {
                                    Logger.i(TAG, "[ScreenCapManager] onScreenReady");
                                    readyCallback.onScreenReady(mContext);
                                }
                                mFirstCapture = false;
                            }
                            buffer.get(frameBuffer);

                            synchronized (imageLocker) {
                                imageLocker.notifyAll();
                            }
                            break;

                    }

                }
            }
        };

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Returning here leaves the handler thread running with no display attached, so
        // getFrameBuffer times out.
        if (windowManager == null) return;

        MediaProjection mediaProjection = getMediaProjection();
        if (mediaProjection == null) return;


        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenDpi = displayMetrics.densityDpi;
        boolean isSpecial = false;
        for (String manufacture : SpecialManufactures) {
            if (TextUtils.equals(manufacture, this.manufacture)) {
                isSpecial = true;
            }
        }

        if (!isSpecial) {
            if (imageReader == null) {
                // Set before any frame can arrive, so the first frame is copied even when no
                // caller is waiting.
                mFirstCapture = true;
                imageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, MAX_IMAGES_SIZE);
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        synchronized (imageLocker) {
                            Image image = null;
                            try {
                                // acquireLatestImage discards older queued images. Any exception
                                // is swallowed and leaves image null.
                                image = reader.acquireLatestImage();
                            } catch (Exception ex) {
                            }

                            // A frame that nobody asked for, arriving after the first, is closed
                            // without copying, but waiters are still notified.
                            if (mNeedCapture || mFirstCapture) {
                                ByteBuffer buffer = null;
                                if (image != null) {
                                    Image.Plane plane = image.getPlanes()[0];
                                    buffer = plane.getBuffer();
                                    imageByteBuffer = buffer;
                                    // Sized from buffer.capacity() and described with the plane's
                                    // real pixel and row strides, so any row padding beyond
                                    // width*4 is kept.
                                    if (mFirstCapture || frameBuffer == null) {
                                        frameBuffer = new byte[buffer.capacity()];
                                        FunctionNativeInterface._setImageInfo(image.getWidth(), image.getHeight(), plane.getPixelStride(), plane.getRowStride(), buffer.capacity());
                                    }
                                    buffer.get(frameBuffer);
                                }
                                if (mFirstCapture) {
                                    if (readyCallback != null) {
                                        Logger.i(TAG, "[ScreenCapManager] onScreenReady");
                                        readyCallback.onScreenReady(mContext);
                                    }
                                    mFirstCapture = false;
                                }
                            }

                            imageLocker.notifyAll();
                            // Closing returns the image to the reader. Without it, the three slots
                            // fill up and no further frames are delivered.
                            if (image != null) {
                                image.close();
                            }
                        }
                    }
                }, imageReaderHandler);
            }

            if (mVirtualDisplay == null) {
                mVirtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", mScreenWidth, mScreenHeight, screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }
        } else {
            // Frames come back through onCutScreen and message 0x00 instead of an ImageReader.
            mFirstCapture = true;
            ConsumerFlagHook.getInstance().installHook();
            new EglRenderThread(displayMetrics).start();
        }

        Logger.d(TAG, "[ScreenCapManager|initVirtualDisplay] VirtualDisplay created..");
    }

    final private class EglRenderThread extends Thread {

        private DisplayMetrics metrics;

        EglRenderThread(DisplayMetrics metrics) {
            this.metrics = metrics;
        }

        @Override
        public void run() {
            // The renderer is sized from the display metrics, while the virtual display below uses
            // mScreenWidth and mScreenHeight.
            mEglRender = new EglRender(metrics.widthPixels, metrics.heightPixels);
            mEglRender.setCallBack(new EglRender.FrameCallback() {
                @Override
                public void onUpdate() {
                }

                @Override
                public void onCutScreen(ByteBuffer buffer) {
                    // Hands the buffer to the handler thread, which reads it after this callback
                    // has returned.
                    imageReaderHandler.obtainMessage(0x00, buffer).sendToTarget();
                }
            });

            if (mVirtualDisplay == null) {
                // Reads the mMediaProjection field directly. updateDisplay has already populated
                // it through getMediaProjection before starting this thread.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror", mScreenWidth, mScreenHeight,
                        metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mEglRender.getDecodeSurface(), null, null);
            }

            // Started only after the virtual display is attached to its decode surface.
            mEglRender.start();
        }
    }

}
