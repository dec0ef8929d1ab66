/*
 * Keeps one process-wide holder for a scanner callback and its settings, and starts the scanner
 * screen. with stores the callback and a fresh ScannerParam, then returns that param so that
 * orientation and finish time can be chained before start passes it to ScannerActivity. The
 * callback stays until another with call replaces it or releaseAll clears it.
 */
package com.meldenix.ailab.docscanner.helper;

import android.app.Activity;

import com.meldenix.ailab.docscanner.activity.ScannerActivity;

import java.io.Serializable;

public class ScannerHelper {
    private OnScannerCallBack callBack;
    private ScannerParam scannerParam;

    public static synchronized ScannerHelper getInstance() {
        return SingletonHolder.instance;
    }

    public static ScannerParam with(OnScannerCallBack callBack) {
        getInstance().setCallBack(callBack);
        ScannerParam param = new ScannerParam();
        getInstance().setRecognitionParam(param);
        return param;
    }

    /**
     * After this call, getCallBack returns null until with is called again.
     */
    public void releaseAll() {
        callBack = null;
        scannerParam = null;
    }

    private void setRecognitionParam(ScannerParam scannerParam) {
        this.scannerParam = scannerParam;
    }

    private void setCallBack(OnScannerCallBack onRecognitionResultCallBack) {
        this.callBack = onRecognitionResultCallBack;
    }

    public OnScannerCallBack getCallBack() {
        return callBack;
    }

    public static class ScannerParam implements Serializable {
        Orientation orientation;
        long finishTime;

        public long getFinishTime() {
            return finishTime;
        }

        public ScannerParam setFinishTime(long finishTime) {
            this.finishTime = finishTime;
            return this;
        }

        public Orientation getOrientation() {
            return orientation;
        }

        public ScannerParam setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public void start(Activity activity) {
            ScannerActivity.startThis(activity, this);
        }
    }

    /**
     * The instance is created when this nested class is first touched, which happens on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static ScannerHelper instance = new ScannerHelper();
    }
}
