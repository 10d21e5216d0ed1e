package com.talbemex.dms.readers.image;

import com.talbemex.capture.camera.HelperCaptureFormat;

/**
 * Image formats that {@link ImageReader} can process.
 */
public enum CaptureFormat {
  /**
   * YUV 4:2:0 format.
   */
  YUV420,

  /**
   * 32-bit ARGB format.
   */
  ARGB8888,

  /**
   * Planar YUV 4:2:0 format.
   */
  YUV420P;


  /**
   * Converts the given {@link CaptureFormat} to a {@link HelperCaptureFormat}
   *
   * @param format the {@link CaptureFormat} to convert
   * @return the converted {@link HelperCaptureFormat}
   */
  public static HelperCaptureFormat toHelperFormat(CaptureFormat format) {
    switch (format) {
      case YUV420:
        return HelperCaptureFormat.YUV420;
      case YUV420P:
        return HelperCaptureFormat.YUV420P;
      case ARGB8888:
        return HelperCaptureFormat.ARGB8888;
    }
    return HelperCaptureFormat.YUV420;
  }

  /**
   * Converts the given {@link HelperCaptureFormat} to a {@link CaptureFormat}
   *
   * @param helperFormat the {@link HelperCaptureFormat} to convert
   * @return the converted {@link CaptureFormat}
   */
  public static CaptureFormat fromHelperFormat(HelperCaptureFormat helperFormat) {
    switch (helperFormat) {
      case YUV420:
        return YUV420;
      case YUV420P:
        return YUV420P;
      case ARGB8888:
        return ARGB8888;
    }
    return YUV420;
  }

}
