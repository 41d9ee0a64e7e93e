package alletor.nedapaccess.com.user;

/**
 * Holds user credentials to be used for authentication.
 */
public class Credentials {
    /**
     * User's e-mail address.
     */
    public String emailAddress;

    /**
     * User's password.
     */
    public String password;
}
