/*
 * Binds to the audio service on the first start. Once connected, it either configures and starts a
 * new capture thread at 16 kHz mono or attaches to one that is already set up, adding an
 * AudioDispatcher as listener so buffers reach the user's listener off the capture thread. The
 * bound, serviceBinder and recording fields track binding and recording across start, stop,
 * release and the connection callbacks. The first start only binds; recording begins in
 * onServiceConnected, and later start calls resume it through the binder.
 */
package com.talbemex.capture.audio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;

/**
 * The AudioHelper class helps with capture of "voice" audio.
 *
 */

public class AudioHelper {
    public static final int Default_Sample_Rate = 16_000;
    public static final int Default_Channel_Count = 1;


    private final Context context;
    private final int sampleRate;
    private final int channelCount;

    private AudioDataListener listener;

    private AudioDispatcher dispatcher;
    private AudioService.AudioServiceClientBinder serviceBinder;
    private boolean bound;
    private boolean recording;

    public static Builder Builder() {
        return new Builder();
    }

    public int getNumChannels() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /* call this to stop audio service */

    public void release() {
        // With a live binder, recording is stopped before unbinding. If binding was requested but
        // no connection has arrived yet, only the unbind is needed.
        if (serviceBinder != null) {
            if (recording) {
                stop();
            }
            context.unbindService (connection);
        } else if (bound) {
            // bound, but the connection has not arrived yet
            context.unbindService (connection);
        }
        // Releasing the binder stops the capture thread and clears every listener, including this
        // dispatcher, before the dispatcher thread itself is shut down.
        if (serviceBinder != null) {
            serviceBinder.release();
            serviceBinder = null;
        }
        if (dispatcher != null) {
            dispatcher.shutdown();
            dispatcher = null;
        }
    }

    public void start() {
        // Binding starts recording asynchronously in the connection callback, so a start issued
        // before that callback arrives does nothing more.
        if (!bound) {
            bind();
        } else {
            if (serviceBinder != null) {
                if (!recording) {
                    serviceBinder.startRecording();
                    recording = true;
                }
            }
        }
    }

    public void stop() {
        if (serviceBinder != null) {
            if (recording) {
                serviceBinder.stopRecording();
                recording = false;
            }
        }
    }


    public static class Builder {
        private AudioDataListener listener;

        public AudioHelper build() {
            return new AudioHelper(listener);
        }

        public Builder setAudioDataListener(AudioDataListener listener) {
            this.listener = listener;
            return this;
        }

        private Builder() {}
    }

    private AudioHelper(AudioDataListener listener) {
        this.context = SdkInitProvider.getContext();
        this.listener = listener;

        /* use the default sample rate and channel count */
        this.sampleRate = Default_Sample_Rate;
        this.channelCount = Default_Channel_Count;
    }

    /**
     * Checks the RECORD_AUDIO runtime permission against the context supplied by SdkInitProvider;
     * it does not request the permission.
     */
    public static boolean haveAudioPermission() {
        return SdkInitProvider.getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void bind() {
        try {
            Intent intent = new Intent(context, AudioService.class);
            // The result of bindService, not the connection callback, sets bound, so release can
            // unbind even while the connection is pending. An exception leaves bound unchanged.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        } catch (Throwable e) {
            Log.e("AudioHelper", "Error opening audio capture", e);
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBinder = (AudioService.AudioServiceClientBinder) service;

            /* If connected and service not initialized, create AudioConfig with AudioHelper desired params
             * Otherwise, use whatever the current config is
             *
             * Then start dispatcher thread, and add as listener
             * Finally, configure the recorder with the provided AudioConfig, and start recording
             */

            switch (serviceBinder.getAudioState()) {
                case State_UNINITIALIZED: {
                    /* configure from AudioHelper properties */

                    AudioConfig config = new AudioConfig(channelCount, 1);
                    // Limiting the candidates to the helper's rate makes configure either accept
                    // 16000 Hz or fail, instead of falling back to another rate.
                    config.setSampleRates(new int[] {sampleRate});
                    config.setSampleRate(sampleRate);

                    // initialize runs configure and, on success, creates and starts the capture
                    // thread. That thread starts in the initialized state, so startRecording can
                    // move it to record.
                    if (serviceBinder.initialize(config)) {
                        recording = true;

                        dispatcher = new AudioDispatcher(config, AudioHelper.this);
                        serviceBinder.addListener(dispatcher);

                        serviceBinder.startRecording();
                    }
                    break;
                }
                // Other states, including one where recording is already running, add no
                // dispatcher here and leave recording false.
                case State_STOPPED:
                case State_INITIALIZED:
                    /* set up already: add a dispatcher (it needs no config) and record */
                    recording = true;

                    dispatcher = new AudioDispatcher(null, AudioHelper.this);
                    serviceBinder.addListener(dispatcher);

                    serviceBinder.startRecording();
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing bound makes the next start bind again.
            recording = false;
            bound = false;
            if (dispatcher != null) {
                dispatcher.shutdown();
            }
            dispatcher = null;
            serviceBinder = null;
        }
    };

    /**
     * Runs on the dispatcher's handler thread with a copied buffer whose position marks the valid
     * byte count.
     */
    void deliver(ByteBuffer buffer) {
        if (listener != null) {
            listener.onAudioBuffer(buffer);
        }
    }

}
