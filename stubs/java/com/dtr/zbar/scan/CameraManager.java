/*
 * Stand-in for the ZBar scanner's camera manager (com.dtr.zbar.scan.CameraManager). No registry
 * serves it. It opens the back camera through android.hardware.Camera, sets the supported preview
 * size nearest the screen (in landscape terms, as the sensor delivers frames) and auto focus, and
 * tells the preview size; the caller starts the preview (CameraPreview) and releases the camera.
 */
package com.dtr.zbar.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.List;

public class CameraManager {
    private final Context context;
    private Camera camera;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver() throws IOException {
        if (camera != null) {
            return;
        }
        Camera opened;
        try {
            opened = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("cannot open the camera", e);
        }
        if (opened == null) {
            throw new IOException("no back-facing camera");
        }
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        opened.setParameters(parameters);
        Camera.Size previewSize = opened.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        camera = opened;
    }

    /** Releases the camera, if it is still open (the caller may have released it already). */
    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** The open camera, or null when openDriver failed or closeDriver ran. */
    public synchronized Camera getCamera() {
        return camera;
    }

    /** The preview frame size: x = width, y = height, as the camera delivers frames (landscape). */
    public synchronized Point getCameraResolution() {
        return cameraResolution;
    }

    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        Camera.Size best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }
}
