/*
 * Adds first name, last name and device id to the credentials request. toJson starts from the
 * parent's object with email and password, then puts first_name, last_name and device_id into it,
 * so one body carries both sets of keys.
 */
package alletor.nedapaccess.com.api;

import alletor.nedapaccess.com.user.RegistrationInformation;

import org.json.JSONObject;

public final class RegistrationRequest extends CredentialsRequest {

    private final String firstName;
    private final String lastName;
    private final String deviceId;

    public RegistrationRequest( RegistrationInformation registrationInformation, String deviceId ) {
        super( registrationInformation );
        firstName = registrationInformation.firstName;
        lastName = registrationInformation.lastName;
        this.deviceId = deviceId;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();

        putJsonValue( json, "first_name", firstName );
        putJsonValue( json, "last_name", lastName );
        putJsonValue( json, "device_id", deviceId );

        return json;
    }
}
