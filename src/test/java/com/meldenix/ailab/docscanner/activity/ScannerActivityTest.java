/*
 * Drives ScannerActivity on Robolectric with a back camera registered in the shadow, hand-made
 * NV21 frames, and the scanner's worker thread running in real time. open skips
 * ScannerHelper.start and its licence check by building the activity's intent directly. showCard
 * puts a card of a chosen size into the scanner window through the camera's preview callback, and
 * runUntil alternates real sleeps with fake main-looper time until a condition holds. The tests
 * cover the refused licence check, a refused camera, a good card with its finish time, the tips
 * for no card, a small card and the wrong shape, and the failure sent on back.
 */
package com.meldenix.ailab.docscanner.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.meldenix.ailab.docscanner.R;
import com.meldenix.ailab.docscanner.helper.Orientation;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;
import com.meldenix.ailab.docscanner.helper.Status;
import com.meldenix.ailab.docscanner.view.HollowView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * The tip the tests expect both for a frame with no card and for a card of the wrong shape.
     */
    static final String ALIGN = "请将卡片边缘水平对齐方框";
    /**
     * Size of every frame showCard builds; the upright picture is this turned 90 degrees, 480 wide
     * and 640 tall.
     */
    private static final int FRAME_W = 640;
    private static final int FRAME_H = 480;
    private final List<String> results = new ArrayList<>();

    @Before
    public void addBackCamera() {
        // Registers camera 0 as back-facing and mounted at 90 degrees, so setBackCamera picks it
        // and the upright picture is the frame turned a quarter turn.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Opens the screen behind the licence check, with the parameters ScannerHelper gives it.
     */
    public static <T extends Activity> T open(Class<T> screen, Orientation orientation, List<String> results) {
        // A finish time of 300 ms, which cardFrameGivesTheCardAfterFinishTime measures.
        ScannerHelper.ScannerParam param = ScannerHelper.with(results::add).setOrientation(orientation).setFinishTime(300);
        // The parameters go in as an extra keyed by ScannerParam's simple class name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(ScannerHelper.ScannerParam.class.getSimpleName(), param);
        // setup runs create, start and resume, so the screen asks for the camera or opens it right
        // away.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static <T extends Activity> T openWithCamera(Class<T> screen, Orientation orientation, List<String> results) {
        // Granting first lets the screen open the camera without asking;
        // refusedCameraClosesWithToast uses open alone to see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return open(screen, orientation, results);
    }

    /**
     * Hands the camera an NV21 frame whose upright picture (the frame turned 90 degrees clockwise)
     * shows a light card, centred in the scanner window, cardW x cardH of the window's size.
     */
    public static void showCard(Activity activity, float cardW, float cardH) {
        HollowView hollowView = activity.findViewById(R.id.hollow_view);
        RectF window = hollowView.getRect();
        // Scales view coordinates to the 480 x 640 upright picture axis by axis, which fits a
        // preview stretched over the whole view.
        float toPictureX = (float) FRAME_H / hollowView.getWidth();
        float toPictureY = (float) FRAME_W / hollowView.getHeight();
        float cx = window.centerX() * toPictureX, cy = window.centerY() * toPictureY;
        // With cardW and cardH of 0 the half sizes are 0, and the strict comparison below marks no
        // pixel, giving a frame without a card.
        float halfW = window.width() * toPictureX * cardW / 2, halfH = window.height() * toPictureY * cardH / 2;
        byte[] nv21 = new byte[FRAME_W * FRAME_H * 3 / 2];
        // 128 in the chroma bytes means no colour; the luma bytes are all overwritten below.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int fy = 0; fy < FRAME_H; fy++) {
            for (int fx = 0; fx < FRAME_W; fx++) {
                // Turning the frame 90 degrees clockwise: frame pixel (fx, fy) lands at (479 - fy,
                // fx), so frame (0, 0) becomes the upright picture's top-right corner.
                int ux = FRAME_H - 1 - fy, uy = fx;
                boolean card = Math.abs(ux - cx) < halfW && Math.abs(uy - cy) < halfH;
                // Luma 210 inside the card and 40 outside gives a light card on a dark background.
                nv21[fy * FRAME_W + fx] = (byte) (card ? 210 : 40);
            }
        }
        // Reads the view's private camera field so the shadow can hand the frame to whatever
        // preview callback the screen set.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.camera_view), "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * Lets the scanner's worker thread and the main looper run until done, or about ten seconds.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Real sleeps let the worker thread run, and idleFor moves the paused main looper's fake
        // clock so work posted there runs. After about ten seconds it returns quietly, and the
        // caller's asserts then report the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /**
     * Presses back while a scanned card waits out the finish time, then lets that time pass.
     */
    public static void backDuringFinishTime(Activity activity) throws InterruptedException {
        showCard(activity, 0.9f, 0.9f);
        Handler handler = ReflectionHelpers.getField(activity, "handler");
        // Waits in real time until message 0 is queued on the screen's handler, so back lands
        // inside the finish time.
        for (int i = 0; i < 400 && !handler.hasMessages(0); i++) {
            Thread.sleep(25);
        }
        activity.onBackPressed();
        // One second of fake time covers the 300 ms finish time, so any held-back delivery would
        // run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String tip(Activity activity) {
        // The tip is read from HollowView's private text field.
        return ReflectionHelpers.getField(activity.findViewById(R.id.hollow_view), "text");
    }

    public static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void scanRequestIsRefusedByTheLicenceCheck() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Unlike open, this goes through ScannerHelper.start, which shows the toast and opens
        // nothing.
        ScannerHelper.with(results::add).setOrientation(Orientation.HORIZONTAL).setFinishTime(300).start(host);
        assertEquals("绑定包名错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void refusedCameraClosesWithToast() {
        ScannerActivity activity = open(ScannerActivity.class, Orientation.HORIZONTAL, results);
        // Request code 1 is PermissionsUtils.REQUEST_CODE, sent because open granted nothing.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardFrameGivesTheCardAfterFinishTime() throws Exception {
        ScannerActivity activity = openWithCamera(ScannerActivity.class, Orientation.HORIZONTAL, results);
        // SystemClock here is Robolectric's fake clock, which only the looper idling in runUntil
        // moves.
        long shown = SystemClock.uptimeMillis();
        showCard(activity, 0.9f, 0.9f);
        List<Long> deliveredAt = new ArrayList<>();
        // The result is expected at the callback given last to with, which also notes when it
        // arrived.
        ScannerHelper.with(result -> {
            results.add(result);
            deliveredAt.add(SystemClock.uptimeMillis());
        });
        runUntil(() -> !results.isEmpty());

        // At least the 300 ms finish time set in open must pass between the frame and the
        // delivery.
        assertTrue(deliveredAt.get(0) - shown >= 300);
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(Status.CHECK_SUCCESS.getCode(), json.getInt("code"));
        assertEquals(Status.CHECK_SUCCESS.getMessage(), json.getString("message"));
        Bitmap source = decode(json.getString("imageSource"));
        Bitmap card = decode(json.getString("image"));
        // A card at 90% of the window on each axis should come out at about 90% of imageSource,
        // within 0.05.
        assertEquals(0.9, card.getWidth() / (double) source.getWidth(), 0.05);
        assertEquals(0.9, card.getHeight() / (double) source.getHeight(), 0.05);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frameWithoutCardAsksToAlignAndTheNextFrameIsScanned() throws Exception {
        ScannerActivity activity = openWithCamera(ScannerActivity.class, Orientation.HORIZONTAL, results);
        showCard(activity, 0, 0);
        // The worker shows the tip, then takes frames again.
        runUntil(() -> ALIGN.equals(tip(activity)) && ReflectionHelpers.<Boolean>getField(activity, "frameFlag"));
        assertEquals(ALIGN, tip(activity));

        // The second frame must be accepted, so a miss does not stop the scanning.
        showCard(activity, 0.9f, 0.9f);
        runUntil(() -> !results.isEmpty());
        assertEquals(Status.CHECK_SUCCESS.getCode(), new JSONObject(results.get(0)).getInt("code"));
    }

    @Test
    public void smallCardAsksToComeCloser() throws Exception {
        ScannerActivity activity = openWithCamera(ScannerActivity.class, Orientation.HORIZONTAL, results);
        // A card at 60% of the window is small enough for the come-closer tip and gives no result.
        showCard(activity, 0.6f, 0.6f);
        runUntil(() -> "请近一点".equals(tip(activity)));
        assertEquals("请近一点", tip(activity));
        assertTrue(results.isEmpty());
    }

    @Test
    public void aspectRuleFollowsTheOrientation() throws Exception {
        ScannerActivity horizontal = openWithCamera(ScannerActivity.class, Orientation.HORIZONTAL, results);
        // 0.8 wide and 0.95 tall: refused for a horizontal card, accepted for a vertical one.
        showCard(horizontal, 0.8f, 0.95f);
        runUntil(() -> ALIGN.equals(tip(horizontal)));
        assertEquals(ALIGN, tip(horizontal));

        // The camera permission granted above still holds, so open needs no second grant.
        ScannerActivity vertical = open(ScannerActivity.class, Orientation.VERTICAL, results);
        showCard(vertical, 0.8f, 0.95f);
        runUntil(() -> !results.isEmpty());
        assertEquals(Status.CHECK_SUCCESS.getCode(), new JSONObject(results.get(0)).getInt("code"));
    }

    @Test
    public void backReportsCheckFailed() throws Exception {
        ScannerActivity activity = openWithCamera(ScannerActivity.class, Orientation.HORIZONTAL, results);
        // Back gives a failure at once, with both images empty.
        activity.back(null);
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(Status.CHECK_FAILED.getCode(), json.getInt("code"));
        assertEquals("", json.getString("image"));
        assertEquals("", json.getString("imageSource"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringFinishTimeReportsOnlyTheFailure() throws Exception {
        // Back during the finish time must leave a single result, the failure; the held-back
        // success must not follow it.
        backDuringFinishTime(openWithCamera(ScannerActivity.class, Orientation.HORIZONTAL, results));
        assertEquals(1, results.size());
        assertEquals(Status.CHECK_FAILED.getCode(), new JSONObject(results.get(0)).getInt("code"));
    }
}
