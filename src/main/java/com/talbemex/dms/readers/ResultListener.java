package com.talbemex.dms.readers;

/**
 * Receives a reader's results and errors on the main thread.
 */
public interface ResultListener {
    void onReaderResult(ReaderResult result, BaseReader.ResultType resultType);

    void onError(BaseReader.ReaderError error, BaseReader.ResultType resultType);
}
