package com.meldenix.ailab.docscanner.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import com.meldenix.ailab.docscanner.R;

public class Utils {

    /**
     * Paints the status bar black, the colour of the scanner screen around the preview.
     */
    public static void setWindowStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.black));
        }
    }
}
