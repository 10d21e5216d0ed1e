/*
 * A TextureView that drives the legacy camera preview. Construction runs initCamera, which binds
 * the CameraWrapper and ExposureController only when the camera2 path is not in use and a camera
 * host exists. Camera start, stop, size updates and deferred surface hand-offs are queued as
 * messages on a PreviewHandler bound to the main looper, so they run in order on the UI thread,
 * and a newer start or stop request cancels older queued ones. Screen on and off broadcasts,
 * registered in onSurfaceTextureAvailable and removed in onSurfaceTextureDestroyed, raise those
 * requests. configureTransform rotates and scales the preview to fill the view and publishes the
 * uncropped part as visibleRegion.
 */
package com.talbemex.capture.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import session.KbManager;

class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener
{
   /**
    * Message codes for PreviewHandler; distinct values let the schedule methods remove one kind of
    * queued request without touching the others.
    */
   private static final int MSG_START_CAMERA = 1000;
   private static final int MSG_STOP_CAMERA = 1001;
   private static final int MSG_UPDATE_PREVIEW_SIZE = 1002;
   private static final int MSG_SURFACE_AVAILABLE = 1003;
   private static final int MSG_REGION_CHANGED = 1004;

   /**
    * Frame consumer thread created by each startCamera and ended by stopConsumer; it is null while
    * no consumer is running.
    */
   private FrameConsumerThread consumer = null;
   private ExposureController frameQueue = null;
   private CameraWrapper camera = null;
   /**
    * Holds the result of the last startPreview and is cleared by stopCamera; the screen receiver
    * reads it to choose between starting and stopping.
    */
   boolean cameraRunning;
   /**
    * Set to true only when initCamera binds the legacy camera; initializeSurface retries
    * initCamera while this is false.
    */
   boolean surfaceReady;
   private BroadcastReceiver screenReceiver;
   /**
    * Last window visibility, written by onWindowVisibilityChanged; the screen receiver acts only
    * while this is VISIBLE.
    */
   private int viewVisibility = View.VISIBLE;
   boolean previewStarted = false;
   SurfaceTexture surfaceTexture = null;
   /**
    * Weak reference to the hand-off queued by scheduleSurfaceAvailable, so the surface callbacks
    * can cancel its retry; the queued Message holds the strong reference.
    */
   private WeakReference<PendingSurface> pendingSurface = null;

   /**
    * Arguments for a delayed onSurfaceTextureAvailable call on a CameraSurfaceView, carried as the
    * message object.
    */
   private static class PendingSurface
   {
      CameraSurfaceView view;
      SurfaceTexture texture;
      int width;
      int height;

      PendingSurface(CameraSurfaceView view, SurfaceTexture surface, int width, int height)
      {
         this.view = view;
         this.texture = surface;
         this.width = width;
         this.height = height;
      }
   }

   private final Matrix transform = new Matrix();

   /**
    * Fractions of the view, each from 0 to 1, left uncropped by configureTransform; it starts as
    * the whole view.
    */
   private RectF visibleRegion = new RectF(0, 0, 1, 1);

   /**
    * Gets the actual dimensions of the cropped, visible area within the view, relative to the top left corner (0,0)
    *
    * @return The visible region as a rect.
    */
   public RectF getVisibleRegion()
   {
      return visibleRegion;
   }

   /**
    * Runs queued requests on the main looper and holds the view only weakly, so queued messages do
    * not keep a detached view alive; a message whose view was collected is dropped.
    */
   static class PreviewHandler extends Handler
   {
      private final WeakReference<CameraPreviewView> owner;

      PreviewHandler(CameraPreviewView owner)
      {
         super(Looper.getMainLooper());
         this.owner = new WeakReference<>(owner);
      }

