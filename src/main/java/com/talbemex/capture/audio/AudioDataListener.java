package com.talbemex.capture.audio;

import java.nio.ByteBuffer;

/**
 * onAudioBuffer issues a callback to the listener for every
 * filled buffer.  If the listener wants to keep
 * the buffer aournd for more processing, it will need
 * to save a copy.
 */
public interface AudioDataListener {
    void onAudioBuffer(ByteBuffer buffer);
}
