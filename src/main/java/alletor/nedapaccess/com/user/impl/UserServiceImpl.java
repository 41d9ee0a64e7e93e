/*
 * Handles user accounts against the server's /api/internal/v2 endpoints: login with given or
 * stored credentials, registration, password reset and logout. Each call that talks to the server
 * creates a SettableFuture, queues a task on a cached thread pool and returns the future at once.
 * The task validates its input, posts JSON through ApiClient and completes the future with null or
 * with an exception mapped from the HTTP status. Login state is shared in three places:
 * apiClient.accessToken, set by performLogin and cleared by logout; the "mace_username"
 * preference, read by getUsername; and the password kept by the AuthenticationManager for
 * loginWithExistingCredentials.
 */
package alletor.nedapaccess.com.user.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.api.ApiClient;
import alletor.nedapaccess.com.api.CredentialsRequest;
import alletor.nedapaccess.com.api.RegistrationRequest;
import alletor.nedapaccess.com.storage.AuthenticationManager;
import alletor.nedapaccess.com.ble.BLEService;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.InvalidClientTokenException;
import alletor.nedapaccess.com.exception.InvalidSDKVersionException;
import alletor.nedapaccess.com.exception.InvalidUserLoginException;
import alletor.nedapaccess.com.exception.NoExistingCredentialsException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.exception.ServerCommunicationErrorException;
import alletor.nedapaccess.com.exception.TooManyRequestsException;
import alletor.nedapaccess.com.exception.UserAlreadyExistsException;
import alletor.nedapaccess.com.nfc.NFCService;
import alletor.nedapaccess.com.user.Credentials;
import alletor.nedapaccess.com.user.RegistrationInformation;
import alletor.nedapaccess.com.user.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserServiceImpl implements UserService {
    private final ApiClient apiClient;
    private final AuthenticationManager sessionManager;
    private final String deviceId;
    /**
     * Shared by the login, stored-login, registration and reset tasks. A call may start a new
     * thread when no idle one exists, so two logins can run at once and the last one to finish
     * decides apiClient.accessToken.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    /**
     * Assigned from outside; logout switches off automatic and manual BLE only if this field is
     * non-null at that moment.
     */
    public BLEService bleService;

    /**
     * Also optional; logout deactivates NFC only when this is set.
     */
    public NFCService nfcService;

    public UserServiceImpl(
            ApiClient apiClient,
            AuthenticationManager sessionManager,
            String deviceId) {
        this.apiClient = apiClient;
        this.sessionManager = sessionManager;
        this.deviceId = deviceId;
    }

    @Override
    public final Future<Void> loginWithExistingCredentials() throws NoExistingCredentialsException {
        // The throws clause is not exercised here: missing stored credentials are reported as
        // NoExistingCredentialsException through the returned future by StoredLoginTask.
        SettableFuture<Void> result = new SettableFuture<>();
        this.executor.execute(new StoredLoginTask(this.sessionManager, this.apiClient, result));
        return result;
    }

    @Override
    public final Future<Void> login(Credentials credentials) {
        SettableFuture<Void> result = new SettableFuture<>();
        this.executor.execute(new LoginTask(this.apiClient, credentials, result));
        return result;
    }

    @Override
    public final boolean isLoggedIn() {
        // Only a token longer than two characters counts as logged in, so null, empty and
        // two-character tokens count as logged out. The check is local and does not ask the server
        // whether the token is still accepted.
        return (this.apiClient.accessToken != null &&
                this.apiClient.accessToken.length() > 2);
    }

    /**
     * Reads the same "mace_username" file and key that LoginTask writes and logout removes;
     * StoredLoginTask does not write it.
     */
    @Override
    public final String getUsername() {
        // The value is null before the first successful login and after
        // logout.
        return this.sessionManager.context
                .getSharedPreferences("mace_username", Context.MODE_PRIVATE)
                .getString("mace_username", null);
    }

    @Override
    public final void logout() {
        // Runs on its own thread rather than the executor and returns immediately. isLoggedIn can
        // therefore still report true until this thread has cleared the token, and no future tells
        // the caller when logout has finished.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (nfcService != null) {
                    nfcService.deactivateNFC();
                }

                if (bleService != null) {
                    bleService.deactivateAutomaticBLE();
                    bleService.deactivateManualBLE();
                }

                // Clearing the token makes isLoggedIn false. The username entry is removed next so
                // getUsername returns null, and commit writes synchronously, which is acceptable
                // on this background thread.
                UserServiceImpl.this.apiClient.accessToken = null;
                AuthenticationManager manager = UserServiceImpl.this.sessionManager;
                SharedPreferences.Editor editor = manager.context.getSharedPreferences("mace_username", Context.MODE_PRIVATE).edit();
                editor.remove("mace_username");
                editor.commit();
                manager.tryDeleteStoredPassword();
            }
        });

        thread.start();
    }

    @Override
    public final Future<Void> register(RegistrationInformation registrationInformation) {
        // Registration only creates the account: no token is stored, so the user still has to call
        // login afterwards.
        SettableFuture<Void> result = new SettableFuture<>();
        executor.execute(new RegisterTask(this.apiClient, registrationInformation, result));
        return result;
    }

    @Override
    public final Future<Void> resetPassword(String emailAddress) {
        // The e-mail check happens inside the task, so an empty address fails through the future
        // rather than being thrown here.
        SettableFuture<Void> result = new SettableFuture<>();
        executor.execute(new ResetPasswordTask(this.apiClient, emailAddress, result));
        return result;
    }

    /**
     * Performs login through POST /api/internal/v2/login.
     */
    private static Exception performLogin(ApiClient apiClient, Credentials credentials) {
        // Returns the failure instead of throwing it, so both login tasks can pass it straight to
        // their future. A null return means success and that apiClient.accessToken now holds the
        // new token.
        Exception result = null;
        try {
            CredentialsRequest request = new CredentialsRequest(credentials);
            // POST /api/internal/v2/login
            HttpURLConnection conn = null;
            try {
                String url = apiClient.baseUrl + "/api/internal/v2/login";
                String.format("---> HTTP POST %s", url);
                // Sent with apiClient.clientToken. Any ConnectionTimedOutException thrown during
                // the request is caught below and returned like the status-mapped exceptions.
                conn = ApiClient.postJson(url, request.toJson(), null, apiClient.clientToken);
                int responseCode = ApiClient.getResponseCode(conn);
                String.format("<--- HTTP %d %s", responseCode, url);

                // Status mapping: 200 parses the token, 401 means bad credentials, 403 a bad
                // client token and 412 an SDK version mismatch. Any other status becomes
                // ServerCommunicationErrorException carrying the code, e.g. 500 returns
                // ServerCommunicationErrorException(500).
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // {"access_token": "<token>"}
                    String responseString = ApiClient.readResponse(conn);
                    try {
                        JSONObject json = new JSONObject(responseString);
                        // getString throws JSONException when access_token is absent, so a 200
                        // without a token is treated as a server communication error and the
                        // previous token is left unchanged.
                        String accessToken = json.getString("access_token");
                        apiClient.accessToken = accessToken;
                    } catch (JSONException e) {
                        String.format("Login failed, JSON is not as expected.");
                        throw new ServerCommunicationErrorException();
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // 401
                    throw new InvalidUserLoginException();
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // 403
                    throw new InvalidClientTokenException();
                } else if (responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                    // 412
                    throw new InvalidSDKVersionException();
                } else {
                    String.format("Login failed, response=%d", responseCode);
                    throw new ServerCommunicationErrorException(responseCode);
                }

            } finally {
                // The connection is closed on every path, including the throws above, before an
                // exception reaches the outer catch.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (
                InvalidUserLoginException |
                ServerCommunicationErrorException |
                ConnectionTimedOutException |
                InvalidSDKVersionException |
                InvalidClientTokenException e
        ) {
            // Only these five exception types are turned into a return value; any other exception
            // leaves the calling task.
            result = e;
        }

        return result;
    }

    /**
     * Background task which performs login request.
     */
    private final class LoginTask implements Runnable {
        private final ApiClient apiClient;
        private final Credentials credentials;
        private final SettableFuture<Void> result;

        public LoginTask(
                ApiClient apiClient,
                Credentials credentials,
                SettableFuture<Void> result) {
            this.apiClient = apiClient;
            this.credentials = credentials;
            this.result = result;
        }

        @Override
        public void run() {
            // Email is checked before password, so when both are missing the exception names
            // Credentials.emailAddress.
            if (this.credentials.emailAddress == null || this.credentials.emailAddress.isEmpty()) {
                result.setException(new InvalidArgumentException("Credentials.emailAddress"));
            } else if (this.credentials.password == null || this.credentials.password.isEmpty()) {
                result.setException(new InvalidArgumentException("Credentials.password"));
            } else {
                Exception exception
                        = UserServiceImpl.performLogin(this.apiClient, this.credentials);

                if (exception != null) {
                    // Exception caught during login
                    result.setException(exception);
                } else {
                    // Store credentials for future automatic login
                    Credentials storedCredentials = new Credentials();
                    storedCredentials.emailAddress = this.credentials.emailAddress;
                    storedCredentials.password = this.credentials.password;
                    // Persistence happens before result.set, so once the caller's get returns, the
                    // username is in preferences and the credentials have been passed to
                    // storePassword. cachedCredentials is updated in place only if the manager
                    // already holds an instance.
                    AuthenticationManager manager = UserServiceImpl.this.sessionManager;
                    SharedPreferences.Editor editor = manager.context.getSharedPreferences("mace_username", Context.MODE_PRIVATE).edit();
                    editor.putString("mace_username", storedCredentials.emailAddress);
                    editor.commit();
                    if (manager.cachedCredentials != null) {
                        manager.cachedCredentials.emailAddress = storedCredentials.emailAddress;
                        manager.cachedCredentials.password = storedCredentials.password;
                    }
                    manager.storePassword(storedCredentials);

                    // Allow calling code to proceed.
                    result.set(null);
                }
            }
        }
    }

    /**
     * Background task which performs login request using persisted credentials.
     */
    private final class StoredLoginTask implements Runnable {
        //region Private fields
        private final ApiClient apiClient;
        private final AuthenticationManager sessionManager;
        private final SettableFuture<Void> result;
        //endregion

        public StoredLoginTask(
                AuthenticationManager sessionManager,
                ApiClient apiClient,
                SettableFuture<Void> result) {
            this.sessionManager = sessionManager;
            this.apiClient = apiClient;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                // getStoredCredentials may throw SecureStorageException, which is caught below and
                // passed to the future.
                Credentials storedCredentials = this.sessionManager.getStoredCredentials();
                // Any null or empty field counts as no stored credentials. For example, a stored
                // address with an empty password fails with NoExistingCredentialsException without
                // contacting the server.
                if (storedCredentials == null ||
                        storedCredentials.emailAddress == null ||
                        storedCredentials.emailAddress.isEmpty() ||
                        storedCredentials.password == null ||
                        storedCredentials.password.isEmpty()) {
                    // Stored credentials not available.
                    this.result.setException(new NoExistingCredentialsException());
                } else {
                    // Perform login
                    Exception loginFailed = UserServiceImpl.performLogin(
                            this.apiClient,
                            storedCredentials);
                    // Unlike LoginTask, success here neither rewrites the username preference nor
                    // stores the credentials again; only apiClient.accessToken changes.
                    if (loginFailed == null) {
                        // Login was successful.
                        this.result.set(null);
                    } else {
                        // Login was not successful.
                        this.result.setException(loginFailed);
                    }
                }
            } catch (SecureStorageException e) {
                this.result.setException(e);
            }

        }
    }

    /**
     * Background task which performs registration.
     */
    private final class RegisterTask implements Runnable {
        //region Private fields
        private final ApiClient apiClient;
        private final RegistrationInformation registration;
        private final SettableFuture<Void> result;
        //endregion

        public RegisterTask(
                ApiClient apiClient,
                RegistrationInformation registration,
                SettableFuture<Void> result) {
            this.apiClient = apiClient;
            this.registration = registration;
            this.result = result;
        }

        @Override
        public void run() {
            // Fields are checked in the order email, password, first name, last name, and only the
            // first empty one is reported.
            if (this.registration.emailAddress == null || this.registration.emailAddress.isEmpty()) {
                result.setException(new InvalidArgumentException("RegistrationInformation.emailAddress"));
            } else if (this.registration.password == null || this.registration.password.isEmpty()) {
                result.setException(new InvalidArgumentException("RegistrationInformation.password"));
            } else if (this.registration.firstName == null || this.registration.firstName.isEmpty()) {
                result.setException(new InvalidArgumentException("RegistrationInformation.firstName"));
            } else if (this.registration.lastName == null || this.registration.lastName.isEmpty()) {
                result.setException(new InvalidArgumentException("RegistrationInformation.lastName"));
            } else {
                // The body carries this device's id, while the request header uses
                // apiClient.clientToken.
                RegistrationRequest request = new RegistrationRequest(registration, deviceId);
                try {
                    // POST /api/internal/v2/user/register
                    HttpURLConnection conn = null;
                    try {
                        String url = apiClient.baseUrl + "/api/internal/v2/user/register";
                        String.format("---> HTTP POST %s", url);
                        conn = ApiClient.postJson(url, request.toJson(), null, apiClient.clientToken);
                        int responseCode = ApiClient.getResponseCode(conn);
                        String.format("<--- HTTP %d %s", responseCode, url);

                        // Every status except 200 throws, so result.set(null) below runs only for
                        // 200, after finally has closed the connection. A 400 is read as an
                        // already registered address.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Success
                            // Registration is successful, don't care about body
                        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            // 400
                            // User already exists
                            throw new UserAlreadyExistsException();
                        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            // 403
                            throw new InvalidClientTokenException();
                        } else if (responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                            // 412
                            throw new InvalidSDKVersionException();
                        } else {
                            String.format("Registration failed, response=%d", responseCode);
                            throw new ServerCommunicationErrorException(responseCode);
                        }

                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    result.set(null);

                } catch (
                        ConnectionTimedOutException e1) {
                    // Timeouts get a separate catch but the same outcome as the other failures:
                    // the exception is set on the future.
                    result.setException(e1);

                } catch (
                        ServerCommunicationErrorException |
                        UserAlreadyExistsException |
                        InvalidSDKVersionException |
                        InvalidClientTokenException e) {
                    result.setException(e);

                }
            }
        }
    }

    /**
     * Background task which requests a new password.
     */
    private final class ResetPasswordTask implements Runnable {
        private final ApiClient apiClient;
        private final String emailAddress;
        private final SettableFuture<Void> result;

        public ResetPasswordTask(
                ApiClient apiClient,
                String emailAddress,
                SettableFuture<Void> result) {
            this.apiClient = apiClient;
            this.emailAddress = emailAddress;
            this.result = result;
        }

        @Override
        public void run() {
            if (this.emailAddress == null || this.emailAddress.isEmpty()) {
                this.result.setException(new InvalidArgumentException("emailAddress"));
            } else {
                // Only the address is set on these credentials; password stays null.
                Credentials credentials = new Credentials();
                credentials.emailAddress = this.emailAddress;
                try {
                    CredentialsRequest request = new CredentialsRequest(credentials);
                    // POST /api/internal/v2/resetrequest
                    HttpURLConnection conn = null;
                    try {
                        String url = this.apiClient.baseUrl + "/api/internal/v2/resetrequest";
                        String.format("---> HTTP POST %s", url);
                        conn = ApiClient.postJson(url, request.toJson(), null, this.apiClient.clientToken);
                        int responseCode = ApiClient.getResponseCode(conn);
                        String.format("<--- HTTP %d %s", responseCode, url);

                        // Unlike login, a 400 here means the address was rejected and becomes
                        // InvalidArgumentException("Credentials.emailAddress"). 429 is compared as
                        // a literal because HttpURLConnection defines no constant for it.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Success
                            // Reset password request is successful, don't care about body
                        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            // 400
                            throw new InvalidArgumentException("Credentials.emailAddress");
                        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            // 403
                            throw new InvalidClientTokenException();
                        } else if (responseCode == 429) {
                            // 429
                            throw new TooManyRequestsException();
                        } else if (responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                            // 412
                            throw new InvalidSDKVersionException();
                        } else {
                            String.format("Reset password failed, response=%d", responseCode);
                            throw new ServerCommunicationErrorException(responseCode);
                        }

                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    // Reached only for a 200, since every other status throws before this line.
                    result.set(null);

                } catch (InvalidArgumentException | TooManyRequestsException |
                        ServerCommunicationErrorException | ConnectionTimedOutException |
                        InvalidSDKVersionException | InvalidClientTokenException e) {
                    result.setException(e);
                }
            }
        }
    }
}
