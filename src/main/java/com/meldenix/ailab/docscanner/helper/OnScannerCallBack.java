package com.meldenix.ailab.docscanner.helper;

/**
 * Receives the result JSON when a scanner screen closes.
 */
public interface OnScannerCallBack {
    void onScannerFinish(String result);
}
