/*
 * Reads flash mode and exposure compensation from either legacy Camera.Parameters or a camera2
 * TotalCaptureResult through one set of getters. The constructor records in useCaptureResult which
 * kind it received, and each getter follows the matching branch. On the camera2 side, the
 * compensation step comes from a CameraSettings object passed to the two-argument constructor.
 * When a value is missing, the getters return None, 0 or 0.0f.
 */
package com.talbemex.capture.camera;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Rational;

/**
 * Provides access to the capture settings for an image.
 */
public class Metadata
{
   public enum FlashMode
   {
      None,
      Off,
      Auto,
      On,
      RedEye,
      Torch,
   }

   private Camera.Parameters legacyParameters;
   private Object captureResult;
   private Object characteristics;
   /**
    * False covers both legacy parameters and an unrecognised object; in the latter case
    * legacyParameters is null and every getter returns its default.
    */
   private boolean useCaptureResult = false;

   /* package */ Metadata(Object metadata)
   {
      if (metadata instanceof Camera.Parameters)
      {
         this.legacyParameters = (Camera.Parameters)metadata;
      }
      else if (metadata instanceof TotalCaptureResult)
      {
         this.captureResult = metadata;
         this.useCaptureResult = true;
      }
   }

   /* package */ Metadata(Object metadata, Object cameraCharacteristics)
   {
      if (metadata instanceof Camera.Parameters)
      {
         this.legacyParameters = (Camera.Parameters)metadata;
      }
      else
      {
         if (metadata instanceof TotalCaptureResult)
         {
            this.captureResult = metadata;
            this.useCaptureResult = true;
         }
         // Characteristics are kept only on the camera2 path and only when they are a
         // CameraSettings; the one-argument constructor never sets them, so
         // getExposureCompensationStep then returns 0.0f for a capture result.
         if (cameraCharacteristics instanceof CameraSettings)
         {
            this.characteristics = cameraCharacteristics;
         }
      }
   }

   private Object getCaptureResultValue(CaptureResult.Key key)
   {
      // captureResult is only ever set to a TotalCaptureResult, so the cast holds; the value is
      // null on the legacy path.
      TotalCaptureResult results = (TotalCaptureResult)this.captureResult;
      return (results != null) ? results.get(key) : null;
   }

   /**
    * Gets the flash mode used for the camera frame.
    *
    * @return The flash mode.
    */
   public FlashMode getFlashMode()
   {
      FlashMode flashMode = FlashMode.None;

      if (useCaptureResult)
      {
         Object mode = getCaptureResultValue(CaptureResult.FLASH_MODE);
         if (mode != null)
         {
            // Camera2 reports OFF, SINGLE or TORCH, and SINGLE maps to On; Auto and RedEye never
            // come from this branch, and any other value stays None.
            switch ((Integer) mode)
            {
               case CameraCharacteristics.FLASH_MODE_OFF:
                  flashMode = FlashMode.Off;
                  break;
               case CameraCharacteristics.FLASH_MODE_SINGLE:
                  flashMode = FlashMode.On;
                  break;
               case CameraCharacteristics.FLASH_MODE_TORCH:
                  flashMode = FlashMode.Torch;
                  break;
               default:
                  break;
            }
         }
      }
      else
      {
         if (this.legacyParameters != null)
         {
            // Legacy mode strings map one to one; a null or unknown mode stays None.
            String mode = this.legacyParameters.getFlashMode();
            if (mode != null)
            {
               switch (mode)
               {
                  case Camera.Parameters.FLASH_MODE_AUTO:
                     flashMode = FlashMode.Auto;
                     break;
                  case Camera.Parameters.FLASH_MODE_OFF:
                     flashMode = FlashMode.Off;
                     break;
                  case Camera.Parameters.FLASH_MODE_ON:
                     flashMode = FlashMode.On;
                     break;
                  case Camera.Parameters.FLASH_MODE_RED_EYE:
                     flashMode = FlashMode.RedEye;
                     break;
                  case Camera.Parameters.FLASH_MODE_TORCH:
                     flashMode = FlashMode.Torch;
                     break;
                  default:
                     break;
               }
            }
         }
      }
      return flashMode;
   }

   /**
    * Get the currently applied exposure compensation.
    *
    * @return The current exposure compensation in step size.
    */
   public int getExposureCompensation()
   {
      if (useCaptureResult)
      {
         // The value is in steps, and multiplying it by getExposureCompensationStep gives EV; for
         // example, 2 steps at a 1/3 step is about 0.67 EV. A missing key falls through to 0.
         Object exposure = getCaptureResultValue(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
         if (exposure instanceof Integer)
            return (Integer) exposure;
      }
      else
      {
         if (this.legacyParameters != null)
            return this.legacyParameters.getExposureCompensation();
      }
      return 0;
   }

   private Object getCharacteristicValue(CameraCharacteristics.Key key)
   {
      CameraSettings characteristics = (CameraSettings)this.characteristics;
      return (characteristics != null) ? characteristics.getCharacteristic(key) : null;
   }

   /**
    * Get the step size for adjusting exposure compensation.
    *
    * @return The step size.
    */
   public float getExposureCompensationStep()
   {
      if (useCaptureResult)
      {
         // The camera2 step is a Rational, so 1/3 becomes about 0.333f; with no CameraSettings or
         // no such key, the result is 0.0f.
         Object exposure = getCharacteristicValue(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
         if (exposure instanceof Rational)
            return ((Rational) exposure).floatValue();
      }
      else
      {
         if (this.legacyParameters != null)
            return this.legacyParameters.getExposureCompensationStep();
      }
      return 0.0f;
   }
}
