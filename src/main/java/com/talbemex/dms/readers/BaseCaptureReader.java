package com.talbemex.dms.readers;

import reader.ResultDispatcher;

/**
 * The BaseCaptureReader class provides the common base functionality for all devices which offer
 * local media capture; such as a camera or microphone.
 */
public class BaseCaptureReader extends BaseReader {
  protected ResultListener mResultListener;
  private final ResultDispatcher notifier = new ResultDispatcher();

  /**
   * This constructor builds the combined symbology reader settings and applies option data to the
   * underlying process.
   *
   * @param iSymbology      Bitmask representing the targeted readable symbologies.
   * @param resultListener  Class implementing ResultListener interface that will be notified about
   *                        read events.
   * @param options         Class containing reader start options.
   * @throws ReaderException
   */
  protected BaseCaptureReader(int iSymbology, ResultListener resultListener,
          ReaderOptions options) throws ReaderException {
    super(iSymbology, options);

    mResultListener = resultListener;
  }

  /**
   * This method builds an event to communicate any read errors that occurred.
   *
   * @param error  The ReaderError that occurred.
   * @param type   The ResultType that occurred.
   */
  protected void notifyOfError(ReaderError error,
          com.talbemex.dms.readers.BaseReader.ResultType type) {
    notifier.dispatchError(mResultListener, error, type);
  }

  /**
   * This method builds an event to communicate any read results that were generated.
   *
   * @param result  The ReaderResult that was generated.
   * @param type The ResultType that occurred.
   */
  protected void notifyOfReadResults(ReaderResult result,
          com.talbemex.dms.readers.BaseReader.ResultType type) {
    notifier.dispatchResult(mResultListener, result, type);
  }

  @Override
  public void release() {
    super.release();
    mResultListener = null;
  }
}
