/*
 * Fills the screen with a CameraTextureView on the back camera and feeds each preview frame to one
 * ZXing MultiFormatReader set up in onCreate. The first frame that decodes sets the result and
 * finishes the screen. The activity's lifecycle starts the preview, pauses it and releases the
 * camera, in that order.
 */
package fox.core.ext.codescanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.meldenix.ailab.docscanner.view.CameraTextureView;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera screen that CodeScannerNative opens: decodes the preview frames until one holds a code
 * and returns its text as "codeScanResult". The extra "type" "1" reads QR codes only, any other
 * type every format ZXing reads. Back leaves RESULT_CANCELED.
 */
public class CodeScannerActivity extends Activity implements Camera.PreviewCallback {
    private final MultiFormatReader reader = new MultiFormatReader();
    private CameraTextureView cameraTextureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A missing type also reads QR codes only; with no hints, the reader tries every format it
        // supports.
        if (type == null || "1".equals(type)) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        reader.setHints(hints);
        cameraTextureView = new CameraTextureView(this);
        cameraTextureView.setBackCamera();
        // FIT_XY stretches the preview over the whole view.
        cameraTextureView.setFitStyle(CameraTextureView.FIT_XY);
        cameraTextureView.setPreviewCallback(this);
        // Only stored until the camera opens in onResume, where it sets the display orientation.
        cameraTextureView.setWindowRotation(getWindowManager().getDefaultDisplay().getRotation());
        setContentView(cameraTextureView);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after finish until onPause stops the preview; this check keeps
        // the result from being set twice.
        if (isFinishing()) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the luma plane, the first width x height bytes of the NV21 frame, is read, over the
        // whole frame with no crop.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // decodeWithState keeps the hints set in onCreate instead of resetting them on each
            // call.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra("codeScanResult", result.getText()));
            finish();
        } catch (NotFoundException e) {
            // No code in this frame: wait for the next one.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface is not ready yet, the view starts the preview once it is.
        cameraTextureView.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the preview; the camera is released in onDestroy.
        cameraTextureView.stopPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraTextureView.closeCamera();
    }
}
