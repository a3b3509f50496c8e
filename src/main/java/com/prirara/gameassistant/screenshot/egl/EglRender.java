package com.prirara.gameassistant.screenshot.egl;

import android.view.Surface;

import java.nio.ByteBuffer;

// TEMPORARY compile skeleton: the screen-capture helper replaces this file whole.
public class EglRender {

    public interface FrameCallback {
        void onUpdate();

        void onCutScreen(ByteBuffer buffer);
    }

    public EglRender(int width, int height) {
    }

    public void setCallBack(FrameCallback callback) {
    }

    public Surface getDecodeSurface() {
        return null;
    }

    public void start() {
    }

    public void stop() {
    }

    public void notifyUserScreenShot() {
    }
}
