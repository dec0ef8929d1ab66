/*
 * Handles the native "codeScanner" action; other actions return without calling the callback. It
 * first requests camera permission. Once granted, it reads "type" from the JSON params and starts
 * CodeScannerActivity with it through the platform interface. The activity's result reaches the
 * callback as SUCCESS with the scanned text, or as CANCEL. A declined permission or unparseable
 * params report ERROR instead.
 */
package fox.core.ext.codescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeScannerNative implements INative {

    @Override
    public void call(String action, final String params, final ICallback callback) {
        if (!"codeScanner".equals(action)) {
            return;
        }

        PermissionHelper.requestPermissions(new String[] {
                        Manifest.permission.CAMERA,},
                "APP需要赋予访问相机的权限，不开启将无法正常工作！",
                new PermissionCallback() {

                    @Override
                    public void onPermissionGranted(String[] permissions) {
                        try {
                            JSONObject obj = JsonHelper.parser(params);
                            // A missing key falls back to "1", which is forwarded unchanged as the
                            // intent's "type" extra.
                            String type = JsonHelper.getValue(obj, "type", "1");
                            FXPlatform platform = FXPlatform.getInstance();
                            Context context = platform.getContext();
                            Intent intent = new Intent(context, CodeScannerActivity.class);
                            intent.putExtra("type", type);
                            // Request code 100 goes out with the listener, but handleResult never
                            // checks it.
                            platform.getInterface().invoke(100, intent, new FXIntentListener() {
                                @Override
                                public void handleResult(int requestCode,
                                                          int resultCode, Intent intent) {
                                    //intent携带识别结果
                                    if (resultCode == Activity.RESULT_OK) {
                                        // getStringExtra gives null when no "codeScanResult" extra
                                        // was set, and that null is still reported as SUCCESS.
                                        String result = intent.getStringExtra("codeScanResult");
                                        callback.callback(ICallback.SUCCESS, result);
                                    } else {
                                        // Every result code other than RESULT_OK, including a user
                                        // backing out, maps to CANCEL.
                                        callback.callback(ICallback.CANCEL, "未识别出结果");
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure reports ERROR before any intent is built, so the
                            // scanner never opens.
                            callback.callback(ICallback.ERROR, "参数格式错误");
                        }
                    }

                    @Override
                    public void onPermissionDeclined(String[] permissions) {
                        callback.callback(ICallback.ERROR, "无权限访问相机");
                    }
                });
    }
}
