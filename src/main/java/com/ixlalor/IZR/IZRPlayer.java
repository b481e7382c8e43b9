/*
 * Plays an encoded stream by reading all of it into memory and decoding it with the native decoder
 * on a background thread. That thread writes float stereo PCM at 44100 Hz into a streaming
 * AudioTrack. SetStream and SeekToTimeSeconds each stop any running thread, prime the track paused
 * and empty, start a new DecodingThread, and spin until its first write sets isReady or the thread
 * dies. Play, Pause and Unpause only toggle the track. Stop signals and joins the thread and
 * resets the decoder. The caller thread and the decoding thread share fields, and the lock guards
 * Play, Stop and seeking.
 */
package com.ixlalor.IZR;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extending Decoder lets the native statics be called without qualification.
 */
public class IZRPlayer extends Decoder {
    private AudioTrack audioTrack = null;
    byte[] encodedBytes = null;
    private DecodingThread decodingThread = null;
    private Thread thread = null;
    /**
     * Zero means no decoder; Deinitialize zeroes it after Release.
     */
    private long decoderHandle = 0;
    /**
     * Both locations count frames; the decoding thread waits until the playback head reaches
     * bufferedLocation before it ends.
     */
    private int playbackLocation = 0;
    private int bufferedLocation = 0;
    /**
     * Added to the track's head position, because each seek starts a fresh thread and the head
     * counts only from the last flush.
     */
    private int elapsedTimeOffsetSeconds = 0;
    private long durationMicroSeconds = 0;
    /**
     * Volatile because the decoding thread sets it while the calling thread spins on it.
     */
    private volatile boolean isReady = false;
    private boolean isPaused = true;
    private boolean hasFocus = true;
    /**
     * Reentrant because SeekToTimeSeconds holds it while calling Stop, which locks it again.
     */
    private Lock lock = new ReentrantLock();

    public boolean Initialize() {
        decoderHandle = Create();
        if (decoderHandle == 0) {
            return false;
        }
        return true;
    }

    /**
     * Stop runs first, so the decoding thread has finished writing before the track and decoder
     * are released.
     */
    public void Deinitialize() {
        Stop();

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        if (decoderHandle != 0) {
            Release(decoderHandle);
            decoderHandle = 0;
        }

        encodedBytes = null;
    }