      @Override
      public void handleMessage(android.os.Message msg)
      {
         CameraPreviewView previewView = owner.get();
         if (previewView != null)
         {
            switch (msg.what)
            {
               case MSG_START_CAMERA:
                  previewView.startCamera();
                  break;
               case MSG_STOP_CAMERA:
                  previewView.stopCamera();
                  break;
               case MSG_UPDATE_PREVIEW_SIZE:
                  previewView.updatePreviewSize();
                  break;
               case MSG_SURFACE_AVAILABLE:
                  // The hand-off is retried every 100 ms until canPreview accepts the texture,
                  // then delivered once, and the pending reference is cleared.
                  PendingSurface pending = (PendingSurface) msg.obj;
                  if (pending != null)
                  {
                     if (previewView.canPreview(pending.texture))
                     {
                        pending.view.onSurfaceTextureAvailable(pending.texture, pending.width, pending.height);
                        previewView.pendingSurface = null;
                     }
                     else
                     {
                        Message retryMsg = obtainMessage(MSG_SURFACE_AVAILABLE, pending);
                        sendMessageDelayed(retryMsg, 100);
                     }
                  }
                  break;
               case MSG_REGION_CHANGED:
                  // Finds the helper for this view in CameraSurfaceRepository and tells its region
                  // listener, if there is one, that visibleRegion changed.
                  CameraSurfaceView surfaceView = (CameraSurfaceView) owner.get();
                  CameraHelper helper = CameraSurfaceRepository.getInstance().findHelper(surfaceView);
                  if (helper != null)
                  {
                     CameraRegionListener regionListener = helper.getRegionListener();
                     if (regionListener != null)
                     {
                        regionListener.onVisibleRegionChanged();
                     }
                  }
                  break;
               default:
                  super.handleMessage(msg);
                  break;
            }
         }
      }
   }

   final PreviewHandler handler = new PreviewHandler(this);
   boolean useCamera2 = true;
   /**
    * Layout changes recompute the transform only while this is true.
    */
   boolean cameraStarted = false;

   /**
    * Added to the camera in startCamera and removed in stopCamera; when the camera reports it is
    * available, the transform is recomputed for the new preview size.
    */
   final CameraNotifyListener cameraListener = new CameraNotifyListener()
   {
      @Override
      public void onCameraAvailable()
      {
         updatePreviewSize();
      }
   };

