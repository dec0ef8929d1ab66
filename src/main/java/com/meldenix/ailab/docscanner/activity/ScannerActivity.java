/*
 * Camera screen that looks for a card-shaped region inside the HollowView window and reports it as
 * JSON through the ScannerHelper callback. Preview frames reach onPreviewFrame, and frameFlag lets
 * only one frame at a time go to a worker thread. That thread crops the window region, runs
 * HedTFLite on it, checks the aspect ratio and the area derived from the detected corners, and
 * then either shows a tip and reopens frameFlag or builds the result. On success the preview stops
 * and closeActivity delivers the result after a delay, while back delivers a CHECK_FAILED result
 * instead. Setup runs only once the runtime permissions are held.
 */
package com.meldenix.ailab.docscanner.activity;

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

import com.meldenix.ailab.docscanner.R;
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

public class ScannerActivity extends AppCompatActivity implements Camera.PreviewCallback {

    private static final String TAG = ScannerActivity.class.getSimpleName();
    /**
     * Passed as the size argument to compressImageByteJPEG for both the source crop and the
     * corrected image.
     */
    private static final int BITMAP_SIZE = 1024;
    private CameraTextureView cameraTextureView;
    private HollowView hollowView;
    private RectF rect;
    private TextView tvTips;
    /**
     * Gate for frame analysis. It is cleared when a frame goes to a worker thread and set again on
     * every rejected or failed frame, so at most one frame is analysed at a time. onPause and
     * finish clear it, and onResume sets it.
     */
    private boolean frameFlag = true;
    private HedTFLite hedTFLite;
    /**
     * Last tip shown; setTips compares against it to skip updates that would not change the text.
     */
    private String tips = "";
    private ScannerHelper.ScannerParam scannerParam;
    private MyHandler handler = null;

