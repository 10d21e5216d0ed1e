/*
 * Shows the camera preview on a texture view and registers as its own texture listener, so every
 * texture lifecycle event runs through the overrides here first. When a texture becomes available
 * and canPreview accepts it, the view keeps it, gives it to the current camera wrapper and
 * activates itself in CameraSurfaceRepository, becoming the front surface. If canPreview refuses,
 * the notification is rescheduled. Destroying the texture deactivates the surface. One optional
 * outside listener receives each callback after the view has handled it. Visibility changes stop
 * or restart the camera once it has been started.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import session.KbManager;

/**
 * Texture view which displays the camera preview within the Capture SDK.
 */
public class CameraSurfaceView extends CameraTextureBase {

    /**
     * Holds at most one outside listener; each callback forwards to it after the view's own
     * handling.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener;

    public CameraSurfaceView(Context context) {
        super(context);
        initialize();
    }

    @Deprecated
    public CameraSurfaceView(Context context, AttributeSet attrs, boolean effects) {
        super(context, attrs);
        initialize();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        KbManager.getInstance();
        // Attaching at construction lets a helper that registered without a surface pair with this
        // view before any texture exists.
        CameraSurfaceRepository.getInstance().attachSurface(this);
        setSurfaceTextureListener(this);
    }

    public void addSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {
        // Replaces any earlier listener rather than adding another.
        this.surfaceTextureListener = surfaceTextureListener;
    }

    @Override
    public RectF getVisibleRegion() {
        return super.getVisibleRegion();
    }

    @Override
    public boolean isCameraRunning() {
        return super.isCameraRunning();
    }

    /**
     * Re-delivers the surface available notification if the texture is already available.
     *
     * @return true if the surface is available, false if not
     */
    public boolean notifySurfaceTextureAvailable() {
        // The callback is posted to handler, so it runs later. The return value reflects
        // availability at return time, not when the posted callback runs.
        if (isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
                }
            });
        }
        return isAvailable();
    }

    /**
     * Activates this surface with the repository once the camera is ready.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The wrapper receives the texture, and the base class is notified, before the repository
        // activates this surface and starts the camera.
        if (canPreview(surface)) {
            initializeSurface();
            this.surfaceTexture = surface;

            CameraWrapperBase wrapper = CameraWrapperBase.get();
            if (wrapper != null) {
                wrapper.setSurfaceTexture(surface);
            }

            super.onSurfaceTextureAvailable(surface, width, height);

            CameraSurfaceRepository.getInstance().activateSurface(this);

            if (surfaceTextureListener != null) {
                surfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
            }
        } else {
            Log.e("CameraSurfaceView", "Surf: Surface available but camera not ready yet");
            // Retries later with the same arguments instead of dropping the event.
            scheduleSurfaceAvailable(this, surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Deactivation comes first, so the repository can stop this camera and start the next
        // front surface before the base class handles destruction.
        CameraSurfaceRepository.getInstance().deactivateSurface(this);
        boolean superResult = super.onSurfaceTextureDestroyed(surface);
        if (surfaceTextureListener != null) {
            // OR-ing the results means true is returned if either the base class or the outside
            // listener returns true.
            superResult |= surfaceTextureListener.onSurfaceTextureDestroyed(surface);
        }
        return superResult;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Acts only once the camera has been started. Hiding the view stops a running camera, and
        // showing it again reinitializes the surface before restarting.
        if (cameraStarted)
        {
            if (visibility == VISIBLE)
            {
                if (!cameraRunning)
                {
                    initializeSurface();
                    startCamera();
                }
            }
            else
            {
                if (cameraRunning)
                {
                    stopCamera();
                }
            }
        }
    }

    @Override
    public synchronized boolean startCamera() {
        return super.startCamera();
    }

    @Override
    public synchronized void stopCamera() {
        super.stopCamera();
    }
}
