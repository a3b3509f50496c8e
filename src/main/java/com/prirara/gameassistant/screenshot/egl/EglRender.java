/*
 * The constructor starts a render thread and, on it, builds the EGL context, the pbuffer, the
 * shader program and the SurfaceTexture behind the decode surface, waiting until this is done.
 * start routes each frame-available call to that same thread, where the frame is drawn and, if a
 * screenshot is pending, read back. Every GL and EGL call stays on that thread because the context
 * is current only there. stop tears everything down on the thread and then ends it.
 */
package com.prirara.gameassistant.screenshot.egl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Draws what arrives on the decode surface into an offscreen EGL surface on its own thread, and
 * reads the pixels back (RGBA, top row first) on the first frame and after each screenshot request.
 */
public class EglRender implements SurfaceTexture.OnFrameAvailableListener {

    public interface FrameCallback {
        void onUpdate();

        void onCutScreen(ByteBuffer buffer);
    }

    /**
     * aPos spans -1..1. (aPos + 1) * 0.5 maps it to 0..1 texture coordinates, which uTex then
     * transforms with the SurfaceTexture's matrix.
     */
    private static final String VERTEX = "attribute vec2 aPos; uniform mat4 uTex; varying vec2 vTex;\n"
            + "void main() { vTex = (uTex * vec4((aPos + 1.0) * 0.5, 0.0, 1.0)).xy;"
            // y is flipped so that glReadPixels, which starts at the bottom row, gives the top row first.
            + " gl_Position = vec4(aPos.x, -aPos.y, 0.0, 1.0); }";
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; uniform samplerExternalOES sTex; varying vec2 vTex;\n"
            + "void main() { gl_FragColor = texture2D(sTex, vTex); }";

    private final int mWidth;
    private final int mHeight;
    private final HandlerThread mThread = new HandlerThread("EglRender");
    private final Handler mHandler;
    private final float[] mTexMatrix = new float[16];
    private final FloatBuffer mQuad;
    private SurfaceTexture mSurfaceTexture;
    private Surface mDecodeSurface;
    private FrameCallback mCallback;
    /**
     * Starts true so the first frame is always read back. notifyUserScreenShot sets it from any
     * thread, and the render thread clears it.
     */
    private volatile boolean mCutScreen = true;

    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private int mProgram;

    public EglRender(int width, int height) {
        mWidth = width;
        mHeight = height;
        // The four corners in triangle-strip order, covering the whole clip space.
        float[] quad = {-1, -1, 1, -1, -1, 1, 1, 1};
        // A direct, native-ordered buffer, because glVertexAttribPointer reads it from native
        // code; the position is reset to 0 after the put.
        mQuad = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(quad).position(0);
        // The decode surface needs the texture, so EGL is set up on the render thread right away.
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        final CountDownLatch ready = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setUpEgl();
                ready.countDown();
            }
        });
        try {
            // Blocks the caller until setUpEgl has created mSurfaceTexture and mDecodeSurface. An
            // interrupt ends the wait early and restores the interrupt flag, and the surfaces may
            // then still be null.
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Set this before start, because every drawn frame calls onUpdate on it.
     */
    public void setCallBack(FrameCallback callback) {
        mCallback = callback;
    }

    public Surface getDecodeSurface() {
        return mDecodeSurface;
    }

    public void start() {
        // Frames that arrive before this call are not drawn; the listener runs on the render
        // thread's handler, where the context is current.
        mSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
    }

    public void stop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSurfaceTexture.release();
                mDecodeSurface.release();
                // Unbinds the context before destroying the surface and the context, then ends EGL
                // use for this thread and for the display.
                EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(mEglDisplay);
            }
        });
        // quitSafely lets the teardown already posted run before the looper ends.
        mThread.quitSafely();
    }

    public void notifyUserScreenShot() {
        mCutScreen = true;
    }

    private void setUpEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions are written into version[0] and version[1].
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        // Asks for one RGBA8888 ES 2 pbuffer config and uses the first match.
        EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, new int[1], 0);
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer is the draw target, sized to the output so that glReadPixels reads exactly
        // width×height.
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, mWidth, EGL14.EGL_HEIGHT, mHeight, EGL14.EGL_NONE}, 0);
        // From here on the context is current on this thread, and every later GL call depends on
        // that.
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(mProgram);
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // Bound as an external OES texture, matching samplerExternalOES in the fragment shader.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        mSurfaceTexture = new SurfaceTexture(texture[0]);
        // The producer's buffers default to the output size, so frames arrive at width×height.
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        mDecodeSurface = new Surface(mSurfaceTexture);
    }

    private static int shader(int type, String source) {
        // Creates and compiles one shader and returns its id for glAttachShader.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // updateTexImage latches the newest frame into the texture. The matrix must be read after
        // it, because the matrix belongs to that frame.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTex"), 1, false, mTexMatrix, 0);
        int position = GLES20.glGetAttribLocation(mProgram, "aPos");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        // The four quad vertices form two triangles that fill the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        mCallback.onUpdate();

        if (mCutScreen) {
            // The flag is cleared before the read, so one request gives one screenshot; a request
            // that arrives during the read is kept for the next frame.
            mCutScreen = false;
            // Four bytes per RGBA pixel, so 1280×720 needs 3686400 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
            // Reads the pbuffer just drawn. Because VERTEX flips y, the buffer's first row is the
            // image's top row.
            GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            mCallback.onCutScreen(buffer);
        }
    }
}
