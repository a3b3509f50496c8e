package com.prirara.gameassistant.screenshot;

import android.view.Surface;

import java.io.File;
import java.io.IOException;

// TEMPORARY compile skeleton: the video-recording helper replaces this file whole.
public class CircularEncoder {

    public interface EncoderCallback {
        void bufferStatus(long totalTime);

        void fileSaveComplete(File file, int status);
    }

    public CircularEncoder(int width, int height, int bitRate, int frameRate, int sampleRate,
                           boolean needAudio, EncoderCallback callback) throws IOException {
        throw new IOException("not written yet");
    }

    public Surface getInputSurface() {
        return null;
    }

    public void startRecord() {
    }

    public void saveVideo(File file) {
    }

    public void shutdown() {
    }
}
