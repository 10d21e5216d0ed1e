/*
 * Keeps one shared registry that pairs CameraSurfaceView instances with CameraHelper instances and
 * decides which surface drives the camera. Helpers register either with a surface, going straight
 * into helperBySurface, or without one, waiting in helperQueue until findHelper hands them to the
 * next unpaired surface. activateSurface moves a surface to the front of surfaceQueue, stops the
 * previous front and starts the new one. deactivateSurface drops a surface and restarts whichever
 * surface is then at the front. No method takes a lock.
 */
package com.talbemex.capture.camera;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintains activated surfaces and pairs them with their corresponding CameraHelper.
 */
public class CameraSurfaceRepository {
    /**
     * Created lazily by getInstance without synchronization.
     */
    private static CameraSurfaceRepository instance;

    private CameraSurfaceRepository() {
        helperQueue = new ArrayDeque<>();
        surfaceQueue = new ArrayDeque<>();
        helperBySurface = new HashMap<>();
    }

    // The active surfaces, the first one is the current surface
    private final Deque<CameraSurfaceView> surfaceQueue;

    // Helpers paired with their surfaces
    private final Map<CameraSurfaceView, CameraHelper> helperBySurface;

    // Helpers created without a surface, waiting to be paired
    private final Deque<CameraHelper> helperQueue;

    void deactivateSurface(CameraSurfaceView surface) {
        logActiveSurfaces();
        // The camera is stopped on the departing surface whether or not it is the front one.
        surface.stopCameraOnce();

        CameraSurfaceView first = surfaceQueue.peek();
        // Only the front surface releases its texture and loses its helper pairing here; a
        // non-front surface is just removed from the queue below and keeps its map entry.
        if (first != null && first.equals(surface)) {
            first.releaseTexture();
            surfaceQueue.remove(first);
            CameraHelper helper = helperBySurface.remove(first);
            helperQueue.remove(helper);
        }

        // Whatever surface is now at the front gets rebound to a helper and restarted.
        if (!surfaceQueue.isEmpty()) {
            surfaceQueue.remove(surface);
            first = surfaceQueue.peek();
            if (first != null) {
                bindHelperToSurface(first);
                first.startCameraOnce();
            }
        }

        logActiveSurfaces();
    }

    void activateSurface(CameraSurfaceView surface) {
        logActiveSurfaces();

        if (surfaceQueue.isEmpty()) {
            // push inserts at the head, so peek always returns the most recently activated
            // surface.
            surfaceQueue.push(surface);
        } else {
            // Make the newly activated surface the first in the list
            CameraSurfaceView first = surfaceQueue.peek();
            // Removing before pushing keeps each surface in the queue at most once. If the surface
            // is already at the front, nothing is stopped and it is simply rebound and started
            // again.
            if (first != null && !surface.equals(first)) {
                first.stopCameraOnce();
                surfaceQueue.remove(surface);
                surfaceQueue.push(surface);
            }
        }
        bindHelperToSurface(surface);
        surface.startCameraOnce();

        logActiveSurfaces();
    }

    private void bindHelperToSurface(CameraSurfaceView surface) {
        CameraHelper helper = findHelper(surface);
        if (helper != null) {
            helper.attachSurfaceView(surface);
        }
    }

    /**
     * Because registerHelper pushes onto the head, an unpaired surface takes the most recently
     * registered waiting helper. For example, register helpers A then B with no surface, and the
     * next surface gets B. Returns null when nothing is mapped or waiting.
     */
    CameraHelper findHelper(CameraSurfaceView surface) {
        CameraHelper helper = helperBySurface.get(surface);
        if (helper == null) {
            CameraHelper next = helperQueue.peek();
            if (next != null) {
                helper = helperQueue.remove();
                helperBySurface.put(surface, helper);
            }
        }
        return helper;
    }

    void attachSurface(CameraSurfaceView siblingSurface) {
        bindHelperToSurface(siblingSurface);
    }

    void registerHelper(CameraHelper cameraHelper, CameraSurfaceView surface) {
        if (surface == null) {
            helperQueue.push(cameraHelper);
        } else {
            helperBySurface.put(surface, cameraHelper);
        }
    }

    /**
     * Clears the helper from both stores. Each surface paired with it also leaves surfaceQueue and
     * has its texture released, but no other surface is started. Removal goes through the iterator
     * so the map can change during the loop.
     */
    void unregisterHelper(CameraHelper cameraHelper) {
        helperQueue.remove(cameraHelper);

        Iterator<Map.Entry<CameraSurfaceView, CameraHelper>> it = helperBySurface.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CameraSurfaceView, CameraHelper> next = it.next();
            if (next.getValue().equals(cameraHelper)) {
                CameraSurfaceView surface = next.getKey();
                surfaceQueue.remove(surface);
                surface.releaseTexture();
                it.remove();
            }
        }
    }

    static CameraSurfaceRepository getInstance() {
        if (instance == null) {
            instance = new CameraSurfaceRepository();
        }
        return instance;
    }

    private void logActiveSurfaces() {
        StringBuilder statement = new StringBuilder("Surf: active surfaces: ");
        if (surfaceQueue.isEmpty()) {
            statement.append("none");
        } else {
            for (Iterator<CameraSurfaceView> iterator = surfaceQueue.iterator(); iterator.hasNext(); ) {
                CameraSurfaceView surface = iterator.next();
                statement.append("\n\t");
                statement.append(surface);
            }
        }
        Log.i("CameraSurfaceRepository", "Surf: " + statement.toString());
    }
}
