/*
 * Stand-in for the audio device: a Robolectric shadow of AudioTrack, set for all tests and the launcher
 * in robolectric.properties. Float writes are taken whole; while the track plays, its playback head
 * moves with Robolectric's clock at the track's rate, never past what was written; pause holds it;
 * flush and stop reset it, as the platform does. It keeps the volume it was last given.
 */
package com.ixlalor.rsong.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Platform AudioTrack keeps left and right gains apart; this stub keeps only the larger, and
 * non-blocking writes are still taken whole.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    private long writtenFrames;
    private long headFrames;
    private long playingSinceMillis;
    private boolean playing;
    private float volume = 1.0f;

    public float getVolume() {
        return volume;
    }

    @Implementation
    protected void native_setVolume(float leftVolume, float rightVolume) {
        volume = Math.max(leftVolume, rightVolume);
    }

    @Implementation
    protected synchronized int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats,
                                                  int format, boolean isBlocking) {
        holdHead();
        writtenFrames += sizeInFloats / track.getChannelCount();
        return sizeInFloats;
    }

    @Implementation
    protected synchronized void native_start() {
        holdHead();
        playing = true;
    }

    @Implementation
    protected synchronized void native_pause() {
        holdHead();
        playing = false;
    }

    @Implementation
    protected synchronized void native_stop() {
        playing = false;
        native_flush();
    }

    @Implementation
    protected synchronized void native_flush() {
        writtenFrames = 0;
        headFrames = 0;
    }

    @Override
    @Implementation
    protected synchronized int getPlaybackHeadPosition() {
        long head = headFrames;
        if (playing) {
            head += (SystemClock.uptimeMillis() - playingSinceMillis) * track.getSampleRate() / 1000;
        }
        return (int) Math.min(head, writtenFrames);
    }

    // fixes the head where it stands, so that time spent with nothing to play is not counted
    private void holdHead() {
        headFrames = getPlaybackHeadPosition();
        playingSinceMillis = SystemClock.uptimeMillis();
    }
}
