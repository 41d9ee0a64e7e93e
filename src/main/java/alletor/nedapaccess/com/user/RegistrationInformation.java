package alletor.nedapaccess.com.user;

/**
 * Holds user information for user registration.
 */
public class RegistrationInformation extends Credentials {
    /**
     * User's first name.
     */
    public String firstName;

    /**
     * User's last name.
     */
    public String lastName;
}