   private final OnLayoutChangeListener layoutListener = new OnLayoutChangeListener()
   {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom,
         int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
         // Only a change in width or height counts; a move that keeps the size, such as left and
         // right going from 0..1080 to 100..1180, leaves the transform as it is.
         if (((right - left) != (oldRight - oldLeft)) || ((bottom - top) != (oldBottom - oldTop)))
         {
            if (cameraStarted)
               updatePreviewSize();
         }
      }
   };

   /**
    * Drops every queued start, stop, size and surface message before queueing a single stop, so a
    * stop issued after a start wins and any deferred surface hand-off is abandoned.
    */
   private void scheduleStopCamera()
   {
      handler.removeMessages(MSG_START_CAMERA);
      handler.removeMessages(MSG_STOP_CAMERA);
      handler.removeMessages(MSG_UPDATE_PREVIEW_SIZE);
      handler.removeMessages(MSG_SURFACE_AVAILABLE);
      handler.obtainMessage(MSG_STOP_CAMERA).sendToTarget();
   }

   /**
    * Posts to the main looper so the transform is built on the UI thread; if the host has no
    * preview size yet, scheduleSizeUpdate returns here after 100 ms, polling until a size appears.
    */
   private void updatePreviewSize()
   {
      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            CameraWrapperBase cameraHost = CameraWrapperBase.get();
            Point size = (cameraHost != null) ? cameraHost.getPreviewSizeAsPoint() : null;
            if (size != null)
               configureTransform(size.x, size.y);
            else
               scheduleSizeUpdate();
         }
      });
   }

   /**
    * Leaves camera null, which makes startCamera and stopCamera no-ops, in the layout editor, when
    * the camera2 path is active or when no camera host exists; otherwise it binds the shared
    * wrapper and exposure controller and marks the surface ready.
    */
   private void initCamera()
   {
      if (isInEditMode() || CameraWrapperBase.isUsingCamera2() || !isCameraSupported())
         return;

      this.cameraRunning = false;
      this.camera = CameraWrapper.get();
      this.frameQueue = ExposureController.getInstance();
      this.surfaceReady = true;
      this.useCamera2 = false;
   }

   /**
    * Asks the consumer to stop and waits at most 500 ms; the reference is cleared in finally
    * whether the thread ended, the wait timed out or the wait was interrupted.
    */
   private void stopConsumer()
   {
      if (consumer != null)
      {
         consumer.requestStop();
         try
         {
            consumer.join(500);
         }
         catch (InterruptedException ignored)
         {
         }
         finally
         {
            consumer = null;
         }
      }
   }

   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      // The layout listener is attached only while the view is in a window, matching its removal
      // on detach.
      addOnLayoutChangeListener(layoutListener);
   }

   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      removeOnLayoutChangeListener(layoutListener);
   }

   // modifies the preview surface transform to center the preview image
   private void configureTransform(int previewWidth, int previewHeight)
   {
      // Applying identity first drops the previous transform before the new one is built.
      transform.reset();
      setTransform(transform);

      WindowManager windowManager = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
      // getRotation gives a Surface.ROTATION_* index from 0 to 3, so multiplying by 90 yields
      // degrees; without a window manager, 0 is assumed.
      int displayOrientation = (windowManager != null) ? (windowManager.getDefaultDisplay().getRotation() * 90) : 0;

      CameraWrapperBase camera = CameraWrapperBase.get();
      int sensorOrientation = (camera != null) ? camera.getOrientation() : 0;

      int viewWidth = getWidth();
      int viewHeight = getHeight();

      // rotation undoes the display rotation and rotationTotal adds the sensor mount; at 90 or 270
      // degrees the preview's width and height trade places against the view, and
      // flippedDimensions marks a rotated view that needs the aspect correction below.
      int rotation = (360 - displayOrientation) % 360;
      int rotationTotal = (rotation + sensorOrientation) % 360;
      boolean swappedDimensions = (rotationTotal == 90) || (rotationTotal == 270);
      boolean flippedDimensions = (rotation == 90) || (rotation == 270);

      // The scales fill the view and crop the excess. For example, with a 1080x1080 view, a
      // 1920x1080 preview, display 0 and sensor 90, the dimensions are swapped, xRatio = 1080/1080
      // = 1, yRatio = 1080/1920 = 0.5625 and max = 1, so xScale = 1 and yScale ≈ 1.778.
      float xRatio = (float) viewWidth / (swappedDimensions ? previewHeight : previewWidth);
      float yRatio = (float) viewHeight / (swappedDimensions ? previewWidth : previewHeight);

      float max = Math.max(xRatio, yRatio);

      float xScale = max / xRatio;
      float yScale = max / yRatio;

      // A 90 or 270 degree setRotate about the center lays the content's width along the view's
      // height, so the factors viewWidth/viewHeight and its inverse stretch the rotated content
      // back to the view's box.
      if (flippedDimensions) {
         xRatio = viewWidth / (float)viewHeight;
         yRatio = viewHeight / (float)viewWidth;
      } else {
         xRatio = 1f;
         yRatio = 1f;
      }

      float centerX = viewWidth / 2f;
      float centerY = viewHeight / 2f;

      transform.setRotate(rotation, centerX, centerY);
      transform.postScale(xScale * xRatio, yScale * yRatio, centerX, centerY);

      float expectedWidth = swappedDimensions ? previewHeight : previewWidth;
      float expectedHeight = swappedDimensions ? previewWidth : previewHeight;

      // Each margin is the share cut from one side, (1 - 1/scale)/2, because
      // (expected/scale)/expected is 1/scale; in the example dx = 0 and dy = (1 - 0.5625)/2 =
      // 0.21875, giving visibleRegion (0, 0.21875, 1, 0.78125).
      float dx = (1f - ((expectedWidth / xScale) / expectedWidth)) / 2f;
      float dy = (1f - ((expectedHeight / yScale) / expectedHeight)) / 2f;

      dx = clampEdge(dx);
      dy = clampEdge(dy);

      this.visibleRegion = new RectF(dx, dy, 1f - dx, 1f - dy);

      setTransform(transform);

      // Listeners are told through the handler only after the new region has been stored.
      handler.obtainMessage(MSG_REGION_CHANGED).sendToTarget();
   }

   // falls back to a fixed edge inset when the visible span would become too narrow
   private float clampEdge(float value)
   {
      // A margin above 0.425 would leave a span under 0.15; for example, 0.45 (span 0.1) becomes
      // 0.425, so the span never falls below 0.15.
      if (1f - 2f * value < 0.15f)
         return 0.425f;
      else
         return value;
   }

   /**
    * Clears the preview surface to black using OpenGL ES.
    */
   void clearSurface()
   {
      if (surfaceTexture == null)
         return;

      // Builds a throwaway EGL display, config, context and window surface on surfaceTexture for
      // this one clear; nothing is kept between calls.
      EGL10 egl = (EGL10)EGLContext.getEGL();
      EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      egl.eglInitialize(display, null);

      int eglAttributes[] = new int[] {
         EGL10.EGL_RED_SIZE, 8,
         EGL10.EGL_GREEN_SIZE, 8,
         EGL10.EGL_BLUE_SIZE, 8,
         EGL10.EGL_ALPHA_SIZE, 8,
         EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
         EGL10.EGL_NONE, 0,
         EGL10.EGL_NONE
      };

      EGLConfig[] configOut = new EGLConfig[1];
      int[] numConfigsOut = new int[1];

      egl.eglChooseConfig(display, eglAttributes, configOut, 1, numConfigsOut);

      // Requests an OpenGL ES 2 context to match the ES2 renderable bit asked for in the config.
      int contextAttributes[] = new int[] {
         EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
         EGL14.EGL_NONE
      };

      EGLContext context = egl.eglCreateContext(display, configOut[0], EGL10.EGL_NO_CONTEXT, contextAttributes);

      int surfaceAttributes[] = new int[] {
         EGL10.EGL_NONE
      };
      EGLSurface eglSurface = egl.eglCreateWindowSurface(display, configOut[0], surfaceTexture, surfaceAttributes);

      egl.eglMakeCurrent(display, eglSurface, eglSurface, context);

      GLES20.glClearColor(0f, 0f, 0f, 1.0f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

      // The swap pushes the black frame to the texture; teardown then unbinds the context before
      // destroying it and terminates the display last.
      egl.eglSwapBuffers(display, eglSurface);

      egl.eglDestroySurface(display, eglSurface);
      egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      egl.eglDestroyContext(display, context);
      egl.eglTerminate(display);
   }

   /**
    * Replaces any earlier queued hand-off with one for the given view and texture, first tried
    * after 100 ms; PreviewHandler keeps retrying until canPreview allows it.
    */
   void scheduleSurfaceAvailable(CameraSurfaceView view, SurfaceTexture surface, int width, int height)
   {
      handler.removeMessages(MSG_SURFACE_AVAILABLE);
      PendingSurface pending = new PendingSurface(view, surface, width, height);
      Message msg = handler.obtainMessage(MSG_SURFACE_AVAILABLE, pending);
      handler.sendMessageDelayed(msg, 100);
      pendingSurface = new WeakReference<>(pending);
   }

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
   {
      // The screen receiver lives from this callback until onSurfaceTextureDestroyed;
      // registerScreenReceiver ignores a repeated call.
      registerScreenReceiver(SdkInitProvider.getAppContext());

      PendingSurface pending = (pendingSurface != null) ? pendingSurface.get() : null;
      if (pending != null)
      {
         // A queued hand-off is cancelled once this view has its own surface; its texture is
         // released unless it is the very texture now delivered.
         handler.removeMessages(MSG_SURFACE_AVAILABLE, pending);
         if (surface != pending.texture)
            pending.texture.release();
         pendingSurface = null;
      }
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
   {
      PendingSurface pending = (pendingSurface != null) ? pendingSurface.get() : null;
      // Only a hand-off waiting on the destroyed texture is cancelled; one queued for another
      // texture keeps retrying.
      if (pending != null && pending.texture.equals(surface))
      {
         handler.removeMessages(MSG_SURFACE_AVAILABLE, pending);
         pendingSurface = null;
      }

      unregisterScreenReceiver(SdkInitProvider.getAppContext());
      // Returning true lets TextureView release the SurfaceTexture itself.
      return true;
   }

   @Override
   public void onWindowVisibilityChanged(int visibility)
   {
      // The visibility is stored before the superclass call, so the screen receiver already sees
      // the new value.
      setViewVisibility(visibility);
      super.onWindowVisibilityChanged(visibility);
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

   private synchronized void setViewVisibility(int visibility)
   {
      this.viewVisibility = visibility;
   }

   /* package */ boolean canPreview(SurfaceTexture texture)
   {
      // PreviewHandler uses this to decide whether a queued hand-off runs now or retries in 100
      // ms: it needs a camera host and a ready KbManager, plus either an unblocked host or a true
      // isTextureBusy for this texture.
      return CameraWrapperBase.get() != null
         && KbManager.getInstance().isReady()
         && (!isCameraBlocked() || isTextureBusy(texture));
   }

   /* package */ boolean isCameraBlocked()
   {
      CameraWrapperBase cameraHost = CameraWrapperBase.get();
      // Blocked means the host answers false to isCurrentSurface(null); with no host, nothing is
      // blocked.
      return cameraHost != null && !cameraHost.isCurrentSurface(null);
   }

   /* package */ boolean isCameraSupported()
   {
      CameraWrapperBase cameraHost = CameraWrapperBase.get();
      return cameraHost != null;
   }

   private void scheduleStartCamera()
   {
      // Mirrors scheduleStopCamera: queued starts, stops and hand-offs are dropped so only this
      // start runs, while a queued size update is kept.
      handler.removeMessages(MSG_STOP_CAMERA);
      handler.removeMessages(MSG_START_CAMERA);
      handler.removeMessages(MSG_SURFACE_AVAILABLE);
      handler.obtainMessage(MSG_START_CAMERA).sendToTarget();
   }

   private void scheduleSizeUpdate()
   {
      // Removing the earlier message first keeps at most one size update queued, 100 ms out.
      handler.removeMessages(MSG_UPDATE_PREVIEW_SIZE);
      handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_PREVIEW_SIZE), 100);
   }

   /**
    * Returns false only when initCamera never bound a camera; otherwise it returns true even if
    * startPreview or the buffer setup threw, and previewStarted tells those two outcomes apart.
    */
   public synchronized boolean startCamera()
   {
      if (camera == null)
         return false;

      ViewGroup parent = (ViewGroup)getParent();
      // The old consumer is stopped and the frame queue reset before the camera opens, so a new
      // session never runs alongside the previous consumer.
      stopConsumer();
      frameQueue.reset();
      camera.addCameraListener(cameraListener);
      // open runs outside the try, so an exception there goes to the caller and leaves the preview
      // flags unchanged.
      camera.open(surfaceTexture, parent, handler);
      try
      {
         // If startPreview throws, cameraRunning keeps its earlier value.
         cameraRunning = camera.startPreview();
         camera.configureCameraBuffers();

         consumer = new FrameConsumerThread();
         consumer.start();
         previewStarted = true;
      }
      catch (Exception e)
      {
         previewStarted = false;
         e.printStackTrace();
      }

      return true;
   }

   private void unregisterScreenReceiver(Context context)
   {
      if (screenReceiver != null)
      {
         // Clearing the field lets the next onSurfaceTextureAvailable register the receiver again.
         context.unregisterReceiver(screenReceiver);
         screenReceiver = null;
      }
   }

   private void registerScreenReceiver(Context context)
   {
      if (!isInEditMode() && (screenReceiver == null))
      {
         IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction(Intent.ACTION_SCREEN_ON);
         intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

         screenReceiver = new BroadcastReceiver()
         {
            @Override
            public void onReceive(Context context, Intent intent)
            {
               String action = intent.getAction();
               if (action != null)
               {
                  // Screen off stops a running, visible preview and screen on restarts a stopped,
                  // visible one; both go through the handler, so they are ordered with the other
                  // requests.
                  if (action.equals(Intent.ACTION_SCREEN_OFF))
                  {
                     if (cameraRunning && (viewVisibility == VISIBLE))
                        scheduleStopCamera();
                  }
                  else if (action.equals(Intent.ACTION_SCREEN_ON))
                  {
                     if (!cameraRunning && (viewVisibility == VISIBLE))
                        scheduleStartCamera();
                  }
               }
            }
         };

         context.registerReceiver(screenReceiver, intentFilter);
      }
   }

   boolean isTextureBusy(SurfaceTexture texture)
   {
      CameraWrapperBase cameraHost = CameraWrapperBase.get();
      // True when the host answers false to isCurrentSurface for this texture; with no host, it is
      // false.
      return cameraHost != null && !cameraHost.isCurrentSurface(texture);
   }

   public synchronized void stopCamera()
   {
      if (camera == null)
         return;

      try
      {
         // All teardown steps share one try, so an exception skips the later steps, yet
         // cameraRunning is still cleared afterwards.
         stopConsumer();
         if (frameQueue != null)
            frameQueue.reset();
         camera.stopPreview();
         camera.removeCameraListener(cameraListener);
         camera.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      cameraRunning = false;
   }

   public boolean isCameraRunning()
   {
      return this.cameraRunning;
   }

   public boolean isSurfaceInitialized()
   {
      return this.surfaceReady;
   }

   /**
    * Lets a caller retry binding after construction skipped it, for example when no camera host
    * existed at that time.
    */
   void initializeSurface()
   {
      if (!this.surfaceReady)
         initCamera();
   }

   public CameraPreviewView(Context context)
   {
      super(context);
      initCamera();
   }

   public CameraPreviewView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      // The flags are reset here before initCamera, which may set surfaceReady to true.
      this.cameraRunning = false;
      this.surfaceReady = false;
      initCamera();
   }
}
