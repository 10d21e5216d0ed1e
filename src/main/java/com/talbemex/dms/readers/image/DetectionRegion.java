package com.talbemex.dms.readers.image;

import android.graphics.RectF;

import app.imaging.CameraUtils;

/**
 * Constrain the area of the image where detection takes place. This region is defined so that a rectangle is guaranteed
 * to be in the image with a minimum size.
 *
 */
@SuppressWarnings("WeakerAccess")
public class DetectionRegion {
  private final RectF rect;

  /**
   * Constructs a new detection region of the image for the {@link ImageReader#setImageDetectionRegion(DetectionRegion)}
   *
   * @param rect - the rectangle of the region with zero to one values
   * @param angle - the angle of the parent image
   * @throws IllegalArgumentException if the region of interest is not within [0.0-1.0] or is degenerate (width or height < 0.15f)
   */
  public DetectionRegion(RectF rect, int angle) {
    this.rect = CameraUtils.rotateRect(rect,angle);

    if (!isValidRegion(this.rect)) {
      throw new IllegalArgumentException("Region of interest violates constraints: "+this.rect);
    }
  }

  /**
   * Static check of the rect values that would compose the DetectionRegion
   *
   * @param value the rectangle composing the image DetectionRegion
   * @return true if the region is valid
   */
  static boolean isValidRegion(RectF value) {
    //region of interest cannot fall outside of the image
    if (value.left < 0f || value.right > 1f || value.top < 0f || value.bottom > 1f) {
      return false;
    }

    //region of interest must be a well-formed rectangle
    if (value.left > value.right || value.top > value.bottom) {
      return false;
    }

    //region of interest must be a minimum size in both directions
    if (value.width() < 0.15f || value.height() < 0.15f) {
      return false;
    }

    return true;
  }

  public float getBottom() {
    return this.rect.bottom;
  }

  public float getHeight() {
    return this.rect.height();
  }

  public float getLeft() {
    return this.rect.left;
  }

  public RectF getRect() {
    return this.rect;
  }

  public float getRight() {
    return this.rect.right;
  }

  public float getTop() {
    return this.rect.top;
  }

  public float getWidth() {
    return this.rect.width();
  }


  /**
   * Constructs a new detection region from the edges of its rectangle.
   *
   * @param left - left edge of the region
   * @param top - top edge of the region
   * @param right - right edge of the region
   * @param bottom - bottom edge of the region
   * @param angle - the angle of the parent image
   */
  public DetectionRegion(float left, float top, float right, float bottom, int angle) {
    this(new RectF(left,top,right,bottom),angle);
  }
}
