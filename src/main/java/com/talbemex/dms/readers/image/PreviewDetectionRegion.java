package com.talbemex.dms.readers.image;

import android.content.Context;
import android.graphics.RectF;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import app.imaging.CameraUtils;

/**
 * Constrain the area of the image where detection takes place. This region is defined so that a rectangle is guaranteed
 * to be in the image with a minimum size.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class PreviewDetectionRegion extends DetectionRegion {


  public static Builder Builder(RectF regionRect) {
    return new Builder(regionRect);
  }

  public static class Builder {

    Builder(RectF regionRect) {
      this.regionRect = regionRect;
    }

    RectF regionRect;
    Integer deviceRotation = null;
    Integer preferredOrientation = null;
    RectF regionOfInterest = new RectF(0f,0f,1.0f,1.0f);

    /**
     * Sets the current display rotation in degrees from the device's natural orientation.
     * If this is not set, the current rotation of the default display is used.
     *
     * @param deviceRotation the angle of the current device
     * @return the Builder
     */
    public Builder setDisplayRotation(int deviceRotation) {
      this.deviceRotation = deviceRotation;
      return this;
    }

    /**
     * Sets the preferred orientation for the detection region. This will be the angle of the parent image containing
     * this region.
     *
     * @param preferredOrientation the preferred or parent image angle of this region
     * @return the Builder
     */
    public Builder setCameraRotation(int preferredOrientation) {
      this.preferredOrientation = preferredOrientation;
      return this;
    }

    /**
     * The Region is a RectF that describes the area to process as a region of interest, given as fractions
     * of the region rectangle.
     *
     * @param value - the description of the region of interest
     * @return the builder
     */
    public Builder setRegionOfInterest(RectF value) {
      this.regionOfInterest = value;
      return this;
    }

    public PreviewDetectionRegion build() {
      RectF targetRect = new RectF(0f, 0f, 1f, 1f);
      targetRect.left = regionRect.left + (regionOfInterest.left * regionRect.width());
      targetRect.top = regionRect.top + (regionOfInterest.top * regionRect.height());
      targetRect.right = targetRect.left + (regionRect.width() * regionOfInterest.width());
      targetRect.bottom = targetRect.top + (regionRect.height() * regionOfInterest.height());
      // The correct deviation from natural orientation for this region is the difference between the device
      // orientation and the orientation expected for this region.  If it is not provided, it is assumed to be the current
      // device orientation or the natural orientation, 0, depending on which value or both are provided.
      if (null == preferredOrientation) {
        preferredOrientation = CameraUtils.getOrientation();
      }
      if (null == deviceRotation) {
        deviceRotation = 0;
        final WindowManager wm = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
          deviceRotation = wm.getDefaultDisplay().getRotation() * 90;
        }
      }
      return new PreviewDetectionRegion(targetRect, deviceRotation, preferredOrientation);
    }

  }

  PreviewDetectionRegion(RectF rect, int deviceRotation, int angle) {
    super(rect,rotationDelta(deviceRotation,angle));
  }

  private static int rotationDelta(int deviceRotation, int preferredOrientation) {
    return (360 + preferredOrientation - deviceRotation) % 360;
  }

}
