package fox.ninetales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the hybrid host's platform: plug-ins start activities through the host's activity,
 * and the host hands each result back to the listener that asked for it.
 */
public class FXPlatform {
    private static final FXPlatform instance = new FXPlatform();
    private final Map<Integer, FXIntentListener> listeners = new HashMap<>();
    private Activity activity;

    public static FXPlatform getInstance() {
        return instance;
    }

    /**
     * Host side: the activity that plug-ins start from.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public FXPlatform getInterface() {
        return this;
    }

    public void invoke(int requestCode, Intent intent, FXIntentListener listener) {
        listeners.put(requestCode, listener);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Host side: the host activity's onActivityResult hands the result on here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FXIntentListener listener = listeners.remove(requestCode);
        if (listener != null) listener.handleResult(requestCode, resultCode, data);
    }
}
