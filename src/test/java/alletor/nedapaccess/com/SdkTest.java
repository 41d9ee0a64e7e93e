/*
 * Exercises the SDK that MaceApp sets up under Robolectric, against one MaceServer that is started
 * before the first test and stopped after the last. Each test signs up its own user through
 * MaceTestSupport.signUp, then drives UserService, IdentityService and the QR service through
 * Futures that await unwraps. The error helper turns a failed Future into the class of its cause,
 * so exception types can be compared with assertEquals. The stored helper reads the SDK's SQLite
 * database directly, so tests can check what a logout removes and what secure storage writes. All
 * tests share the AlleTor instance that getExistingInstance returns, the security providers and
 * the mace.endpoint system property.
 */
package alletor.nedapaccess.com;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.galneto.avi.hce.cardemulator.app.MaceApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import alletor.nedapaccess.com.api.IdentityData;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;
import alletor.nedapaccess.com.storage.AuthenticationManager;

import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.InvalidClientTokenException;
import alletor.nedapaccess.com.exception.InvalidUserLoginException;
import alletor.nedapaccess.com.exception.NoExistingCredentialsException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.exception.TooManyRequestsException;
import alletor.nedapaccess.com.exception.UserAlreadyExistsException;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.identity.IdentityService;
import alletor.nedapaccess.com.user.RegistrationInformation;
import alletor.nedapaccess.com.user.UserService;
import stubs.keystore.AndroidKeyStore;
import stubs.mace.MaceServer;

