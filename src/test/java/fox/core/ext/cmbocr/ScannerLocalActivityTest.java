/*
 * Drives ScannerLocalActivity through ScannerHelper with a fake back camera. Results reach the
 * test as JSON strings with a code and an image. The tests cover a start the licence check
 * refuses, a card frame that succeeds, back pressed, and back pressed while the activity is
 * finishing. Shared helpers open the activity, show a card and wait for callbacks.
 */
package fox.core.ext.cmbocr;

import android.app.Activity;
import android.hardware.Camera;

import com.meldenix.ailab.docscanner.helper.Orientation;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;
import com.meldenix.ailab.docscanner.helper.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.backDuringFinishTime;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.decode;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.openWithCamera;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.runUntil;
import static com.meldenix.ailab.docscanner.activity.ScannerActivityTest.showCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerLocalActivityTest {
    /**
     * Gets every JSON string the helper's callback delivers. JUnit builds a fresh instance per
     * test, so it starts empty each time.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void startIsRefusedByTheLicenceCheck() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScannerHelper.with(results::add);
        ScannerLocalActivity.startThis(host, new ScannerHelper.ScannerParam());
        // The refusal shows only a toast with this text and starts no activity.
        assertEquals("绑定包名错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Before
    public void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void cardFrameGivesTheCard() throws Exception {
        ScannerLocalActivity activity = openWithCamera(ScannerLocalActivity.class, Orientation.HORIZONTAL, results);
        showCard(activity, 0.9f, 0.9f);
        // The result arrives asynchronously, so the test waits until the callback has fired once.
        runUntil(() -> !results.isEmpty());
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(Status.CHECK_SUCCESS.getCode(), json.getInt("code"));
        assertNotNull(decode(json.getString("image")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReportsCheckFailed() throws Exception {
        ScannerLocalActivity activity = openWithCamera(ScannerLocalActivity.class, Orientation.HORIZONTAL, results);
        activity.back(null);
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(Status.CHECK_FAILED.getCode(), json.getInt("code"));
        // A failure carries an empty image string rather than a missing key.
        assertEquals("", json.getString("image"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringFinishTimeReportsOnlyTheFailure() throws Exception {
        backDuringFinishTime(openWithCamera(ScannerLocalActivity.class, Orientation.HORIZONTAL, results));
        // Only one result may arrive, and it must be the failure; no success follows it.
        assertEquals(1, results.size());
        assertEquals(Status.CHECK_FAILED.getCode(), new JSONObject(results.get(0)).getInt("code"));
    }
}
