package com.talbemex.dms.readers;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * Thrown when a reader cannot be built or cannot process a frame; the message is one of the SDK's
 * error strings.
 */
public class ReaderException extends Exception {

    public ReaderException(int stringRes) {
        super(SdkInitProvider.getAppContext().getString(stringRes));
    }

    public ReaderException(String message) {
        super(message);
    }
}