import static com.galneto.avi.hce.cardemulator.MaceTestSupport.await;
import static com.galneto.avi.hce.cardemulator.MaceTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK as MaceApp creates it, against the MACE stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * Shared by every test in the class, so accounts made by one test stay on it; each test signs
     * up with an address of its own.
     */
    private static MaceServer server;

    /**
     * Runs once before the first test and keeps the handle, so stopServer shuts down the same
     * server.
     */
    @BeforeClass
    public static void startServer() {
        server = com.galneto.avi.hce.cardemulator.MaceTestSupport.startServer();
    }

    /**
     * Runs once after the last test and releases the server that startServer began.
     */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Walks one account through sign-up, the first card sync, validation of a pending identity,
     * logo caching, a login from stored credentials in a new SDK instance and a logout; each stage
     * depends on the state the stage before it left.
     */
    @Test
    public void signUpSyncValidateLogoStoredLoginLogout() throws Exception {
        MaceApp app = (MaceApp) RuntimeEnvironment.getApplication();
        // signUp leaves the current AlleTor instance logged in, and the lines below read that
        // instance through getExistingInstance.
        signUp("anna@example.com", "secret1");
        UserService users = AlleTor.getExistingInstance().getUserService();
        IdentityService identities = AlleTor.getExistingInstance().getIdentityService();
        assertTrue(users.isLoggedIn());
        assertEquals("anna@example.com", users.getUsername());
        List<Identity> cards = await(identities.getIdentities());
        assertEquals(1, cards.size());
        Identity first = cards.get(0);
        // Both uuid and key must be exactly 32 upper-case hex characters, so a lower-case or
        // shorter value fails the regex.
        assertTrue(first.uuid.matches("[0-9A-F]{32}") && first.key.matches("[0-9A-F]{32}"));
        assertEquals("MACE stand-in", first.companyName);

        assertFalse(await(identities.checkForPendingIdentities()));
        // No identity is pending until addPendingIdentity registers one for this user; the string
        // it returns is used below as the uuid of the planted record.
        String office = server.addPendingIdentity("anna@example.com", "12AB", "Office");
        assertTrue(await(identities.checkForPendingIdentities()));
        // A code that the server does not hold for this user, here 99ZZ, fails with
        // InvalidArgumentException and is not accepted.
        assertEquals(InvalidArgumentException.class, error(identities.validateIdentity("99ZZ")));
        // a stored record of the same identity is replaced, not kept beside it
        Identity stale = await(identities.getIdentities()).get(0);
        // Giving a fetched card the pending identity's uuid and storing it next to first puts a
        // record of that identity in storage before validation fetches it.
        stale.uuid = office;
        new AuthenticationManager(app, false).storeIdentities(Arrays.asList(first, stale));
        await(identities.validateIdentity("12AB"));
        // first plus the validated identity gives 2; if a duplicate were kept next to the planted
        // record, the count would be 3.
        assertEquals(2, await(identities.getIdentities()).size());
        // The QR service refuses an identity id it cannot find, shown here with 00 at size 100.
        assertEquals(IdentityNotFoundException.class, error(AlleTor.getExistingInstance().getQrService().getQRCode("00", 100)));
        // Validation used up the only pending identity, so the check is false again.
        assertFalse(await(identities.checkForPendingIdentities()));

        // Asking for 64 still yields a bitmap 32 pixels wide, and the image is also cached as the
        // uuid plus .png in the app's files directory.
        Bitmap logo = await(identities.getIdentityLogo(first.uuid, 64));
        assertEquals(32, logo.getWidth());
        assertTrue(app.getFileStreamPath(first.uuid + ".png").exists());

        // a restarted SDK logs in with the stored credentials and still has the stored cards
        AlleTor sdk = AlleTor.createNewInstance(MaceEnvironment.PRODUCTION, app, app, false, "MACE-API-KEY");
        // A new instance starts logged out even though credentials are stored; only
        // loginWithExistingCredentials reads them.
        assertFalse(sdk.getUserService().isLoggedIn());
        await(sdk.getUserService().loginWithExistingCredentials());
        assertTrue(sdk.getUserService().isLoggedIn());
        assertEquals(2, await(sdk.getIdentityService().getIdentities()).size());

        sdk.getUserService().logout();
        // The logout clears the stored password asynchronously, so the loop idles the main looper
        // and sleeps 10 ms up to 500 times, about five seconds, until the row is gone.
        for (int i = 0; i < 500 && stored(app, "SELECT password FROM credentials") != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(sdk.getUserService().isLoggedIn());
        assertNull(sdk.getUserService().getUsername());
        // With the credentials row gone, a login from stored credentials fails with
        // NoExistingCredentialsException.
        assertEquals(NoExistingCredentialsException.class, error(sdk.getUserService().loginWithExistingCredentials()));
    }

    /**
     * Checks that the server's user errors arrive as their own exception types, that the fourth
     * password reset is refused, and that an instance with a wrong API key is refused for both
     * login and registration.
     */
    @Test
    public void userErrorsAndPasswordReset() throws Exception {
        MaceApp app = (MaceApp) RuntimeEnvironment.getApplication();
        signUp("bert@example.com", "secret2");
        UserService users = AlleTor.getExistingInstance().getUserService();
        assertEquals(UserAlreadyExistsException.class, error(users.register(registration("bert@example.com", "other"))));
        assertEquals(InvalidUserLoginException.class, error(users.login(registration("bert@example.com", "wrong"))));

        // Three resets succeed and the fourth fails, yet the server counted all four requests, so
        // the SDK did send the refused one and the limit comes from the server's answer.
        for (int i = 0; i < 3; i++) {
            await(users.resetPassword("bert@example.com"));
        }
        assertEquals(TooManyRequestsException.class, error(users.resetPassword("bert@example.com")));
        assertEquals(4, server.resetRequests("bert@example.com"));
        // An address with no account fails with InvalidArgumentException.
        assertEquals(InvalidArgumentException.class, error(users.resetPassword("nobody@example.com")));

        // Only the API key differs from the working instance, so the InvalidClientTokenException
        // below comes from the key alone.
        UserService badKey = AlleTor.createNewInstance(MaceEnvironment.PRODUCTION, app, app, false, "WRONG-KEY").getUserService();
        assertEquals(InvalidClientTokenException.class, error(badKey.login(registration("bert@example.com", "secret2"))));
        assertEquals(InvalidClientTokenException.class, error(badKey.register(registration("carl@example.com", "x"))));
    }

    /**
     * Covers an identity parsed without range fields, the timeout of a SettableFuture that is
     * never set, and a login against a server that accepts the connection but never replies.
     */
    @Test
    public void identityWithoutRangesFutureAndServerTimeouts() throws Exception {
        MaceApp app = (MaceApp) RuntimeEnvironment.getApplication();
        // The JSON carries no range data, so near stays null while the key is taken as given.
        Identity bare = new IdentityData(new JSONObject("{\"name\": \"Door\", \"uuid\": \"AB\", \"key\": \"00FF\", \"humanReadable\": \"12\"}")).toIdentity();
        assertEquals("00FF", bare.key);
        assertNull(bare.near);

        try {
            // Nothing completes this future, so get with a 10 ms limit must throw
            // TimeoutException; reaching fail means it returned.
            new SettableFuture<Void>().get(10, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }

        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Set before createNewInstance, so the instance built next talks to the silent socket.
            System.setProperty("mace.endpoint", "http://127.0.0.1:" + silent.getLocalPort());
            UserService users = AlleTor.createNewInstance(MaceEnvironment.PRODUCTION, app, app, false, "MACE-API-KEY").getUserService();
            assertEquals(ConnectionTimedOutException.class, error(users.login(registration("erik@example.com", "secret4"))));
        } finally {
            // The finally points the endpoint back at the shared server even when the assertion
            // fails, so later tests still reach it.
            System.setProperty("mace.endpoint", server.url());
        }
    }

    /**
     * With the AndroidKeyStore provider removed, a secure-storage instance keeps no password row
     * at all.
     */
    @Test
    public void secureStorageWithoutAKeyStoreKeepsNothingARestartCannotRead() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        MaceApp app = (MaceApp) RuntimeEnvironment.getApplication();
        // Passes true, as secureStorage does to get encrypted rows, and is created before signUp
        // so the sign-up runs on this instance.
        AlleTor.createNewInstance(MaceEnvironment.PRODUCTION, app, app, true, "MACE-API-KEY");
        signUp("fred@example.com", "secret5");
        assertNull(stored(app, "SELECT password FROM credentials"));
    }

    /**
     * Checks that secure storage writes the password and identity keys in a form other than the
     * plain values, that reading them needs user authentication answered through broadcasts, and
     * that a restarted instance can still read them.
     */
    @Test
    public void secureStorage() throws Exception {
        MaceApp app = (MaceApp) RuntimeEnvironment.getApplication();
        final List<String> broadcasts = new ArrayList<>();
        // A one-element array lets the anonymous receiver read a flag that the test flips later.
        final boolean[] grant = {false};
        IntentFilter filter = new IntentFilter(MaceBroadcasts.USER_AUTHENTICATION_REQUIRED);
        filter.addAction(MaceBroadcasts.USER_AUTHENTICATION_NOT_ENABLED);
        // The receiver answers every authentication request for the user: it completes the request
        // when grant is set and fails it otherwise, while it only records the not-enabled
        // broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
                if (intent.getAction().equals(MaceBroadcasts.USER_AUTHENTICATION_REQUIRED)) {
                    if (grant[0]) {
                        AlleTor.getExistingInstance().userAuthenticationComplete();
                    } else {
                        AlleTor.getExistingInstance().userAuthenticationFailed();
                    }
                }
            }
        }, filter);
        // The test key store provider is registered before createNewInstance, so the secure
        // instance can create its key.
        Security.addProvider(new AndroidKeyStore());
        AlleTor sdk = AlleTor.createNewInstance(MaceEnvironment.PRODUCTION, app, app, true, "MACE-API-KEY");
        signUp("dora@example.com", "secret3");
        String key = await(sdk.getIdentityService().getIdentities()).get(0).key;
        assertTrue(key.matches("[0-9A-F]{32}"));

        String password = stored(app, "SELECT password FROM credentials");
        String storedKey = stored(app, "SELECT \"key\" FROM identities");
        assertTrue(password != null && storedKey != null);
        // The rows exist but differ from the plain password and key, so neither is stored as
        // given.
        assertNotEquals("secret3", password);
        assertNotEquals(key, storedKey);

        // no secure lock screen, then the user declines, then the user authenticates
        assertEquals(SecureStorageException.class, error(sdk.getUserService().loginWithExistingCredentials()));
        // With a secure lock screen the SDK asks for authentication, and the receiver fails it
        // because grant is still false.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertEquals(SecureStorageException.class, error(sdk.getUserService().loginWithExistingCredentials()));
        grant[0] = true;
        await(sdk.getUserService().loginWithExistingCredentials());
        // Three broadcasts: not-enabled for the first attempt and one authentication request for
        // each of the other two; only the first and the last are checked by position.
        assertEquals(3, broadcasts.size());
        assertEquals(MaceBroadcasts.USER_AUTHENTICATION_NOT_ENABLED, broadcasts.get(0));
        assertEquals(MaceBroadcasts.USER_AUTHENTICATION_REQUIRED, broadcasts.get(2));

        // restart: the key store still holds the key, so the stored credentials and keys are read
        AlleTor restarted = AlleTor.createNewInstance(MaceEnvironment.PRODUCTION, app, app, true, "MACE-API-KEY");
        await(restarted.getUserService().loginWithExistingCredentials());
        assertTrue(restarted.getUserService().isLoggedIn());
        // The key read after the restart matches the one seen before, so the same key store entry
        // serves both instances.
        assertEquals(key, await(restarted.getIdentityService().getIdentities()).get(0).key);
    }

    /**
     * Builds a registration with fixed names, since only the address and the password vary between
     * calls.
     */
    private static RegistrationInformation registration(String email, String password) {
        RegistrationInformation registration = new RegistrationInformation();
        registration.firstName = "Test";
        registration.lastName = "User";
        registration.emailAddress = email;
        registration.password = password;
        return registration;
    }

    /**
     * Opens the SDK database read-only on each call and returns the first column of the first row,
     * or null when the query matches no row, closing both the cursor and the database before it
     * returns.
     */
    private static String stored(Context app, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("identities_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Returns null when the future succeeds and the class of the cause when it fails with
     * ExecutionException; any other exception from await propagates and fails the test.
     */
    private static Class<?> error(Future<?> future) throws Exception {
        try {
            await(future);
            return null;
        } catch (ExecutionException e) {
            return e.getCause().getClass();
        }
    }
}
