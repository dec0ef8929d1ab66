package fox.ninetales;

import android.content.Intent;

/**
 * Stand-in for the hybrid host's listener for an activity result.
 */
public interface FXIntentListener {
    void handleResult(int requestCode, int resultCode, Intent data);
}
