package com.talbemex.capture.audio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The AudioService handles the recording of audio
 * It is started as a background "service"
 *
 * Clients bind to the services; once bound, an API in the binder is used to configre
 * the backgroud thread that records audio, and for delivering audio data to various
 * sinks.
 *
 * See comments on the inner-class AudioServiceClientBinder
 */
public class AudioService extends Service {

    private final IBinder binder = new AudioServiceClientBinder();
    private final List<AudioDataListener> listeners = Collections
            .synchronizedList(new ArrayList<AudioDataListener>());

    private AudioConfig config;
    private CaptureThread recorder;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void startRecorder() {
        recorder = new CaptureThread(config, listeners);
        recorder.start();
    }

    /**
     * AudioState
     * UNINTIALIZED, INITIALIZED, RECORD, RECORDING, STOP, STOPPED, RESET, DESTROY, DESTROYED
     */
    enum AudioState {
        State_UNINITIALIZED, State_INITIALIZED, State_RECORD, State_RECORDING, State_STOP, State_STOPPED, State_RESET, State_DESTROY, State_DESTROYED
    }

    /**
     * This class is responsible for creating a record thread, and providing an interface for
     * starting / stopping / changing parameters of the audio recording, as well as adding
     * consumers of the audio data
     * <p>
     * If multiple clients bind to this service, client code should first check the state of
     * the record thread, and honor that state.
     * There is only one record thread managed, so all bound clients will receive data delivered
     * by the one thread.
     */
    public class AudioServiceClientBinder extends Binder {

        /**
         * Gets the current state of the audio capture thread This is useful to determine what
         * operations a client can perform, such as whether to create / configure a new record
         * thread
         *
         * @return AudioState enum value to communicate the state of the audio record thread
         */
        public AudioState getAudioState() {
            if (recorder != null) {
                return recorder.getAudioState();
            }
            return AudioState.State_UNINITIALIZED;
        }

        public void addListener(AudioDataListener listener) {
            listeners.add(listener);
        }

        public void removeListener(AudioDataListener listener) {
            listeners.remove(listener);
        }

        public boolean initialize(AudioConfig configuration) {
            if (configuration.configure()) {
                AudioService.this.config = configuration;
                startRecorder();
                return true;
            }
            return false;
        }

        /**
         * Releases the record thread and removes all listeners.
         */
        public void release() {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            listeners.clear();
        }

        public void stopRecording() {
            if (recorder != null) {
                recorder.stopRecording();
            }
        }

        public void startRecording() {
            if (recorder == null) {
                startRecorder();
            }
            recorder.startRecording();
        }
    }


}
