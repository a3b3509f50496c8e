package com.prirara.gameassistant.screenshot;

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

import java.lang.reflect.Field;

/**
 * Test support that plays the device for screen capture: it grants the projection and shows
 * pictures as the mirrored screen, redrawn every 20 ms like a live display.
 */
public class ScreenHost {

    // A device enforces "register a callback before capture" only for apps targeting 34+.
    private static final long CALLBACK_CHECK = 269849258L;
    // NATIVE images hold B,G,R,A: drawing with R and B swapped leaves R,G,B,A in the frame.
    private static final Paint SWAP_RB = new Paint();

    static {
        SWAP_RB.setColorFilter(new ColorMatrixColorFilter(new float[]{
                0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0}));
    }

    private Compatibility.BehaviorChangeDelegate mCompat;
    private ImageReader mReader;
    private Bitmap mPicture;

    /** The screen-capture permission's result, as the system hands it to the app. */
    public Intent grant() {
        mCompat = Compatibility.getBehaviorChangeDelegate();
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != CALLBACK_CHECK && mCompat.isChangeEnabled(changeId);
            }
        });
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        return new Intent().putExtras(extras);
    }

    /** Shows the picture on the mirrored screen; returns once a frame of it is posted. */
    public void show(Bitmap picture) throws Exception {
        ScreenCapManager manager = ScreenCapManager.getInstance();
        final Object locker = field("imageLocker").get(manager);
        synchronized (locker) {
            final ImageReader reader = (ImageReader) field("imageReader").get(manager);
            mPicture = picture;
            if (reader != mReader) {
                // acquireLatestImage only returns while maxImages - 1 images are held elsewhere.
                reader.acquireNextImage();
                reader.acquireNextImage();
                mReader = reader;
                Thread device = new Thread(() -> {
                    while (post(manager, locker, reader)) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                });
                device.setDaemon(true);
                device.start();
            }
            post(manager, locker, reader);
        }
    }

    private boolean post(ScreenCapManager manager, Object locker, ImageReader reader) {
        synchronized (locker) {
            try {
                if (field("imageReader").get(manager) != reader) return false;
                Canvas canvas = reader.getSurface().lockHardwareCanvas();
                canvas.drawBitmap(mPicture, 0, 0, SWAP_RB);
                reader.getSurface().unlockCanvasAndPost(canvas);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** Releases the capture and forgets the manager, so the next test starts from a new one. */
    public void reset() throws Exception {
        ScreenCapManager.getInstance().release();
        field("instance").set(null, null);
        if (mCompat != null) Compatibility.setBehaviorChangeDelegate(mCompat);
    }

    private static Field field(String name) throws Exception {
        Field f = ScreenCapManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static class Projection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) { }
        public void stop() { }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) { }
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) { }
        public void setTaskId(int taskId) { }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
