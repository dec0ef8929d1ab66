/*
 * Runs the codeScanner plug-in end to end against the host stubs. call checks the camera
 * permission and starts CodeScannerActivity through FXPlatform. scan feeds that activity a single
 * synthetic NV21 frame, then passes its result back through FXPlatform to the plug-in's listener,
 * which fires the callback. The tests cover a decoded QR code, a blank frame, the type filter, a
 * declined permission, an unknown action and parameters that are not JSON.
 */
package fox.core.ext.codescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fox.core.ICallback;
import fox.ninetales.FXPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CodeScannerNativeTest {
    private final List<String> answers = new ArrayList<>();
    /**
     * Writes each callback as "status result", so the checks compare plain string lists in call
     * order.
     */
    private final ICallback callback = (status, result) -> answers.add(status + " " + result);
    private Activity host;

    @Before
    public void setUpHost() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The platform singleton keeps this activity. Plug-ins start activities from it, and the
        // permission check reads its context, so it must be set before any call.
        FXPlatform.getInstance().setActivity(host);
    }

    /**
     * An NV21 frame of the preview size with the code of text on white, or white alone for null.
     */
    public static byte[] codeFrame(String text, BarcodeFormat format) throws Exception {
        int width = 640, height = 480;
        // NV21 holds a full-size Y plane followed by interleaved VU at half resolution: 640 x 480
        // x 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; the loop below overwrites only the Y plane.
        Arrays.fill(nv21, (byte) 128);
        // Null text gives an empty 300 x 300 matrix, so the frame is plain white.
        BitMatrix code = text == null ? new BitMatrix(300) : new MultiFormatWriter().encode(text, format, 300, 300);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Offset (170, 90) centres the 300 x 300 code: (640 - 300) / 2 = 170 and (480 -
                // 300) / 2 = 90.
                int cx = x - 170, cy = y - 90;
                boolean dark = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
                // 16 and 235 are video-range black and white luma.
                nv21[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return nv21;
    }

    /**
     * Runs the scanner screen the plug-in asked for, shows it one frame, and hands its result back
     * to the host as the host's onActivityResult would.
     */
    public static Intent scan(Activity host, byte[] frame, boolean back) {
        // Takes the startActivityForResult request the plug-in made through FXPlatform.invoke, so
        // it fails if call started nothing.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        CodeScannerActivity scanner = Robolectric.buildActivity(CodeScannerActivity.class, request.intent).setup().get();
        Object view = ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // Reads the view's private camera field, so renaming that field breaks this helper.
        Camera camera = ReflectionHelpers.getField(view, "camera");
        // Delivers the frame as if the camera preview had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
        // Back is pressed only after the frame, so it cancels only when the frame gave no result.
        if (back) scanner.onBackPressed();
        // FXPlatform removes the listener for this request code before calling it, so each request
        // is answered once.
        FXPlatform.getInstance().onActivityResult(request.requestCode, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        return request.intent;
    }

    @Test
    public void grantedCallScansAQrCodeAndReportsItsText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new CodeScannerNative().call("codeScanner", "{\"type\":\"1\"}", callback);
        Intent request = scan(host, codeFrame("https://example.org/pay?id=42", BarcodeFormat.QR_CODE), false);
        assertEquals(CodeScannerActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("1", request.getStringExtra("type"));
        assertEquals(Arrays.asList(ICallback.SUCCESS + " https://example.org/pay?id=42"), answers);

        // Parameters without a type still ask for type "1".
        new CodeScannerNative().call("codeScanner", "{}", callback);
        // peek leaves the request queued; the get on the next line consumes it and checks request
        // code 100.
        assertEquals("1", shadowOf(host).peekNextStartedActivityForResult().intent.getStringExtra("type"));
        assertEquals(100, shadowOf(host).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void frameWithoutCodeWaitsAndBackCancels() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new CodeScannerNative().call("codeScanner", "{\"type\":\"1\"}", callback);
        scan(host, codeFrame(null, null), true);
        assertEquals(Arrays.asList(ICallback.CANCEL + " 未识别出结果"), answers);
    }

    @Test
    public void typeOneReadsOnlyQrCodesAndOtherTypesReadBarCodesToo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new CodeScannerNative().call("codeScanner", "{\"type\":\"1\"}", callback);
        // Type 1 ignores the CODE_128 code, so back cancels; type 2 decodes the same frame.
        scan(host, codeFrame("6901234567892", BarcodeFormat.CODE_128), true);
        new CodeScannerNative().call("codeScanner", "{\"type\":\"2\"}", callback);
        scan(host, codeFrame("6901234567892", BarcodeFormat.CODE_128), false);
        assertEquals(Arrays.asList(ICallback.CANCEL + " 未识别出结果", ICallback.SUCCESS + " 6901234567892"), answers);
    }

    @Test
    public void declinedCameraGivesError() {
        // No permission is granted here, so the permission helper declines and the plug-in reports
        // the error without starting the scanner.
        new CodeScannerNative().call("codeScanner", "{\"type\":\"1\"}", callback);
        assertEquals(Arrays.asList(ICallback.ERROR + " 无权限访问相机"), answers);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void otherActionGivesNoCallbackAndParamsThatAreNotJsonGiveError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An unknown action is ignored without a callback, while text that is not JSON fails with
        // a parameter error.
        new CodeScannerNative().call("otherAction", "{\"type\":\"1\"}", callback);
        assertTrue(answers.isEmpty());
        new CodeScannerNative().call("codeScanner", "not json", callback);
        assertEquals(Arrays.asList(ICallback.ERROR + " 参数格式错误"), answers);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}
