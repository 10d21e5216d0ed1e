package com.talbemex.dms.readers;

public interface SecureWatermarkReadinessListener {
  /**
   * Called after a readiness test has successfully completed.
   */
  void onSuccess();

  /**
   * Called after a readiness test has completed, but returned an error.
   */
  boolean onFailure();

  /**
   * Called if secure watermark reading is not available.
   */
  void onSecureWatermarkUnavailable();
}
