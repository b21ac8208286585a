/*
 * Plays a speaker test tone on a background thread. The left channel steps through six sine
 * frequencies, and the right channel plays the next one in the list. start replaces any running
 * tone. stop clears the shared volatile flag, which the generating loop checks between buffer
 * writes before it stops and releases the AudioTrack.
 */
package com.brasavio.diagnostic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class TonePlayer {
    private volatile boolean playing;
    private Thread thread;

    boolean isPlaying() {
        return playing;
    }

    void start() {
        // Signals any earlier tone thread to end first. That thread is not joined, so it may still
        // be finishing its last write and releasing its track while the new one starts.
        stop();
        playing = true;
        thread = new Thread(new Runnable() {
            @Override public void run() {
                final int sr = 44100;
                final int buf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(buf, sr), AudioTrack.MODE_STREAM);
                // Samples are interleaved left and right, so 2048 shorts hold 1024 stereo frames,
                // about 23 ms at 44.1 kHz.
                short[] data = new short[2048];
                int[] tones = new int[] {250, 500, 1000, 2000, 4000, 8000};
                int idx = 0;
                long lastSwitch = System.currentTimeMillis();
                double phaseL = 0;
                double phaseR = 0;
                try {
                    track.play();
                    while (playing) {
                        // Step to the next tone pair every 900 ms
                        if (System.currentTimeMillis() - lastSwitch > 900) {
                            // The pairs advance 250/500, 500/1000 and so on, ending with 8000/250
                            // before wrapping.
                            idx = (idx + 1) % tones.length;
                            lastSwitch = System.currentTimeMillis();
                        }
                        // The phase step per sample is in radians, so 1000 Hz gives 2π·1000/44100,
                        // about 0.142. Phases carry over across buffers and tone changes, so the
                        // wave has no jumps.
                        double freqL = 2.0 * Math.PI * tones[idx] / sr;
                        double freqR = 2.0 * Math.PI * tones[(idx + 1) % tones.length] / sr;
                        for (int i = 0; i < data.length; i += 2) {
                            // An amplitude of 18000 stays below the 16-bit limit of 32767.
                            data[i] = (short) (Math.sin(phaseL) * 18000);
                            data[i + 1] = (short) (Math.sin(phaseR) * 18000);
                            phaseL += freqL;
                            phaseR += freqR;
                        }
                        track.write(data, 0, data.length);
                    }
                } finally {
                    try { track.stop(); } catch (Throwable ignored) {}
                    track.release();
                }
            }
        }, "sna-speaker-test");
        thread.start();
    }

    void stop() {
        // The loop notices the cleared flag only after its current write returns.
        playing = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
