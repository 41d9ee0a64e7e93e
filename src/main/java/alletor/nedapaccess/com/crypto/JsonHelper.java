/*
 * Puts a value into a JSONObject and rethrows any JSONException as an unchecked
 * IllegalArgumentException, so subclass callers need no checked handling.
 */
package alletor.nedapaccess.com.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHelper {
    protected static void putJsonValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
