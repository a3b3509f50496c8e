/*
 * The constructor configures and starts the codecs and the encoder thread. startRecord then begins
 * a self-reposting step that moves encoded output into a deque trimmed to BUFFER_SECONDS of
 * presentation time. saveVideo muxes that deque into a file, and shutdown releases everything. All
 * three post to the same handler, so their work runs in call order and never overlaps a step. The
 * deque, the formats and the audio counters are touched only on that thread; only mRecording is
 * read across threads.
 */
package com.prirara.gameassistant.screenshot;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.prirara.gameassistant.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Keeps the last BUFFER_SECONDS seconds of the screen encoded (H.264 from the encoder's input surface,
 * with needAudio also AAC from the microphone) and writes them to an MP4 on saveVideo.
 * Encoding, the ring buffer and muxing all run on one encoder thread.
 */
public class CircularEncoder {

    private static final String TAG = "CircularEncoder";

    /**
     * Maximum span between the newest and the oldest buffered frame, compared in microseconds.
     */
    public static final int BUFFER_SECONDS = 10;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILED = 1;

    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    /**
     * One key frame per second, so a saved file starts within about a second of the buffer's
     * oldest frame.
     */
    private static final int I_FRAME_INTERVAL = 1;
    private static final int AUDIO_BIT_RATE = 64000;
    private static final int AUDIO_CHUNK = 2048; // 1024 16-bit mono samples: one AAC frame
    /**
     * 10 ms. It bounds the wait for an audio input buffer and, when there is no audio, the video
     * output wait that paces the step loop.
     */
    private static final long TIMEOUT_US = 10000;

    public interface EncoderCallback {
        void bufferStatus(long totalTime);

        void fileSaveComplete(File file, int status);
    }

    /**
     * One encoded sample, copied out of the codec's buffer so that buffer can be returned to the
     * codec at once.
     */
    private static class Frame {
        final boolean video;
        final byte[] data;
        final long ptsUs;
        final int flags;

        Frame(boolean video, byte[] data, long ptsUs, int flags) {
            this.video = video;
            this.data = data;
            this.ptsUs = ptsUs;
            this.flags = flags;
        }
    }

    /**
     * Ordered by arrival, oldest first, with audio and video frames interleaved in one deque.
     */
    private final ArrayDeque<Frame> mFrames = new ArrayDeque<>();
    /**
     * Shared by both codecs' dequeues; this works because draining happens only on the encoder
     * thread.
     */
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private final EncoderCallback mCallback;
    private final int mSampleRate;
    private final MediaCodec mVideoEncoder;
    private final Surface mInputSurface;
    private MediaCodec mAudioEncoder;
    private AudioRecord mAudioRecord;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    /**
     * Monotonic time in microseconds when recording started; audio timestamps count forward from
     * it.
     */
    private long mAudioStartUs;
    /**
     * PCM bytes fed so far, two bytes per mono 16-bit sample.
     */
    private long mAudioBytes;
    private final HandlerThread mThread;
    private final Handler mHandler;
    /**
     * Volatile because the caller's thread sets it and every step on the encoder thread reads it.
     */
    private volatile boolean mRecording = false;

