package com.galneto.avi.hce.cardemulator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.user.Credentials;
import alletor.nedapaccess.com.user.RegistrationInformation;
import stubs.mace.MaceServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared helpers for the Robolectric tests that run against the MACE stand-in.
 */
public final class MaceTestSupport {

    private MaceTestSupport() {
    }

    /**
     * Starts the stand-in on a free port; see {@link #startServer(MaceServer, int)}.
     */
    public static MaceServer startServer() {
        return startServer(new MaceServer("MACE-API-KEY"), 0);
    }

    /**
     * Starts the stand-in on the port (0 for a free one) and points MaceEnvironment and
     * ConnectionManagerImpl's connectivity check at it. Call from a static {@code @BeforeClass},
     * before Robolectric creates MaceApp.
     */
    public static MaceServer startServer(MaceServer server, int port) {
        server.start(port);
        System.setProperty("mace.endpoint", server.url());
        System.setProperty("connection.check.url", server.url() + "/");
        return server;
    }

    /**
     * Registers, logs in and synchronises through the SDK that MaceApp created.
     */
    public static void signUp(String email, String password) throws Exception {
        AlleTor sdk = AlleTor.getExistingInstance();
        RegistrationInformation registration = new RegistrationInformation();
        registration.firstName = "Test";
        registration.lastName = "User";
        registration.emailAddress = email;
        registration.password = password;
        await(sdk.getUserService().register(registration));
        Credentials credentials = new Credentials();
        credentials.emailAddress = email;
        credentials.password = password;
        await(sdk.getUserService().login(credentials));
        await(sdk.getIdentityService().synchronizeIdentities());
    }

    /**
     * No active network, so ConnectionManagerImpl's connectivity check makes no request. Returns
     * the network taken away.
     */
    public static NetworkInfo disconnectNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return network;
    }

    /**
     * Waits up to 20 seconds for the future, idling the main looper meanwhile (the SDK's local
     * broadcasts and the app's callbacks run there), then once more after it completes. A failed
     * future throws its ExecutionException.
     */
    public static <T> T await(Future<T> future) throws Exception {
        CompletableFuture<T> done = CompletableFuture.supplyAsync(() -> {
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new CompletionException(e);
            }
        });
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.isDone()) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            return done.join();
        } catch (CompletionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Idles the main looper until the condition holds; fails after 10 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
