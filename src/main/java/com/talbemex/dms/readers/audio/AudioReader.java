package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;

import usage.metrics.MetricsReporter;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * An {@link AudioReader} reads watermarks in audio content.
 * Audio content of specified sample rate and number of channels is processed for
 * watermarks as it is passed in.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioReader extends BaseReader {
  private static final String TAG = "AudioReader";

  public static Builder Builder() {
    return new Builder();
  }

  public static class Builder {
    protected Builder() {
    }

    private int symbologies;
    private ReaderOptions readerOptions;
    private int sampleRate;
    private int channelCount;
    private SdkSession session;

    public AudioReader build() throws ReaderException {
      if (session == null) {
        session = SdkSession.Builder().build();
      }

      SdkSessionView internalSession = new SdkSessionView(session);
      if (!internalSession.isLicenseValid()) {
        throw new ReaderException(R.string.error_dms_invalid_key);
      }

      readerOptions = internalSession.getResolver().resolve(readerOptions);

      return new AudioReader(symbologies, readerOptions, sampleRate, channelCount);

    }

    public Builder setSymbologies(int symbologies) {
      this.symbologies = symbologies;
      return this;
    }

    public Builder setReaderOptions(ReaderOptions options) {
      this.readerOptions = options;
      return this;
    }

    public Builder setSampleRate(int sampleRate) {
      this.sampleRate = sampleRate;
      return this;
    }

    public Builder setChannelCount(int channelCount) {
      this.channelCount = channelCount;
      return this;
    }

    public Builder setSdkSession(SdkSession session) {
      this.session = session;
      return this;
    }
  }


  private AudioNative nativeReader;
  private int sampleRate;
  private int channelCount;

  /** @return Sample rate for audio supported by this reader. */
  public int getSampleRate() {
    return sampleRate;
  }

  /** @return Number of channels for audio supported by this reader. */
  public int getNumChannels() {
    return channelCount;
  }

  @Override
  public void clearCache() {
    super.clearCache();
    if (nativeReader != null) nativeReader.flushPayloads();
  }

  @Override
  protected void createDetectors() throws ReaderException {
    super.createDetectors();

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
      nativeReader = new AudioNative(true, 0);
      nativeReader.start();
    } catch (UnsatisfiedLinkError | SecurityException e) {
      Log.e(TAG, "Unable to load audio watermark module", e);
      throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
    }
  }

  private ReaderResult detectSamples(byte[] samples, int length) {
    ReaderResult result = nativeReader.readResult(samples, length);
    if (result != null) {
      List<Payload> payloads = result.getNewPayloads();
      if (payloads != null) {
        MetricsReporter.getInstance().recordPayloads(payloads);
      }
    }
    return result;
  }

  /**
   * Processes a list of 16-bit PCM audio samples for watermarks.
   *
   * @param samples        Audio samples to read watermarks from.
   * @param numberOfFrames Number of <u>frames</u> in the audio sample list.
   * @return Result of audio payload detection.
   * @throws ReaderException
   */
  public ReaderResult processAudioSamples(byte[] samples, int numberOfFrames) throws ReaderException {
    mActionLock.lock();
    try {
      if (nativeReader == null) {
        return null;
      }
      return detectSamples(samples, 2 * numberOfFrames); //two bytes per frame
    } finally {
      mActionLock.unlock();
    }
  }

  @Override
  public void release() {
    mActionLock.lock();
    try {
      if (nativeReader != null) nativeReader.stop();
      nativeReader = null;

      super.release();
    } finally {
      mActionLock.unlock();
    }
  }


  private AudioReader(int symbologies, ReaderOptions readerOptions, int sampleRate, int channelCount) throws ReaderException {
    super(symbologies, readerOptions);
    this.sampleRate = sampleRate;
    this.channelCount = channelCount;
    createDetectors();
  }

  /**
   * Processes a buffer of 16-bit PCM audio samples for watermarks.
   *
   * @param audioBuffer Buffer containing audio data to read watermarks from.
   * @return Result of audio payload detection.
   * @throws Exception
   */

  public ReaderResult processAudioSamples(ByteBuffer audioBuffer) throws Exception {
    mActionLock.lock();
    try {
      if (nativeReader == null) {
        return null;
      }
      return detectSamples(audioBuffer.array(), audioBuffer.position());
    } finally {
      mActionLock.unlock();
    }
  }

}
