/*
 * Plays the device side of screen capture for tests. grant builds the permission result with a
 * projection binder and turns off one compatibility change, show draws pictures into
 * ScreenCapManager's image reader, and reset undoes both. It reaches imageReader and imageLocker
 * by reflection and holds imageLocker while drawing, so frames and the manager's reads never
 * overlap. One daemon thread per reader keeps reposting the current picture until the manager
 * stops holding that reader.
 */
package com.prirara.gameassistant.screenshot;

import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.ActivityOptions.LaunchCookie;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.locks.LockSupport;

/** Plays the device for screen capture: grants the projection, shows pictures on the mirror. */
public class ScreenHost {

    // NATIVE images hold B,G,R,A: drawing with R and B swapped leaves a device's R,G,B,A.
    private static final Paint SWAP_RB = new Paint();

    static {
        // Rows give output R, G, B, A in turn: R takes input B, B takes input R, and G and A pass
        // through.
        SWAP_RB.setColorFilter(new ColorMatrixColorFilter(new float[]{
                0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0}));
    }

    /**
     * The delegate in place before grant, restored by reset; it stays null if grant never ran.
     */
    private Compatibility.BehaviorChangeDelegate mCompat;
    /**
     * The reader a display thread already serves, so show starts one thread per reader.
     */
    private ImageReader mReader;
    /**
     * The picture the display thread redraws; it is only set while the lock is held.
     */
    private Bitmap mPicture;

    /** The screen-capture permission's result, as the system hands it to the app. */
    public Intent grant() {
        mCompat = Compatibility.getBehaviorChangeDelegate();
        // A device asks for a registered callback (change 269849258) only from apps targeting 34+.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // Every other change keeps the previous delegate's answer.
                return changeId != 269849258L && mCompat.isChangeEnabled(changeId);
            }
        });
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        return new Intent().putExtras(extras);
    }

    /** Shows the picture on ScreenCapManager's mirror; returns once a frame of it is posted. */
    public void show(Bitmap picture) {
        final ScreenCapManager manager = ScreenCapManager.getInstance();
        final Object locker = getField(manager, "imageLocker");
        synchronized (locker) {
            final ImageReader reader = getField(manager, "imageReader");
            mPicture = picture;
            // A new reader, as after a fresh updateScreenSize, has two images taken and gets its
            // own display thread; for the same reader, show only redraws.
            if (reader != mReader) {
                // acquireLatestImage only returns while maxImages - 1 images are held elsewhere.
                reader.acquireNextImage();
                reader.acquireNextImage();
                mReader = reader;
                Thread display = new Thread(() -> { // a live display redraws every 20 ms
                    while (post(manager, locker, reader)) LockSupport.parkNanos(20000000);
                });
                display.setDaemon(true);
                display.start();
            }
            // The direct post makes the frame available at once instead of after up to 20 ms from
            // the display thread.
            post(manager, locker, reader);
        }
    }

    private boolean post(ScreenCapManager manager, Object locker, ImageReader reader) {
        synchronized (locker) {
            // Once the manager's field no longer holds this reader, the method returns false and
            // the display thread's loop ends.
            if (getField(manager, "imageReader") != reader) return false;
            Canvas canvas = reader.getSurface().lockHardwareCanvas();
            canvas.drawBitmap(mPicture, 0, 0, SWAP_RB);
            reader.getSurface().unlockCanvasAndPost(canvas);
            return true;
        }
    }

    /** Releases the capture and drops the manager, so the next test starts from a new one. */
    public void reset() {
        ScreenCapManager.getInstance().release();
        // Clearing the static instance makes getInstance build a new manager.
        ReflectionHelpers.setStaticField(ScreenCapManager.class, "instance", null);
        if (mCompat != null) Compatibility.setBehaviorChangeDelegate(mCompat);
    }

    /**
     * Reports a valid projection that can capture video but not audio or secure video, returns
     * display flags unchanged, and ignores callbacks and launch settings.
     */
    private static class Projection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) { }
        public void stop() { }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) { }
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(LaunchCookie cookie) { }
        public void setTaskId(int taskId) { }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
