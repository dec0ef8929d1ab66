/*
 * Drives one back camera through a TextureView. startPreview opens the camera and reads its
 * preview size, and the preview begins once the view's surface exists, even if that surface
 * appears later. The display orientation comes from the camera's mounting angle less the window
 * rotation, and that one angle both shapes the view's fit transform and turns pictures made by
 * takePreviewPicture. stopPreview keeps the camera open and closeCamera releases it, so the order
 * is setBackCamera, then startPreview and stopPreview over the screen's life, then closeCamera.
 */
package com.meldenix.ailab.docscanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.TextureView;

import com.meldenix.ailab.docscanner.utils.LogUtils;

import java.io.IOException;

/**
 * Shows the preview of an android.hardware.Camera and hands its NV21 frames to a PreviewCallback.
 */
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = CameraTextureView.class.getSimpleName();
    /**
     * Fit style that stretches the preview over the whole view, so a frame maps onto the view
     * axis by axis. Any other style fits the whole preview inside the view, keeping its shape.
     */
    public static final int FIT_XY = 3;
    /**
     * Stays -1 until setBackCamera finds a back-facing camera; while it is -1, startPreview opens
     * nothing.
     */
    private int cameraId = -1;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private OrientationEventListener orientationListener;
    private int fitStyle;
    /**
     * A Surface.ROTATION_ constant, 0 to 3; times 90 it gives degrees.
     */
    private int windowRotation;
    /**
     * Degrees the preview is turned, 0..359; applyFitStyle and takePreviewPicture both use it.
     */
    private int displayOrientation;
    /**
     * Read once when the camera opens and zero before that, which makes applyFitStyle fall back to
     * the identity transform.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Remembers a startPreview call made before the surface existed, so onSurfaceTextureAvailable
     * can start the preview then; stopPreview clears it.
     */
    private boolean previewWanted;

    public CameraTextureView(Context context) {
        this(context, null);
    }

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first back-facing camera; if there is none, cameraId keeps its old value.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                return;
            }
        }
    }

    public void setFitStyle(int fitStyle) {
        this.fitStyle = fitStyle;
        // Applied at once; before the preview and view sizes are known this sets the identity
        // transform, and later size or orientation changes apply the style again.
        applyFitStyle();
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
        // If no camera is open yet, startPreview hands the callback over when it opens one.
        if (camera != null) camera.setPreviewCallback(previewCallback);
    }

    /**
     * When enabled, the preview follows the window's rotation as the device turns.
     */
    public void setEnableOrientationListener(boolean enable) {
        // The old listener is switched off first so two never run together; passing false leaves
        // none.
        if (orientationListener != null) orientationListener.disable();
        orientationListener = !enable ? null : new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                Display display = getDisplay();
                // The sensor reports often; only a real change of the display's rotation resets
                // the camera orientation.
                if (display != null && display.getRotation() != windowRotation) {
                    setWindowRotation(display.getRotation());
                }
            }
        };
        if (orientationListener != null) orientationListener.enable();
    }

    /**
     * @param rotation the window's rotation, one of Surface.ROTATION_0 to ROTATION_270
     */
    public void setWindowRotation(int rotation) {
        windowRotation = rotation;
        if (camera != null) updateDisplayOrientation();
    }

    /**
     * Opens the back camera if needed; the preview runs as soon as the view's surface exists.
     */
    public void startPreview() {
        previewWanted = true;
        // An open camera is reused, so calling this again after stopPreview only restarts the
        // preview.
        if (camera == null) {
            // No back camera was chosen: nothing opens and the preview never starts.
            if (cameraId < 0) return;
            try {
                // Camera.open throws a RuntimeException when the camera is busy or not allowed;
                // camera stays null and a later call tries again.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                LogUtils.e(TAG, e.toString());
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            updateDisplayOrientation();
        }
        camera.setPreviewCallback(previewCallback);
        // Without a surface yet, onSurfaceTextureAvailable calls this again because previewWanted
        // is set.
        if (isAvailable()) {
            try {
                camera.setPreviewTexture(getSurfaceTexture());
                camera.startPreview();
            } catch (IOException e) {
                LogUtils.e(TAG, e.toString());
            }
        }
    }

    public void stopPreview() {
        previewWanted = false;
        // The camera stays open with its callback set, so startPreview can resume it; closeCamera
        // frees it.
        if (camera != null) camera.stopPreview();
    }

    public void closeCamera() {
        if (orientationListener != null) orientationListener.disable();
        if (camera != null) {
            // The callback is removed before release so no frame reaches it afterwards.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Turns an NV21 preview frame into an upright ARGB bitmap, as the preview shows it. Null when
     * no camera is open or the data is smaller than a frame of the preview size.
     */
    public Bitmap takePreviewPicture(byte[] nv21) {
        int width = previewWidth;
        int height = previewHeight;
        // An NV21 frame is a full luma plane followed by half as many chroma bytes, so 640 x 480
        // needs 460800 bytes.
        if (camera == null || nv21 == null || nv21.length < width * height * 3 / 2) return null;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                // Each 2 x 2 block of pixels shares one V,U pair after the luma plane, V first;
                // for y = 3, x = 5 the pair sits at chroma row 1, offset 4.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // The usual full-range YUV to RGB factors, each channel rounded and held to 0..255
                // by clamp.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (displayOrientation == 0) return bitmap;
        Matrix matrix = new Matrix();
        // Turning by 90 or 270 degrees swaps the output's width and height, matching what the
        // preview shows.
        matrix.postRotate(displayOrientation);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * The back camera's frames turned by its mounting angle less the window's rotation.
     */
    private void updateDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Example: a mounting angle of 90 with the window at ROTATION_0 gives 90, and at
        // ROTATION_90 gives 0. Adding 360 keeps the value from going negative before the modulo.
        displayOrientation = (info.orientation - windowRotation * 90 + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
        applyFitStyle();
    }

    private void applyFitStyle() {
        Matrix matrix = new Matrix();
        // TextureView stretches the frame over the whole view by default; this matrix scales it
        // back so the turned frame fits inside with its shape kept.
        if (fitStyle != FIT_XY && previewWidth > 0 && getWidth() > 0) {
            boolean sideways = displayOrientation % 180 != 0;
            float frameWidth = sideways ? previewHeight : previewWidth;
            float frameHeight = sideways ? previewWidth : previewHeight;
            // Example: a 1080 x 1920 view and a 640 x 480 preview turned 90 degrees give a 480 x
            // 640 frame and scale min(2.25, 3) = 2.25, so x keeps 1.0 and y shrinks to 0.75 about
            // the centre.
            float scale = Math.min(getWidth() / frameWidth, getHeight() / frameHeight);
            matrix.setScale(frameWidth * scale / getWidth(), frameHeight * scale / getHeight(),
                    getWidth() / 2f, getHeight() / 2f);
        }
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        applyFitStyle();
        // Starts a preview that was asked for before the surface existed.
        if (previewWanted) startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyFitStyle();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) camera.stopPreview();
        // Returning true lets the TextureView release the surface texture; previewWanted stays
        // set, so a new surface restarts the preview.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