    public CircularEncoder(int width, int height, int bitRate, int frameRate, int sampleRate,
                           boolean needAudio, EncoderCallback callback) throws IOException {
        mCallback = callback;
        mSampleRate = sampleRate;

        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        // The surface color format means the encoder takes frames from its input surface rather
        // than from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
        mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must come after configure and before start, as MediaCodec requires.
        mInputSurface = mVideoEncoder.createInputSurface();
        mVideoEncoder.start();

        if (needAudio) {
            // Mono AAC-LC at sampleRate; the single channel matches the CHANNEL_IN_MONO recorder
            // below.
            MediaFormat audio = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, 1);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            mAudioEncoder.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
            int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The recorder buffer holds at least two chunks. For example, a minimum of 3000 bytes
            // gives 6000, and a minimum of 1500 gives 2 × 2048 = 4096.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, AUDIO_CHUNK) * 2);
        }

        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    public void startRecord() {
        // A repeat call while already recording does nothing.
        if (mRecording) return;
        mRecording = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAudioRecord != null) {
                    mAudioRecord.startRecording();
                    // The start time is taken right after startRecording, so the first chunk's
                    // timestamp is close to when capture began. Dividing nanoTime by 1000 gives
                    // microseconds.
                    mAudioStartUs = System.nanoTime() / 1000;
                }
                // The step is posted rather than run here, so it starts after any work already
                // queued.
                mHandler.post(mStep);
            }
        });
    }

    /**
     * One step of the encoder thread: feed a chunk of sound, move both encoders' output into the ring
     * buffer, post the next step. AudioRecord's blocking read paces it, or else the video output timeout.
     */
    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            // Once shutdown clears mRecording, the step stops reposting itself and the loop ends.
            if (!mRecording) return;
            boolean added = false;
            if (mAudioRecord != null) {
                feedAudio();
                added = drain(mAudioEncoder, false, 0);
            }
            // The non-short-circuit |= makes sure video is drained even when audio has already
            // added frames.
            added |= drain(mVideoEncoder, true, mAudioRecord != null ? 0 : TIMEOUT_US);
            if (added) {
                mCallback.bufferStatus((mFrames.getLast().ptsUs - mFrames.getFirst().ptsUs) / 1000);
            }
            // Reposting instead of looping lets queued saveVideo and shutdown tasks run between
            // steps.
            mHandler.post(this);
        }
    };

    private void feedAudio() {
        // If no input buffer frees up within 10 ms, this step skips feeding; the microphone is
        // read only once a buffer is held.
        int index = mAudioEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return;
        ByteBuffer in = mAudioEncoder.getInputBuffer(index);
        // The read returns the bytes it got, or a negative error code. The error is clamped to 0
        // so an empty buffer is still queued and handed back to the codec.
        int size = Math.max(0, mAudioRecord.read(in, Math.min(in.remaining(), AUDIO_CHUNK)));
        // The timestamp comes from the samples fed so far, not from wall time. At 44100 Hz, after
        // 88200 bytes (44100 samples) the next chunk gets start + 1000000 us. The long
        // multiplication keeps large byte counts from overflowing.
        long ptsUs = mAudioStartUs + mAudioBytes / 2 * 1000000L / mSampleRate;
        // The byte count grows only after the timestamp is computed, so this chunk's timestamp
        // marks its first sample.
        mAudioBytes += size;
        mAudioEncoder.queueInputBuffer(index, 0, size, ptsUs, 0);
    }

    /**
     * Pulls every ready output buffer of one codec, copies real samples into the deque and drops
     * the oldest frames beyond BUFFER_SECONDS. It returns whether any frame was added.
     */
    private boolean drain(MediaCodec codec, boolean video, long timeoutUs) {
        boolean added = false;
        while (true) {
            int index = codec.dequeueOutputBuffer(mInfo, timeoutUs);
            // Only the first dequeue waits; later ones poll, so the loop ends as soon as the codec
            // has nothing ready.
            timeoutUs = 0;
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return added;
            // The output format, which carries the codec-specific data, arrives before the first
            // sample and is kept for the muxer's addTrack. Other negative codes fall through and
            // the loop dequeues again.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (video) {
                    mVideoFormat = codec.getOutputFormat();
                } else {
                    mAudioFormat = codec.getOutputFormat();
                }
            } else if (index >= 0) {
                // codec config is in the output format (csd), not buffered
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0) {
                    // Positioning at the offset and then filling data copies exactly size bytes of
                    // the sample.
                    ByteBuffer out = codec.getOutputBuffer(index);
                    byte[] data = new byte[mInfo.size];
                    out.position(mInfo.offset);
                    out.get(data);
                    mFrames.addLast(new Frame(video, data, mInfo.presentationTimeUs, mInfo.flags));
                    // The newest frame is compared with the oldest. For example, frames at 0 and
                    // 10500000 us span 10500000, which is more than 10000000, so the oldest is
                    // dropped; this repeats until the span is within 10 s.
                    while (mFrames.getLast().ptsUs - mFrames.getFirst().ptsUs > BUFFER_SECONDS * 1000000L) {
                        mFrames.removeFirst();
                    }
                    added = true;
                }
                // Every sample buffer is released, including skipped config and empty ones, so the
                // codec gets each output buffer back.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    public void saveVideo(final File file) {
        // Saving runs on the encoder thread between steps, so the deque does not change while it
        // is written; the callback also fires on that thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.fileSaveComplete(file, save(file) ? STATUS_SUCCESS : STATUS_FAILED);
            }
        });
    }

    /**
     * The file starts at the oldest buffered video key frame, with the sound from that time on; with no
     * video frame buffered at all it is sound only, from the oldest sound frame. Nothing buffered, or
     * video without a key frame, fails.
     */
    private boolean save(File file) {
        Frame key = null;
        boolean anyVideo = false;
        // Audio frames are skipped in this search; it stops at the first video frame flagged as a
        // key frame.
        for (Frame frame : mFrames) {
            if (!frame.video) continue;
            anyVideo = true;
            if ((frame.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                key = frame;
                break;
            }
        }
        // If video is present but none of it is a key frame, or nothing is buffered at all, no
        // playable file can be written.
        if (anyVideo ? key == null : mFrames.isEmpty()) {
            Logger.d(TAG, "[CircularEncoder] nothing to save");
            return false;
        }
        // Long.MIN_VALUE lets every frame through the timestamp filter in the sound-only case.
        long startUs = key != null ? key.ptsUs : Long.MIN_VALUE;

        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // mVideoFormat is set whenever video output was drained, because MediaCodec reports
            // the format change before the first sample.
            int videoTrack = key != null ? muxer.addTrack(mVideoFormat) : -1;
            // An audio track is added whenever an audio format was seen, even if no audio frame
            // falls after startUs.
            int audioTrack = mAudioFormat != null ? muxer.addTrack(mAudioFormat) : -1;
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (Frame frame : mFrames) {
                // Frames before the key frame are dropped, audio included, so both tracks begin at
                // the same time.
                if (frame.ptsUs < startUs) continue;
                // Offset 0 because Frame.data holds only the sample bytes.
                info.set(0, frame.data.length, frame.ptsUs, frame.flags);
                muxer.writeSampleData(frame.video ? videoTrack : audioTrack, ByteBuffer.wrap(frame.data), info);
            }
            // stop finishes the MP4. It is reached only when every write succeeded; release in
            // finally runs on both success and failure.
            muxer.stop();
            return true;
        } catch (Exception ex) {
            Logger.ee(ex);
            return false;
        } finally {
            if (muxer != null) muxer.release();
        }
    }

    public void shutdown() {
        // Clearing the flag first stops the step from reposting. The cleanup task then runs on the
        // encoder thread after whatever is already queued, and any step still queued returns at
        // once, so no step touches a released codec.
        mRecording = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAudioRecord != null) {
                    mAudioRecord.stop();
                    mAudioRecord.release();
                    mAudioEncoder.stop();
                    mAudioEncoder.release();
                }
                mVideoEncoder.stop();
                mVideoEncoder.release();
                mFrames.clear();
                // quit ends the looper after this task; posts to mHandler after that are not run.
                mThread.quit();
            }
        });
    }
}
