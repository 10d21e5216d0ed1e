package com.talbemex.dis.interfaces;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.resolver.ResolvedContent;

import java.util.List;

/**
 * The caller's listener for DMSDetectorView's results: each reader result, from which it returns
 * the payloads to resolve (null: none), and each resolved payload.
 */
public interface DISResultListener {
    List<Payload> onImageResult(ReaderResult readerResult);

    List<Payload> onAudioResult(ReaderResult readerResult);

    void onResolved(ResolvedContent resolvedContent);
}
