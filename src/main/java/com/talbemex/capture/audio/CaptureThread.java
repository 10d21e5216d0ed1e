/*
 * Runs a polling state machine on its own thread, which owns one AudioRecord. Other threads only
 * write the volatile state through startRecording, stopRecording and release, and the loop reacts
 * on its next pass. From initialized or stopped it idles, and in record it creates and then starts
 * the recorder. In recording it reads chunks into one reused direct buffer and hands that buffer
 * to every listener. Stop and reset both stop the recorder, and reset rebuilds it after a read
 * failure. The loop ends on release or interrupt and leaves the state destroyed.
 */
package com.talbemex.capture.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The CaptureThread class is responsible for all tasks handling audio capture in its run loop
 * Controls such as start and stop are communicated to the audio capture
 * thread through the AudioState enums, declared in the containing class AudioService
 */

class CaptureThread extends Thread {

    private AudioConfig config;
    private final List<AudioDataListener> listeners;
    private boolean stopRequested;
    private AudioRecord audioRecord;
    private final Runnable loop = new Runnable() {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            Thread.currentThread().setName("AudioServiceThread");
            // The chunk size from AudioConfig sets the read size: a 4000-byte chunk holds up to
            // 2000 16-bit samples, which is 125 ms at 16 kHz mono.
            final int bufferSize = config.getChunkSize();
            final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);

            for (;;) {
                if (stopRequested || Thread.interrupted()) {
                    break;
                }

                switch (getAudioState()) {
                    /* idle until recording is requested */
                    case State_INITIALIZED:
                    case State_STOPPED:
                        pause(200);
                        break;
                    // Starting takes two passes. The first creates the recorder, retrying every
                    // 250 ms while it reports uninitialized, and the next calls startRecording and
                    // moves to recording.
                    case State_RECORD:

                        /* this state transition causes the thread to start recording. It is
                         * moved from State_STOPPED, or State_INITIALIZED if notified by the
                         * service.
                         */
                        if (audioRecord == null) {
                            audioRecord = new AudioRecord(AudioSource.MIC, config.getSampleRate(),
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, config.getBufferSize() );

                            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                                audioRecord.release();
                                audioRecord = null;
                                pause(250);
                            }
                        } else {
                            try {
                                audioRecord.startRecording();
                                setState(AudioService.AudioState.State_RECORDING);
                            } catch (IllegalStateException e) {
                                Log.e("AudioServiceThread", "Couldn't get AudioRecord instance", e);
                            }
                        }
                        break;
                    case State_RECORDING:
                        /* read a buffer full of data
                         * if successful, send to registered listeners
                         */
                        int result = audioRecord.read(buffer, bufferSize);
                        // A negative result is an error code, and zero with the recorder no longer
                        // recording yields no data. Both send the loop to reset, which rebuilds
                        // the recorder.
                        if (result < 0) {
                            setState(AudioService.AudioState.State_RESET);
                        }
                        // try again after error
                        else if (result == 0 && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                            setState(AudioService.AudioState.State_RESET);
                        }
                        else {

                            // The position marks how many bytes of this read are valid. The same
                            // buffer is overwritten on the next read, so listeners must copy what
                            // they keep before returning.
                            buffer.position(result);
                            // A synchronized list must be locked by hand while iterating, so
                            // addListener and removeListener calls from other threads wait until
                            // delivery finishes.
                            synchronized (listeners) {
                                for (AudioDataListener listener : listeners) {
                                    listener.onAudioBuffer(buffer);
                                }
                            }
                        }
                        break;
                    case State_STOP:
                        try {
                            audioRecord.stop();
                        } catch (IllegalStateException e) {
                            setState(AudioService.AudioState.State_UNINITIALIZED);
                            break;
                        }
                        setState(AudioService.AudioState.State_STOPPED);
                        break;
                    case State_RESET:
                        /* entered when a read fails; recreate the recorder */

                        try {
                            audioRecord.stop();
                        } catch (IllegalStateException e) {
                            setState(AudioService.AudioState.State_UNINITIALIZED);
                            break;
                        }
                        audioRecord.release();
                        audioRecord = null;
                        pause(250);

                        // If getAudioState is now State_STOP, then client has told us to stop, so do not go back to State_RECORD.
                        // Otherwise clients can't stop the audio if there's a problem
                        if(getAudioState() != AudioService.AudioState.State_STOP) {
                            setState(AudioService.AudioState.State_RECORD);
                        }
                        break;

                    default:
                        break;

                } /* state switch */
            }
            // Reached only through the stop flag or an interrupt, so getAudioState reports
            // destroyed once the loop has finished.
            setState(AudioService.AudioState.State_DESTROYED);
        }
    };
    private volatile AudioService.AudioState state = AudioService.AudioState.State_UNINITIALIZED;



    public CaptureThread(AudioConfig config, List<AudioDataListener> listeners) {
        this.config = config;
        // A new thread starts initialized, so startRecording can move it to record even before
        // start is called. The loop picks that state up once it runs.
        setState(AudioService.AudioState.State_INITIALIZED);
        this.listeners = listeners;
        this.stopRequested = false;
    }

    public void run() {
        // Thread.run with no target does nothing, so all the work happens in loop.
        super.run();
        loop.run();
    }

    /**
     * Sets the stop flag as well as interrupting, because pause swallows the interrupt and clears
     * it. The flag still ends the loop at its next check.
     */
    public void release() {
        setState(AudioService.AudioState.State_UNINITIALIZED);
        try {
            stopRequested = true;
            interrupt();
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (IllegalStateException e) {

            /* ignore */
        }
    }

    public void startRecording() {
        AudioService.AudioState current_state = getAudioState();
        // Only the idle states accept a start; a call while recording or mid-reset changes
        // nothing.
        if (current_state == AudioService.AudioState.State_STOPPED || current_state == AudioService.AudioState.State_INITIALIZED) {
            setState(AudioService.AudioState.State_RECORD);
        }
    }

    public void stopRecording() {
        AudioService.AudioState current_state = getAudioState();
        // A stop is taken only while recording, so one issued while the recorder is still being
        // created in the record state is ignored.
        if (current_state == AudioService.AudioState.State_RECORDING) {
            setState(AudioService.AudioState.State_STOP);

        }
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            /* ignore */
        }
    }

    public AudioService.AudioState getAudioState() {
        return this.state;
    }

    private void setState(AudioService.AudioState state) {
        this.state = state;
    }


}
