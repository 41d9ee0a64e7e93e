/*
 * Mutable request body for ApiClient's identity calls: callers fill the public fields, and toJson
 * maps each one to a snake_case key through putJsonValue.
 */
package alletor.nedapaccess.com.api;

import alletor.nedapaccess.com.crypto.JsonHelper;

import org.json.JSONObject;

public final class DeviceInfoRequest extends JsonHelper {
	public String deviceId;
	public String osName;
	public String deviceName;
	public String verificationCode;


	public final JSONObject toJson() {
		final JSONObject json = new JSONObject();

		putJsonValue( json, "device_id", deviceId );
		putJsonValue( json, "os_name", osName );
		putJsonValue( json, "device_name", deviceName );
		putJsonValue( json, "verification_code", verificationCode );

		return json;
	}
}
