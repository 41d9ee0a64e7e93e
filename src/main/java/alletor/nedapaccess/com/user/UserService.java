package alletor.nedapaccess.com.user;

import java.util.concurrent.Future;

import alletor.nedapaccess.com.exception.NoExistingCredentialsException;

/**
 * Provides functionality to allow the user to create an account, log in and out, and provide
 * a valid session for other SDK calls.
 */
public interface UserService {
    /**
     * Logs the user in with credentials saved from previous successful
     * {@linkplain #login login}.
     *
     * @return Future that will be completed once log in has been completed, or traverses an
     * exception in case of failure. If no stored credentials are available, the next step is to
     * send the user to the {@link UserService#login}.
     * @throws NoExistingCredentialsException in case there are no stored credentials for the user.
     */
    Future<Void> loginWithExistingCredentials() throws NoExistingCredentialsException;

    /**
     * Logs the user in.
     *
     * @param credentials Credentials to authenticate with.
     * @return Future that will be completed once log in has been completed, or traverses an
     *          exception in case of failure.
     * @throws InvalidUserLoginException in case of invalid login credentials.
     * @throws ServerCommunicationErrorException in case of connection problems with the server.
     * @throws InvalidSDKVersionException in case of SDK version mismatch.
     * @throws InvalidClientTokenException in case the client token is incorrect.
     * @throws InvalidArgumentException in case there is a problem with the credentials object.
     */
    Future<Void> login(Credentials credentials);

    /**
     * Registers a new user.
     *
     * @param information Additional information required for registration.
     * @return Future that will be completed once user registration has been completed,
     * or traverses an exception in case of failure.
     * @throws UserAlreadyExistsException in case e-mail is already registered.
     * @throws ConnectionTimedOutException in case a connection with the server can not be established.
     * @throws InvalidSDKVersionException in case of SDK version mismatch.
     * @throws InvalidClientTokenException in case the client token is incorrect.
     * @throws ServerCommunicationErrorException in case of connection problems with the server.
     * @throws InvalidArgumentException if credentials object is invalid.
     */
    Future<Void> register(RegistrationInformation information);

    /**
     * Logs the user out.
     */
    void logout();

    /**
     * Requests a new password to be sent to the designated e-mail address.
     * <p>
     * @param emailAddress The e-mail address for which to reset the password.
     * @return Future that will be completed once a credentials reset request has been sent,
     * or traverses an exception in case of failure.
     * @throws InvalidArgumentException if emailAddress is invalid.
     * @throws TooManyRequestsException if too many reset requests have been sent.
     * @throws InvalidSDKVersionException in case of SDK version mismatch.
     * @throws InvalidClientTokenException in case the client token is incorrect.
     * @throws ConnectionTimedOutException in case a connection with the server can not be established.
     * @throws ServerCommunicationErrorException in case of connection problems with the server.
     */
    Future<Void> resetPassword(String emailAddress);

    /**
     * Returns whether the login session is still valid.
     */
    boolean isLoggedIn();

    /**
     * Retrieves the user's email address that was used to login.
     * @return The email address used to login, if available. Otherwise null is returned.
     */
    String getUsername();

}