    public boolean SetStream(InputStream inputStream) {
        Stop();

        ByteArrayOutputStream outputStream =  new ByteArrayOutputStream();
        try {
            int chunkSize = 50000;
            byte[] buffer = new byte[chunkSize];

            int readSize = buffer.length;

            // When marks are supported, the stream is rewound to its mark so a reused stream is
            // read from there.
            if(inputStream.markSupported()) {
                inputStream.reset();
            }

            // The first 8 bytes are consumed and dropped; if that read does not return exactly 8,
            // the stream is refused.
            if (inputStream.read(buffer, 0, 8) != 8) {
                return false;
            }

            while ((readSize = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readSize);
            }

            encodedBytes = outputStream.toByteArray();
            outputStream.close();
        }
        catch (IOException e) {
            try {
                outputStream.close();
                return false;
            } catch (IOException f) {
                return false;
            }
        }

        if (encodedBytes == null) {
            return false;
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // The 44100 Hz rate and two float channels must match the hard-coded 44100 in
        // GetElapsedTimeSeconds and the two-floats-per-frame count in the decoding thread.
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(44100)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build();

        // An existing track is reused across streams; its buffer is 200000 bytes.
        if (audioTrack == null) {
            audioTrack = new AudioTrack(  attributes,
                    format,
                    200000,
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        }

        // Retry creating the audio track while it fails to initialize.
        int retryCount = 0;
        // Allows up to 8 rebuilds, 300 ms apart (about 2.4 s); a track still uninitialized at that
        // point makes SetStream fail.
        while(audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED && retryCount < 8) {
            SystemClock.sleep(300);

            if(audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                retryCount++;
                audioTrack.release();
                audioTrack = new AudioTrack(  attributes,
                        format,
                        200000,
                        AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
        }

        if (retryCount >= 8) {
            audioTrack.release();
            audioTrack = null;

            return false;
        }

        // Muted, paused and flushed to drop leftover audio; play then pause leaves the track
        // paused and empty, and SetFocus restores the volume.
        audioTrack.setVolume(0.0f);
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.play();
        audioTrack.pause();

        SetFocus(hasFocus);

        decodingThread = new DecodingThread(0);
        thread = new Thread(decodingThread);
        thread.start();

        // A decoding thread that ends without a sound (no samples, or a failed reset) leaves the
        // player not ready, and the stream is refused.
        while(!IsReady() && thread.isAlive()) {}

        // Blocking writes keep filling the paused track and then wait, so audio starts only when
        // Play is called.
        isPaused = true;

        return IsReady();
    }

    public boolean IsReady() {
        return isReady;
    }

    public boolean IsPaused() {
        return isPaused;
    }

    /**
     * Fails until the decoding thread has written its first samples.
     */
    public boolean Play() {
        lock.lock();

        if (audioTrack == null || isReady == false) {
            lock.unlock();
            return false;
        }

        audioTrack.play();
        SetFocus(hasFocus);
        isPaused = false;

        lock.unlock();

        return true;
    }

    public boolean Pause() {
        if (audioTrack == null) {
            return false;
        }

        audioTrack.pause();
        isPaused = true;

        return true;
    }

    public boolean Unpause() {
        if (audioTrack == null) {
            return false;
        }

        audioTrack.play();
        SetFocus(hasFocus);
        isPaused = false;

        return true;
    }

    /**
     * DecodingThread.Stop already waits for the thread to finish, so the 1000 ms join is a bound.
     * Returns the native Reset result.
     */
    public boolean Stop() {
        lock.lock();

        if (thread != null && decodingThread != null) {
            try {
                decodingThread.Stop();
                thread.join(1000);
            }
            catch (InterruptedException e) {
            }

            thread = null;
            decodingThread = null;
        }

        playbackLocation = 0;
        bufferedLocation = 0;
        isReady = false;
        isPaused = true;

        boolean resetResult = Reset(decoderHandle);

        lock.unlock();

        return resetResult;
    }

    public boolean IsStopped() {
        return (decodingThread == null || decodingThread.IsStopped());
    }

    /**
     * Example: offset 30 and head position 88200 frames give 30 + 2.0 = 32.0 s.
     */
    public float GetElapsedTimeSeconds() {
        if (!isReady) {
            return elapsedTimeOffsetSeconds;
        }
        else {
            return elapsedTimeOffsetSeconds + audioTrack.getPlaybackHeadPosition() / 44100.0f;
        }
    }

    /**
     * The flag is stored only when a track exists; Play, Unpause and stream priming reapply it.
     */
    public boolean SetFocus(boolean hasFocus) {
        if (audioTrack == null) {
            return false;
        }

        if (hasFocus) {
            audioTrack.setVolume(AudioTrack.getMaxVolume());
        }
        else {
            audioTrack.setVolume(0.0f);
        }

        this.hasFocus = hasFocus;

        return true;
    }

    /**
     * Truncates to whole seconds, e.g. 2,750,000 µs gives 2. Before a decoding thread has stored
     * the duration, the native decoder is queried directly.
     */
    public int GetDurationSeconds() {
        if (durationMicroSeconds != 0) {
            return (int) (durationMicroSeconds / 1000000);
        }

        return (int) (QueryEndTimestamp(encodedBytes, encodedBytes.length) / 1000000);
    }

    public boolean SeekToTimeSeconds(int elapsedTimeSeconds) {
        lock.lock();

        // Stop zeroes elapsedTimeOffsetSeconds, so the new offset must be assigned after this
        // call.
        Stop();

        if (encodedBytes == null || audioTrack == null || elapsedTimeSeconds < 0) {
            lock.unlock();
            return false;
        }

        long desiredByteOffset = 0;

        if (elapsedTimeSeconds > 0) {
            // The long literal keeps the microsecond product from overflowing int once the seek
            // passes about 2147 seconds; a seek to 0 skips native positioning and starts at byte
            // 0.
            desiredByteOffset = SetStreamPosition(decoderHandle, encodedBytes, encodedBytes.length, elapsedTimeSeconds * 1000000L);
            if (desiredByteOffset < 0) {
                lock.unlock();
                return false;
            }
        }

        elapsedTimeOffsetSeconds = elapsedTimeSeconds;

        audioTrack.setVolume(0.0f);
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.play();
        audioTrack.pause();

        SetFocus(hasFocus);

        decodingThread = new DecodingThread(desiredByteOffset);
        thread = new Thread(decodingThread);
        thread.start();

        while(isReady == false && thread.isAlive()) {}

        isPaused = true;

        lock.unlock();

        return isReady;
    }

    private class DecodingThread implements Runnable {
        private volatile boolean stopThread = false;
        private volatile boolean isStopped = false;
        private long initialByteOffset = 0;

        DecodingThread(long byteOffset) {
            // Clamps the start to the last byte, e.g. length 1000 and offset 5000 give 999.
            initialByteOffset = Math.min(encodedBytes.length - 1, byteOffset);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

            durationMicroSeconds = QueryEndTimestamp(encodedBytes, encodedBytes.length);

            // minimum buffer size required to write to audiotrack
            int trackBufferSize = 0;
            // Caps how many floats go into each write; getBufferSizeInFrames exists only from API
            // 23.
            if (Build.VERSION.SDK_INT < 23) {
                trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
            }
            else {
                trackBufferSize = audioTrack.getBufferSizeInFrames();
            }

            // decoder input data buffer
            ByteBuffer decoderInputDataBuffer = ByteBuffer.wrap(encodedBytes);
            ((Buffer) decoderInputDataBuffer).position((int) initialByteOffset);

            int decoderInputBufferSize = 50000;
            byte[] decoderInputDataChunk = new byte[decoderInputBufferSize];
            int readSize = decoderInputDataChunk.length;
            initialByteOffset = 0;

            // A failed reset ends the thread before any write, so isReady stays false and the
            // waiting caller gets false.
            if(Reset(decoderHandle) == false) {
                stopThread = true;
            }

            // Continues only while each read fills the full 50000-byte chunk, e.g. 120000
            // remaining bytes are read as 50000, 50000 and 20000, and the loop then ends.
            while (stopThread == false && readSize == decoderInputDataChunk.length) {
                float[] decodedFloats = null;

                try {
                    readSize = Math.min(decoderInputDataBuffer.remaining(), decoderInputDataChunk.length);
                    decoderInputDataBuffer.get(decoderInputDataChunk, 0, readSize);

                    decodedFloats = DecodeStream(decoderHandle, decoderInputDataChunk, readSize);
                } catch (BufferUnderflowException e) {
                    stopThread = true;
                }

                // An empty decode ends the thread; if it comes before any write, the stream counts
                // as not ready.
                if (stopThread || decodedFloats.length == 0) {
                    stopThread = true;
                    break;
                }

                int writeOffset = 0;

                while(writeOffset < decodedFloats.length) {
                    int writeSize = Math.min(trackBufferSize, decodedFloats.length - writeOffset);

                    // note - from java documentation:
                    // "The blocking behavior will depend on the write mode. If the write mode is
                    //  WRITE_BLOCKING, the write will block until all data has been written
                    //  to the audio sink. If the write mode is WRITE_NON_BLOCKING, the write will
                    //  return immediately after queuing as much audio data for playback as possible
                    //  without blocking."
                    int writeResult = audioTrack.write(decodedFloats, writeOffset, writeSize, AudioTrack.WRITE_BLOCKING);

                    // two floats per stereo frame
                    bufferedLocation += writeResult / 2;

                    if (stopThread || writeResult < 0) {
                        stopThread = true;
                        break;
                    }

                    writeOffset += writeResult;

                    // The first successful write releases the spin wait in SetStream or
                    // SeekToTimeSeconds.
                    isReady = true;
                }

                playbackLocation = audioTrack.getPlaybackHeadPosition();

                if (stopThread) {
                    break;
                }
            }

            // Once input runs out, spins until the track has played every buffered frame unless
            // Stop intervenes; isStopped is then set.
            while (stopThread == false) {
                playbackLocation = audioTrack.getPlaybackHeadPosition();
                if (bufferedLocation == playbackLocation) {
                    break;
                }
            }

            ((Buffer) decoderInputDataBuffer).clear();

            isStopped = true;
        }

        public void Stop() {
            // The flag is set before the pause, so a write that the pause cuts short is the
            // thread's last and does not block on the paused track.
            stopThread = true;

            if (audioTrack != null) {
                audioTrack.pause();
            }

            // Zeroing here is why a seek sets its offset only after Stop returns.
            elapsedTimeOffsetSeconds = 0;

            // Spins until run() sets isStopped, after which flushing cannot race a write.
            while (!isStopped) {}

            if (audioTrack != null) {
                audioTrack.flush();
                audioTrack.stop();
            }
        }

        public boolean IsStopped() {
            return isStopped;
        }
    }
}
