package com.ringdroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ringdroid.soundfile.SoundFile;

/**
 * Stand-in for Ringdroid's SamplePlayer: plays a SoundFile's samples through AudioTrack, fed from
 * a thread of its own; pause keeps the place, stop and the end of the sound go back to the start.
 */
public class SamplePlayer {
    private final short[] samples;
    private final int channels;
    private final AudioTrack track;
    private int position;
    private Thread feeder;

    public SamplePlayer(SoundFile soundFile) {
        samples = soundFile.getSamples();
        channels = soundFile.getChannels();
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int rate = soundFile.getSampleRate();
        track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
    }

    public void start() {
        if (isPlaying()) {
            return;
        }
        track.play();
        feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                // A pause or stop makes a blocked write return early; the loop then ends.
                while (isPlaying() && position < samples.length) {
                    int written = track.write(samples, position, Math.min(8192, samples.length - position));
                    if (written <= 0) {
                        return;
                    }
                    position += written;
                }
                if (position == samples.length) {
                    position = 0;
                    track.stop();
                }
            }
        });
        feeder.start();
    }

    public void pause() {
        if (isPlaying()) {
            track.pause();
            waitForFeeder();
        }
    }

    public void stop() {
        track.pause();
        waitForFeeder();
        track.flush();
        position = 0;
    }

    /** Stops and lets the audio track go; the player is not used after this. */
    public void release() {
        stop();
        track.release();
    }

    private void waitForFeeder() {
        if (feeder != null) {
            try {
                feeder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isPlaying() {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /** The length of the sound in samples per channel. */
    public int getLength() {
        return samples.length / channels;
    }
}
