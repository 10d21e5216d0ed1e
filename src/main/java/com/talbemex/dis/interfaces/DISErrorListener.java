package com.talbemex.dis.interfaces;

import com.talbemex.dis.DMSDetectorView;

/**
 * The caller's listener for DMSDetectorView's errors, with the message that describes each.
 */
public interface DISErrorListener {
    void onError(DMSDetectorView.DISError error, String message);
}
