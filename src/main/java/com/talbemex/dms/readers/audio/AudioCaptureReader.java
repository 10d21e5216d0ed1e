/*
 * Reads audio watermarks from live capture: the Builder checks the session license and requires a
 * result listener, then the private constructor runs createDetectors, which validates the
 * symbology mask and audio format and starts a native reader. The AudioHelper built with each
 * instance delivers captured buffers to processAudioSamples, which feeds them to the native reader
 * under mActionLock; detections go to the listener rather than being returned. start and stop only
 * control capture, while release tears down capture, the native reader and the base reader in that
 * order.
 */
package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.capture.audio.AudioDataListener;
import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ResultListener;

import java.nio.ByteBuffer;

/**
 * An {@link AudioCaptureReader} reads watermarks in audio content.
 * Captured audio is processed for watermarks while capture is running.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioCaptureReader extends BaseCaptureReader {
  private static final String TAG = "AudioCaptureReader";

  public static Builder Builder() {
    return new Builder();
  }

  public static class Builder {
    protected Builder() {
    }

    private int symbologies;
    private ReaderOptions readerOptions;
    private ResultListener resultListener;
    private SdkSession session;

    /**
     * A default SdkSession is created when none was set; the license and listener checks come
     * before option resolution, so an invalid key is reported even when the listener is also
     * missing.
     */
    public AudioCaptureReader build() throws ReaderException {
      if (session == null) {
        session = SdkSession.Builder().build();
      }

      SdkSessionView internalSession = new SdkSessionView(session);
      if (!internalSession.isLicenseValid()) {
        throw new ReaderException(R.string.error_dms_invalid_key);
      }

      if (resultListener == null) {
        throw new ReaderException(R.string.error_dms_reader_missing_listener);
      }

      readerOptions = internalSession.getResolver().resolve(readerOptions);

      return new AudioCaptureReader(symbologies, readerOptions, resultListener);

    }

    public Builder setSymbologies(int symbologies) {
      this.symbologies = symbologies;
      return this;
    }

    public Builder setReaderOptions(ReaderOptions options) {
      this.readerOptions = options;
      return this;
    }

    public Builder setResultListener(ResultListener listener) {
      this.resultListener = listener;
      return this;
    }

    public Builder setSdkSession(SdkSession session) {
      this.session = session;
      return this;
    }
  }


  private AudioNative nativeReader;
  // Every buffer the capture helper delivers goes through processAudioSamples; a ReaderException
  // for one buffer is not passed on, so capture keeps delivering the following buffers.
  private AudioHelper audioHelper = AudioHelper.Builder().setAudioDataListener(new AudioDataListener() {
    @Override
    public void onAudioBuffer(ByteBuffer audioBuffer) {
      try {
        AudioCaptureReader.this.processAudioSamples(audioBuffer);
      } catch (ReaderException e) {
      }
    }
  }).build();
  // These have no setters, so the format check in createDetectors passes unless these initial
  // values are changed.
  private int sampleRate = 16000;
  private int channelCount = 1;

  /** @return Audio num channels supported by this reader. */
  public int getNumChannels() {
    return channelCount;
  }

  /** @return Sample rate for audio for the reader. */
  public int getSampleRate() {
    return sampleRate;
  }

  @Override
  public void clearCache() {
    super.clearCache();
    // The null check is needed because release sets nativeReader to null.
    if (nativeReader != null) nativeReader.flushPayloads();
  }

  @Override
  protected void createDetectors() throws ReaderException {
    super.createDetectors();

    // The mask must contain at least one audio symbology and no image symbology.
    if (!validateSymbologies(mSymbologyMask, BaseReader.ReaderType.AudioReader)) {
      throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
    }

    if (validateSymbologies(mSymbologyMask, BaseReader.ReaderType.ImageReader)) {
      throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
    }

    if (sampleRate != 16000 || channelCount != 1) {
      throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
    }

    try {
      // The result listener is handed to the native reader, which is how detections reach the
      // caller.
      nativeReader = new AudioNative(mResultListener, 0);
      nativeReader.start();
    } catch (UnsatisfiedLinkError | SecurityException e) {
      Log.e(TAG, "Unable to load audio watermark module", e);
      throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
    }
  }

  /**
   * Processes a buffer of 16-bit PCM audio samples for watermarks.
   *
   * @param audioBuffer Audio samples to read watermarks from.
   * @throws ReaderException if there is an error processing the audio
   */

  public void processAudioSamples(ByteBuffer audioBuffer) throws ReaderException {
    mActionLock.lock();
    try {
      if (audioBuffer.getInt(0) == 0) {
        audioBuffer.getLong(0);
      }
      // The buffer must be array-backed, and its position is used as the byte count, so the
      // producer has to leave position at the end of the written samples; after release this is a
      // no-op.
      if (nativeReader != null) nativeReader.feedAudio(audioBuffer.array(), audioBuffer.position());
    } finally {
      mActionLock.unlock();
    }
  }

  @Override
  public void release() {
    mActionLock.lock();
    try {
      // Capture is released before the native reader so no further buffers are fed to a stopped
      // reader; both fields are nulled so start, stop and processAudioSamples become no-ops.
      if (audioHelper != null)
        audioHelper.release();
      audioHelper = null;

      if (nativeReader != null)
        nativeReader.stop();
      nativeReader = null;

      super.release();
    } finally {
      mActionLock.unlock();
    }
  }

  /**
   * Starts audio capture for the AudioCaptureReader.
   */
  public void start() {
    if (audioHelper != null)
      audioHelper.start();
  }

  /**
   * Stops audio capture for the AudioCaptureReader.
   */
  public void stop() {
    if (audioHelper != null)
      audioHelper.stop();
  }


  private AudioCaptureReader(int symbologies, ReaderOptions readerOptions, ResultListener listener) throws ReaderException {
    super(symbologies, listener, readerOptions);
    // Detectors are created here, so any symbology, format or module error surfaces as a
    // ReaderException from build.
    createDetectors();
  }
}
