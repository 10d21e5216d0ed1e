/*
 * Chooses the first sample rate that the platform accepts for 16-bit PCM input with the requested
 * channel count, and derives the recording buffer size and the read chunk size from it. Callers
 * may replace the candidate rates, call configure, and then read the sample rate, buffer size and
 * chunk size; the buffer and chunk sizes stay zero until configure succeeds.
 */
package com.talbemex.capture.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

/**
 * Configure audio sampling parameters including sample-rate,
 * channel config, buffer sizes, etc.
 */

class AudioConfig {

    /**
     * Tried in this order by configure, so 16 kHz wins whenever the device accepts it.
     */
    private static final int[] DEFAULT_SAMPLE_RATES = {16000, 8000, 11025, 22050, 44100, 48000};

    private final int channels;
    private final float chunkFraction;
    private int[] sampleRates;
    private int sampleRate = 0;
    private int minBufferSize = 0;
    private final int minBufferMultiplier;
    private int bufferSize;
    private int channelConfig = 0;
    private int chunkSize;

    public AudioConfig(int channels, int minBufferMultiplier) {
        this.chunkFraction = .125f; /* 1/8 of buffer size, non-configurable parameter */
        this.channels = channels;
        this.sampleRates = DEFAULT_SAMPLE_RATES;
        this.minBufferMultiplier = minBufferMultiplier;
    }

    public void setSampleRates(int[] rates) {
        this.sampleRates = rates;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Returns on the first rate whose minimum buffer size query succeeds. A rate rejected as a bad
     * value is skipped, and a general query error aborts with false. An empty or fully rejected
     * rate list also yields false.
     */
    public boolean configure() {
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        int minBufferSize;
        for (int sampleRate: sampleRates) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            if (minBufferSize == AudioRecord.ERROR) {
                Log.e("AudioConfiguration", "Call to getMinBufferSize failed");
                return false;
            } else if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                this.minBufferSize = minBufferSize;
                this.sampleRate = sampleRate;
                this.channelConfig = channelConfig;
                // Two bytes per 16-bit sample times the multiplier: at 16000 Hz and multiplier 1
                // this is 32000 bytes, which is used when the platform minimum is smaller.
                int minBufferWithMultiplier = sampleRate * 2 * minBufferMultiplier;

                if (minBufferSize < minBufferWithMultiplier) {
                    bufferSize = minBufferWithMultiplier;
                } else {
                    bufferSize = minBufferSize;
                }
                if (chunkFraction > minBufferMultiplier) {
                    chunkSize = minBufferMultiplier;
                }
                else {
                    // With a 32000-byte buffer this gives a chunk of 4000 bytes.
                    chunkSize = (int)(bufferSize * chunkFraction);
                }

                return true;
            }
        }
        return false;
    }


    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }



    public int getBufferSize() {
        return bufferSize;
    }
}
