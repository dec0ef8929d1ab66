/*
 * Runs each feature once and prints what it returns, asserting nothing. The steps are a scan
 * request through ScannerHelper, a card scan on a ScannerActivity opened directly, a code scan
 * through CodeScannerNative, and two fixes through the indoor loop. The frame builders and waiting
 * helpers come from ScannerActivityTest and CodeScannerNativeTest, and the fix builder from
 * LocationLoopTest.
 */
package com.meldenix.ailab.docscanner;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.baidu.location.indoor.IndoorLocationLoop;
import com.meldenix.ailab.docscanner.activity.ScannerActivity;
import com.meldenix.ailab.docscanner.helper.Orientation;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fox.core.ext.codescanner.CodeScannerNative;
import fox.ninetales.FXPlatform;

import static com.baidu.location.indoor.LocationLoopTest.fix;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.decode;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.openWithCamera;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.runUntil;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.showCard;
import static fox.core.ext.codescanner.CodeScannerNativeTest.codeFrame;
import static fox.core.ext.codescanner.CodeScannerNativeTest.scan;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the device and this class the host app, and each job's answer is
 * printed. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // A plain Activity plays the host app that starts the screens.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        // facing is left at its default 0, CAMERA_FACING_BACK, so this counts as the back camera,
        // mounted at 90 degrees.
        backCamera.orientation = 90;
        ShadowCamera.addCameraInfo(0, backCamera);

        // As scanRequestIsRefusedByTheLicenceCheck asserts, this start shows a toast and opens no
        // screen, so the next line prints the toast and false.
        ScannerHelper.with(System.out::println).setOrientation(Orientation.HORIZONTAL).setFinishTime(500).start(host);
        System.out.println("scan request: toast \"" + ShadowToast.getTextOfLatestToast() + "\", screen opened: "
                + (shadowOf(host).getNextStartedActivity() != null));

        List<String> results = new ArrayList<>();
        // Opening ScannerActivity straight from an intent, with the camera granted, gets past the
        // licence check; the card then fills 90% of the window.
        ScannerActivity scanner = openWithCamera(ScannerActivity.class, Orientation.HORIZONTAL, results);
        showCard(scanner, 0.9f, 0.9f);
        // Waits until the result JSON reaches the list; its code, message and both image sizes are
        // then printed.
        runUntil(() -> !results.isEmpty());
        JSONObject json = new JSONObject(results.get(0));
        System.out.println("card scan (behind the licence check): code " + json.getInt("code") + ", message "
                + json.getString("message") + ", image " + size(json.getString("image")) + ", imageSource "
                + size(json.getString("imageSource")));

        // The camera is granted and FXPlatform is given the host before CodeScannerNative's call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FXPlatform.getInstance().setActivity(host);
        new CodeScannerNative().call("codeScanner", "{\"type\":\"1\"}",
                (status, result) -> System.out.println("code scanner: status " + status + ", text " + result));
        // codeFrame and scan are CodeScannerNativeTest's helpers; the frame is built from this
        // text as QR_CODE, the format type "1" asks for, and the callback above prints the answer.
        scan(host, codeFrame("https://example.org/pay?id=42", BarcodeFormat.QR_CODE), false);

        // Interval 0, so each tick can deliver; each delivery prints its latitude and longitude.
        IndoorLocationLoop owner = new IndoorLocationLoop(location -> System.out.println("indoor location: "
                + location.getLatitude() + ", " + location.getLongitude()), 0);
        owner.start();
        owner.receiveFix(fix(39.9042, 116.4074));
        // First tick: the first fix is delivered at its own position, as LocationLoopTest asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        owner.receiveFix(fix(39.9050, 116.4080));
        // As in LocationLoopTest's tick, a few real milliseconds pass before the second tick,
        // because the loop reads the wall clock.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
    }

    /**
     * Decodes a base64 JPEG from the result and reports its width and height.
     */
    private static String size(String base64) {
        android.graphics.Bitmap bitmap = decode(base64);
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " JPEG";
    }
}