    /**
     * A negative result from the native license check shows a toast and starts nothing. Otherwise
     * the parameters travel as a Serializable extra keyed by the simple class name, which
     * initEvent reads back.
     */
    public static void startThis(Activity activity, ScannerHelper.ScannerParam scannerParam) {
        // 校验包名
        int checkResult = JNIUtil.checkLicense(activity.getAssets(), activity.getPackageName());
        LogUtils.d(TAG, "校验包名：" + checkResult);
        if (checkResult < 0) {
            Toast.makeText(activity, "绑定包名错误", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, ScannerActivity.class);
        intent.putExtra(ScannerHelper.ScannerParam.class.getSimpleName(), scannerParam);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 6.0 and later, a missing permission postpones init until
        // onRequestPermissionsResult; earlier versions initialize at once.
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
     * Order matters: views exist only after setContentView, and initEvent reads hollowView's rect,
     * which initView has to look up first.
     */
    private void init() {
        Utils.setWindowStatusBarColor(this);
        setContentView(R.layout.activity_scanner);
        initView();
        initCamera();
        initEvent();
    }

    private void initView() {
        cameraTextureView = findViewById(R.id.camera_view);
        hollowView = findViewById(R.id.hollow_view);
        tvTips = findViewById(R.id.tv_tip);
    }

    private void initCamera() {
        cameraTextureView.setBackCamera();
        cameraTextureView.setFitStyle(CameraTextureView.FIT_XY);
        cameraTextureView.setPreviewCallback(this);
        cameraTextureView.setEnableOrientationListener(false);
        // The orientation listener is off, so the display rotation is read only once here.
        cameraTextureView.setWindowRotation(getWindowManager().getDefaultDisplay().getRotation());
    }

    private void initEvent() {
        handler = new MyHandler(this);
        scannerParam = (ScannerHelper.ScannerParam) getIntent().getSerializableExtra(ScannerHelper.ScannerParam.class.getSimpleName());
        // Only VERTICAL switches the overlay to portrait; null parameters keep HollowView's
        // default.
        if (scannerParam != null && scannerParam.getOrientation() == Orientation.VERTICAL) {
            hollowView.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        hollowView.setDrawStyle(HollowView.DRAW_TYPE_ROUND_RECT);
        // Read once and reused to crop every frame; cutBitmap treats it as relative to a
        // hollowView centred inside the camera view.
        rect = hollowView.getRect();
        hedTFLite = HedTFLite.create(getAssets());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PermissionsUtils.REQUEST_CODE is handled. Scanning starts if everything was granted;
        // otherwise the activity closes.
        if (requestCode == PermissionsUtils.REQUEST_CODE) {
            if (PermissionsUtils.checkHasAllPermission(permissions, grantResults)) {
                init();
            } else {
                // 权限不足
                Toast.makeText(ScannerActivity.this, getResources().getString(R.string.permission_error), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // hedTFLite stays null until init runs, so frames arriving while permissions are pending
        // are ignored.
        if (frameFlag && hedTFLite != null) {
            frameFlag = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cutBitmap(data, camera);
                }
            }).start();
        }

    }

    private void cutBitmap(byte[] data, Camera camera) {
        try {
            // Runs on the worker thread. Every exit that yields no result must set frameFlag back
            // to true, or no further frame is analysed.
            Bitmap bitmap = cameraTextureView.takePreviewPicture(data);
            if (bitmap == null) {
                frameFlag = true;
                return;
            }

            // 获取相机显示区域大小
            int cameraViewWidth = cameraTextureView.getWidth();
            int cameraViewHeight = cameraTextureView.getHeight();
            // 获取小窗显示区域大小
            int hollowViewWidth = hollowView.getWidth();
            int hollowViewHeight = hollowView.getHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Maps view pixels to bitmap pixels. The crop shifts rect by half the size difference
            // between the camera view and hollowView (integer division) and then scales it: a
            // 1080-wide view, a 1000-wide hollowView, rect.left 40 and a 1280-wide bitmap give x =
            // (40 + 40) * 1.185 = 94.
            float scaleWidth = (float) bitmapWidth / cameraViewWidth;
            float scaleHeight = (float) bitmapHeight / cameraViewHeight;

            // 裁剪出小窗对应的区域
            Bitmap rectBitmap = Bitmap.createBitmap(bitmap,
                    (int) ((rect.left + (cameraViewWidth - hollowViewWidth) / 2) * scaleWidth),
                    (int) ((rect.top + (cameraViewHeight - hollowViewHeight) / 2) * scaleHeight),
                    (int) ((rect.right - rect.left) * scaleWidth),
                    (int) ((rect.bottom - rect.top) * scaleHeight));
            recognize(rectBitmap);
        } catch (Exception e) {
            // A crop that reaches outside the bitmap makes createBitmap throw; it lands here and
            // the frame is dropped.
            LogUtils.e(TAG, e.toString());
            frameFlag = true;
        }
    }

    /**
     * The model sees the crop scaled to INPUT_H by INPUT_W, but ctrRectInfo gets the unscaled crop
     * and maps the corners back through BitmapUtils.scaleWidth and scaleHeight.
     */
    private void recognize(Bitmap bitmap) {
        Bitmap cutedBitmap = BitmapUtils.getRecognizeImage(bitmap, HedTFLite.INPUT_H, HedTFLite.INPUT_W);

        // 模型识别
        final RectInfo rectInfo = hedTFLite.recognizeImage(cutedBitmap);
        if (rectInfo == null || !rectInfo.valid()) {// 未识别到结果
            setTips("请将卡片边缘水平对齐方框");
            frameFlag = true;
        } else {
            LogUtils.d(TAG, "识别结果：" + rectInfo.toString());
            // 数据处理
            ctrRectInfo(bitmap, rectInfo);
        }
    }

    private void ctrRectInfo(Bitmap rectBitmap, RectInfo rectInfo) {
        try {
            // Edge lengths are corner-to-corner distances after dividing the model coordinates by
            // those scales. Width runs from top-left to top-right and height from top-left to
            // bottom-left; for example, dx 300 and dy 0 at scale 0.5 give a width of 600.
            int width = (int) Math.sqrt(Math.pow(((rectInfo.topLeftRectX - rectInfo.topRightRectX) / BitmapUtils.scaleWidth), 2) + Math.pow(((rectInfo.topLeftRectY - rectInfo.topRightRectY) / BitmapUtils.scaleHeight), 2));
            int height = (int) Math.sqrt(Math.pow(((rectInfo.topLeftRectX - rectInfo.bottomLeftRectX) / BitmapUtils.scaleWidth), 2) + Math.pow(((rectInfo.topLeftRectY - rectInfo.bottomLeftRectY) / BitmapUtils.scaleHeight), 2));

            // 根据横纵版设置，宽高不正确重新获取
            if (scannerParam != null && scannerParam.getOrientation() == Orientation.VERTICAL) {
                // Portrait needs width/height within 0.55 to 0.7, and landscape, which null
                // parameters also take, needs height/width in that range. For example, 600x950
                // gives 0.63 and passes, while 600x800 gives 0.75 and is rejected.
                if (width / (float) height > 0.7 || width / (float) height < 0.55) {
                    setTips("请将卡片边缘水平对齐方框");
                    frameFlag = true;
                    return;
                }
            } else {
                if (height / (float) width > 0.7 || height / (float) width < 0.55) {
                    setTips("请将卡片边缘水平对齐方框");
                    frameFlag = true;
                    return;
                }
            }

            int cardArea = width * height;

            // The card must fill more than 70% of the crop. For example, 900x570 in a 1000x760
            // crop gives 513000/760000 ≈ 0.675, so the tip asks the user to come closer.
            float scale = (float) cardArea / (rectBitmap.getWidth() * rectBitmap.getHeight());
            if (scale > 0.7f) {
                setTips("正在扫描");
                // Output buffer of width*height*3 bytes, filled by getArrayToMat and decoded by
                // byteToBitmap with the same width and height.
                byte[] bytes = new byte[width * height * 3];
                JNIUtil.getArrayToMat(BitmapUtils.bitmapToByte(rectBitmap), rectBitmap.getWidth(), rectBitmap.getHeight(),
                        rectInfo.rect, HedTFLite.INPUT_W, HedTFLite.INPUT_H, bytes, width, height);
                final Bitmap toBitmap = BitmapUtils.byteToBitmap(bytes, width, height);

                // Bitmap to Base64(JPEG)
                String sourceBase64 = Base64.encodeToString(BitmapUtils.compressImageByteJPEG(rectBitmap, BITMAP_SIZE), Base64.DEFAULT).trim();
                byte[] jpegBytes = BitmapUtils.compressImageByteJPEG(toBitmap, BITMAP_SIZE);
                String base64 = Base64.encodeToString(jpegBytes, Base64.DEFAULT).trim();
                String result = createResultJson(Status.CHECK_SUCCESS, base64, sourceBase64);
                // frameFlag stays false on this path, so no further frame is analysed while the
                // result waits for delivery.
                cameraTextureView.stopPreview();
                closeActivity(result);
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
     * A JSONException is only logged, so the returned string can lack the keys after the failing
     * put. onBackPressed also uses this method, passing empty images.
     */
    public static String createResultJson(Status status, String image, String imageSource) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", status.getCode());
            jsonObject.put("message", status.getMessage());
            jsonObject.put("image", image);
            jsonObject.put("imageSource", imageSource);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
        return String.valueOf(jsonObject);
    }

    /**
     * Called from the worker thread, it posts to the UI thread only when the text changes. The
     * runnable reads the tips field rather than s, so it shows whichever tip is current when it
     * runs.
     */
    private void setTips(final String s) {
        if (!tips.equals(s)) {
            tips = s;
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
        // Waits finishTime ms, or 1000 ms without parameters, before handing the result to the
        // callback and closing, unless back has closed the screen meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                ScannerHelper.getInstance().getCallBack().onScannerFinish(result);
                finish();
            }
        }, scannerParam == null ? 1000L : scannerParam.getFinishTime());
    }

    public void back(View view) {
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A non-default font scale calls getResources, which resets the configuration before super
        // handles it.
        if (newConfig.fontScale != 1) getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * When fontScale is not 1, a fresh default configuration, with every field reset and not only
     * fontScale, is applied to the resources, so the system font size does not change this screen.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preview restarts only if init has created the views and the permissions are still held.
        frameFlag = true;
        if (null != cameraTextureView && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS))
            cameraTextureView.startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        frameFlag = false;
        if (null != cameraTextureView && PermissionsUtils.checkSelfPermission(this, PermissionsUtils.PERMISSIONS))
            cameraTextureView.stopPreview();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first and the callback then gets CHECK_FAILED. A pending
        // closeActivity runnable sees isFinishing and sends no second result.
        super.onBackPressed();
        String result = createResultJson(Status.CHECK_FAILED, "", "");
        ScannerHelper.getInstance().getCallBack().onScannerFinish(result);
    }

    @Override
    public void finish() {
        super.finish();
        // Covers every close path, namely success, back and permission denial, by stopping frame
        // analysis and releasing the camera.
        frameFlag = false;
        if (null != cameraTextureView) cameraTextureView.closeCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when init never ran, for example after permissions were denied.
        if (hedTFLite != null) {
            hedTFLite.close();
        }
    }

    /**
     * Holds the activity only weakly and adds no message handling, so it only runs the delayed
     * close on the thread that created it, the UI thread in initEvent.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ScannerActivity> weakReference;

        private MyHandler(ScannerActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

}
