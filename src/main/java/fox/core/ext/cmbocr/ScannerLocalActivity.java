/*
 * Runs a back-camera document scanner that crops each preview frame to the on-screen frame, finds
 * a card outline with a TFLite model and returns the straightened image as JSON. startThis checks
 * the license before launching, and init only runs once camera permissions are granted. The
 * frameFlag field lets one frame at a time go to a background thread: onPreviewFrame clears it,
 * every rejection or error path in cutBitmap, recognize and ctrRectInfo sets it back, and success
 * leaves it false. The result reaches ScannerHelper's callback either through closeActivity after
 * a delay or at once from onBackPressed with a failed status.
 */
package fox.core.ext.cmbocr;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meldenix.ailab.docscanner.function.HedTFLite;
import com.meldenix.ailab.docscanner.function.RectInfo;
import com.meldenix.ailab.docscanner.helper.Orientation;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;
import com.meldenix.ailab.docscanner.helper.Status;
import com.meldenix.ailab.docscanner.jni.JNIUtil;
import com.meldenix.ailab.docscanner.utils.BitmapUtils;
import com.meldenix.ailab.docscanner.utils.LogUtils;
import com.meldenix.ailab.docscanner.utils.PermissionsUtils;
import com.meldenix.ailab.docscanner.utils.Utils;
import com.meldenix.ailab.docscanner.view.CameraTextureView;
import com.meldenix.ailab.docscanner.view.HollowView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerLocalActivity extends AppCompatActivity implements Camera.PreviewCallback {

    private static final String TAG = ScannerLocalActivity.class.getSimpleName();
    /**
     * Passed to compressImageByteJPEG as the size limit for both the straightened and the source
     * JPEG.
     */
    private static final int BITMAP_SIZE = 1024;

    private CameraTextureView cameraTextureView;
    private HollowView hollowView;
    /**
     * The overlay rectangle in hollowView coordinates, read once in initEvent and reused to crop
     * every frame.
     */
    private RectF rect;
    private TextView tvTips;
    private ScannerHelper.ScannerParam scannerParam;

    /**
     * True means the next preview frame may be taken for processing; false while a frame is in
     * work, while paused, and after a result.
     */
    private boolean frameFlag = true;
    /**
     * Last tip text shown, so setTips only posts to the UI when the message changes.
     */
    private String tips = "";
    private MyHandler handler = null;

    /**
     * Stays null until initEvent runs, which keeps onPreviewFrame from starting any work before
     * init.
     */
    private HedTFLite hedTFLite;

    /**
     * 开启本Activity
     *
     * @param activity
     */
    public static void startThis(Activity activity, ScannerHelper.ScannerParam scannerParam) {
        //校验包名
        int res = JNIUtil.checkLicense(activity.getAssets(), activity.getPackageName());
        LogUtils.d(TAG, "校验包名：" + res);
        // A negative checkLicense result blocks the launch; otherwise the parameter is stored
        // under the key that initEvent reads back.
        if (res < 0) {
            Toast.makeText(activity, "绑定包名错误", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(activity, ScannerLocalActivity.class);
            intent.putExtra(ScannerHelper.ScannerParam.class.getSimpleName(), scannerParam);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below M no runtime request is needed; with permissions missing, init is deferred to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
                PermissionsUtils.requestPermissions(this, PermissionsUtils.PERMISSIONS);
            } else {
                init();
            }
        } else {
            init();
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // Order matters: the layout must be set before initView looks up views, and initCamera and
        // initEvent use those views.
        Utils.setWindowStatusBarColor(this);
        setContentView(R.layout.activity_scanner);
        initView();
        initCamera();
        initEvent();
    }

    private void initView() {
        cameraTextureView = findViewById(com.meldenix.ailab.docscanner.R.id.camera_view);
        hollowView = findViewById(com.meldenix.ailab.docscanner.R.id.hollow_view);
        tvTips = findViewById(com.meldenix.ailab.docscanner.R.id.tv_tip);
    }

    private void initCamera() {
        cameraTextureView.setBackCamera();
        cameraTextureView.setFitStyle(CameraTextureView.FIT_XY);
        cameraTextureView.setPreviewCallback(this);
        // The orientation listener is off, so the rotation is fixed from the display at init time.
        cameraTextureView.setEnableOrientationListener(false);
        cameraTextureView.setWindowRotation(getWindowManager().getDefaultDisplay().getRotation());
    }

    private void initEvent() {
        handler = new MyHandler(this);
        // scannerParam can be null when no extra was passed; then horizontal layout and a 1000 ms
        // finish delay apply.
        scannerParam = (ScannerHelper.ScannerParam) getIntent().getSerializableExtra(ScannerHelper.ScannerParam.class.getSimpleName());
        if (scannerParam != null && scannerParam.getOrientation() == Orientation.VERTICAL) {
            hollowView.setOrientation(HollowView.VERTICAL);
        }
        hollowView.setDrawStyle(HollowView.DRAW_TYPE_RECT);
        rect = hollowView.getRect();
        hedTFLite = HedTFLite.create(getAssets());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PermissionsUtils.REQUEST_CODE is acted on. A refusal closes the scanner.
        if (requestCode == PermissionsUtils.REQUEST_CODE) {
            if (PermissionsUtils.checkHasAllPermission(permissions, grantResults)) {
                init();
            } else {
                Toast.makeText(this, getResources().getString(com.meldenix.ailab.docscanner.R.string.permission_error), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (frameFlag && hedTFLite != null) {
            // Cleared before the thread starts, so frames arriving meanwhile are dropped; each
            // accepted frame gets a new thread.
            frameFlag = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cutBitmap(data, camera);
                }
            }).start();
        }
    }

    /**
     * 裁剪图像
     *
     * @param data
     * @param camera
     */
    private void cutBitmap(byte[] data, Camera camera) {
        try {
            Bitmap bitmap = cameraTextureView.takePreviewPicture(data);
            if (bitmap == null) {
                frameFlag = true;
                return;
            }
            int textureWidth = cameraTextureView.getWidth();
            int textureHeight = cameraTextureView.getHeight();
            int hollowWidth = hollowView.getWidth();
            int hollowHeight = hollowView.getHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Factors from view pixels to bitmap pixels, e.g. a 1080-wide view over a 720-wide
            // bitmap gives mul_w 0.667.
            float mul_w = ((float) bitmapWidth) / textureWidth;
            float mul_h = ((float) bitmapHeight) / textureHeight;
            // The origin adds half the size difference between the texture and the overlay view
            // (integer division), then scales; e.g. rect.left 50, widths 1080 and 1000 give
            // (50+40)*0.667 = 60. A crop outside the bitmap throws and is caught below.
            Bitmap bitmapResult = Bitmap.createBitmap(bitmap,
                    (int) ((rect.left + (textureWidth - hollowWidth) / 2) * mul_w),
                    (int) ((rect.top + (textureHeight - hollowHeight) / 2) * mul_h),
                    (int) ((rect.right - rect.left) * mul_w),
                    (int) ((rect.bottom - rect.top) * mul_h));
            recognize(bitmapResult);
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
            frameFlag = true;
        }
    }

    /**
     * 识别切图
     *
     * @param bitmap
     */
    private void recognize(Bitmap bitmap) {
        // Scales the crop to the model's input size before inference; an invalid or null result
        // keeps scanning with a tip.
        Bitmap rectBitmap = BitmapUtils.getRecognizeImage(bitmap, HedTFLite.INPUT_H, HedTFLite.INPUT_W);
        RectInfo rectInfo = hedTFLite.recognizeImage(rectBitmap);
        if (rectInfo == null || !rectInfo.valid()) {
            setTips("请将卡片边缘水平对齐方框");
            frameFlag = true;
            return;
        }
        LogUtils.d(TAG, "识别结果：" + rectInfo.toString());
        ctrRectInfo(bitmap, rectInfo);
    }

    /**
     * 控制识别结果
     *
     * @param bitmap
     * @param rectInfo
     */
    private void ctrRectInfo(Bitmap bitmap, RectInfo rectInfo) {
        try {
            // Width and height are the Euclidean lengths of the top and left edges after dividing
            // the deltas by BitmapUtils.scaleWidth and scaleHeight; e.g. corners (10,20) and
            // (310,20) with scales 1 give width 300.
            int width = (int) Math.sqrt(Math.pow((rectInfo.topLeftRectX - rectInfo.topRightRectX) / BitmapUtils.scaleWidth, 2) + Math.pow((rectInfo.topLeftRectY - rectInfo.topRightRectY) / BitmapUtils.scaleHeight, 2));
            int height = (int) Math.sqrt(Math.pow((rectInfo.topLeftRectX - rectInfo.bottomLeftRectX) / BitmapUtils.scaleWidth, 2) + Math.pow((rectInfo.topLeftRectY - rectInfo.bottomLeftRectY) / BitmapUtils.scaleHeight, 2));
            // Both branches accept a short-to-long side ratio from 0.55 to 0.7; e.g. 190/300 =
            // 0.633 passes, while 250/300 = 0.83 is rejected.
            if ((scannerParam != null && scannerParam.getOrientation() == Orientation.VERTICAL)) {
                // 竖向识别
                if (((float) width / height) > 0.7 || ((float) width / height) < 0.55) {
                    setTips("请将卡片边缘水平对齐方框");
                    frameFlag = true;
                    return;
                }
            } else {
                // 横向识别
                if (((float) height / width) > 0.7 || ((float) height / width) < 0.55) {
                    setTips("请将卡片边缘水平对齐方框");
                    frameFlag = true;
                    return;
                }
            }
            // The outline's width times height must exceed 70% of the crop area; e.g. 300x190 =
            // 57000 over a 320x200 crop (64000) gives 0.89 and is accepted.
            float proportion = ((float) (width * height)) / (bitmap.getWidth() * bitmap.getHeight());
            if (proportion > 0.7f) {
                setTips("正在扫描");
                // Three bytes per pixel, filled by getArrayToMat with the straightened width x
                // height image.
                byte[] resultArray = new byte[width * height * 3];
                JNIUtil.getArrayToMat(BitmapUtils.bitmapToByte(bitmap), bitmap.getWidth(), bitmap.getHeight(),
                        rectInfo.rect, HedTFLite.INPUT_W, HedTFLite.INPUT_H, resultArray, width, height);
                Bitmap bitmapNew = BitmapUtils.byteToBitmap(resultArray, width, height);
                // imageSource carries the whole crop, while image carries the straightened card.
                String base64Source = Base64.encodeToString(BitmapUtils.compressImageByteJPEG(bitmap, BITMAP_SIZE), Base64.DEFAULT).trim();
                byte[] bytes = BitmapUtils.compressImageByteJPEG(bitmapNew, BITMAP_SIZE);
                String base64 = Base64.encodeToString(bytes, Base64.DEFAULT).trim();
                String resultJson = createResultJson(Status.CHECK_SUCCESS, base64, base64Source);
                // Preview stops and frameFlag stays false, so no further frame is processed while
                // the delayed close is pending.
                cameraTextureView.stopPreview();
                closeActivity(resultJson);
            } else {
                frameFlag = true;
                setTips("请近一点");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.toString());
            frameFlag = true;
        }
    }

    /**
     * 创建Json
     *
     * @param status
     * @param imageBase64
     * @return
     */
    public static String createResultJson(Status status, String imageBase64, String oriImageBase64) {
        // Keys are code, message, image and imageSource; onBackPressed passes empty strings for
        // both images.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", status.getCode());
            jsonObject.put("message", status.getMessage());
            jsonObject.put("image", imageBase64);
            jsonObject.put("imageSource", oriImageBase64);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
        return String.valueOf(jsonObject);
    }

    private void setTips(String msg) {
        // Called from the worker thread; the posted runnable reads the field when it runs, so it
        // shows the latest tip.
        if (!tips.equals(msg)) {
            tips = msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hollowView.upLoadText(tips);
                    hollowView.invalidate();
                }
            });
        }
    }

    private void closeActivity(final String result) {
        // The callback and finish run after the parameter's finish time, or after 1000 ms when no
        // parameter was passed, unless back has closed the screen meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                ScannerHelper.getInstance().getCallBack().onScannerFinish(result);
                finish();
            }
        }, scannerParam == null ? 1000 : scannerParam.getFinishTime());
    }

    public void back(View view) {
        // Goes through onBackPressed so the failed result is also reported.
        onBackPressed();
    }

    /**
     * 使应用中字体大小不随系统字体设置而改变
     * <p>
     * fontScale 是一个比例因子，以正常字体大小为1，如果增大、减小10%字体大小，该值就是1.1、0.9
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here resets a changed font scale before the superclass handles the
        // change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // updateConfiguration replaces the whole configuration with defaults, not only fontScale,
        // so text stays at scale 1.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables frame processing; cameraTextureView is null until init, and preview starts
        // only with permissions granted.
        frameFlag = true;
        if (cameraTextureView != null && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
            cameraTextureView.startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks new frames while paused so no worker thread starts during the stopped preview.
        frameFlag = false;
        if (cameraTextureView != null && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS)) {
            cameraTextureView.stopPreview();
        }
    }

    /**
     * 返回
     */
    @Override
    public void onBackPressed() {
        // The superclass call finishes the screen, which runs finish below and makes a pending
        // closeActivity runnable skip its callback.
        super.onBackPressed();
        String resultJson = createResultJson(Status.CHECK_FAILED, "", "");
        ScannerHelper.getInstance().getCallBack().onScannerFinish(resultJson);
    }

    @Override
    public void finish() {
        super.finish();
        // Stops the gate before the camera is closed.
        frameFlag = false;
        if (cameraTextureView != null) {
            cameraTextureView.closeCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hedTFLite is only created once permissions were granted
        if (hedTFLite != null) {
            hedTFLite.close();
        }
    }

    /**
     * Used only for postDelayed here; messages get the default Handler handling, and the activity
     * is held through a weak reference.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ScannerLocalActivity> weakReference;

        private MyHandler(ScannerLocalActivity scannerActivity) {
            weakReference = new WeakReference<>(scannerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

}
