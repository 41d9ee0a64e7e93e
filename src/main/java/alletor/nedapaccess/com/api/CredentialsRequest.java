/*
 * Copies an email address and password from Credentials at construction and serializes them under
 * the email_address and password keys. RegistrationRequest builds its body on this object.
 */
package alletor.nedapaccess.com.api;

import alletor.nedapaccess.com.crypto.JsonHelper;
import alletor.nedapaccess.com.user.Credentials;

import org.json.JSONObject;

public class CredentialsRequest extends JsonHelper {

    private final String emailAddress;
    private final String password;

    public CredentialsRequest( final Credentials credentials ) {
        emailAddress = credentials.emailAddress;
        password = credentials.password;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        putJsonValue( json, "email_address", emailAddress );
        putJsonValue( json, "password", password );

        return json;
    }
}
