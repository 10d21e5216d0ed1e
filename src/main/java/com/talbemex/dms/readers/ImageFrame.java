/*
 * Holds one captured frame as an array of image planes plus its width, height and capture format,
 * so a frame can be refilled in place or cloned. copy reuses this frame's planes only when
 * matchesLayout finds the same plane count and per-plane capacities; createCopy allocates fresh
 * planes instead. getImageFormat maps the capture format to an android ImageFormat constant.
 */
package com.talbemex.dms.readers;

import android.graphics.Point;

import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.readers.image.CaptureFormat;

/**
 * The ImageFrame class describes a single frame of image data.  It encapsulates the information needed to scan the frame.
 */
public class ImageFrame {
  private final ImagePlane[] planes;
  private int width;
  private int height;
  private CaptureFormat format;

  public ImageFrame(ImagePlane[] planes, int width, int height, CaptureFormat format) {
    this.planes = planes;
    this.width = width;
    this.height = height;
    this.format = format;
  }

  /**
   * Frames match when they have the same number of planes and each pair of planes at the same
   * index has equal capacity; dimensions and format are not compared.
   */
  boolean matchesLayout(ImageFrame sourceFrame) {
    ImagePlane[] sourcePlanes = sourceFrame.planes;
    if (sourcePlanes.length != planes.length)
      return false;

    for (int i = 0; i < sourcePlanes.length; ++i) {
      if (planes[i].capacity() != sourcePlanes[i].capacity())
        return false;
    }
    return true;
  }

  public boolean copy(ImageFrame newFrame) {
    boolean success = matchesLayout(newFrame);
    // On a mismatch nothing changes and false is returned, so the caller needs a new frame
    // instead.
    if (success) {
      ImagePlane[] sourcePlanes = newFrame.planes;
      for (int i = 0; i < sourcePlanes.length; ++i) {
        planes[i].copy(sourcePlanes[i]);
      }

      width = newFrame.width;
      height = newFrame.height;
      format = newFrame.format;
    }

    return success;
  }

  public ImageFrame createCopy() {
    ImageFrame image_frame = null;

    try {
      ImagePlane[] image_planes = new ImagePlane[planes.length];
      for (int i = 0; i < image_planes.length; ++i) {
        image_planes[i] = new ImagePlane(planes[i]);
      }

      image_frame = new ImageFrame(image_planes, width, height, format);

    } catch (Exception e) {
      e.printStackTrace();
    }

    return image_frame;
  }

  /**
   * Returns this frame's own plane array, so writes through it change this frame.
   */
  public ImagePlane[] getImageBuffer() {
    return planes;
  }

  public int getImageWidth() {
    return width;
  }

  public int getImageHeight() {
    return height;
  }

  public Point getImageDimensions() {
    return new Point(width, height);
  }

  public int getImageFormat() {
    int imageFormat;
    // Both YUV420 variants report NV21, ARGB8888 reports JPEG, and any other format gives 0.
    switch (format) {
      case YUV420P:
      case YUV420:
        imageFormat = android.graphics.ImageFormat.NV21;
        break;
      case ARGB8888:
        imageFormat = android.graphics.ImageFormat.JPEG;
        break;
      default:
        imageFormat = 0;
        break;
    }

    return imageFormat;
  }
}
