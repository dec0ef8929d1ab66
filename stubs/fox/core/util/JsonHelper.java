/*
 * Wraps org.json parsing and optString lookups.
 */
package fox.core.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the hybrid host's JSON helper.
 */
public class JsonHelper {

    public static JSONObject parser(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static String getValue(JSONObject object, String key, String fallback) {
        return object.optString(key, fallback);
    }
}
