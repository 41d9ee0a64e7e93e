package com.galneto.avi.hce.cardemulator.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.InvalidUserLoginException;
import alletor.nedapaccess.com.exception.LoginRequiredException;
import alletor.nedapaccess.com.exception.NoExistingCredentialsException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.Identity;

import timber.log.Timber;

/**
 * Data Manager implementation which synchronises identities through the Mace SDK and reports changes to a listener.
 */
public class DataManagerImpl implements DataManager {
    /**
     * Interval between two subsequent credentials synchronisation calls.
     */
    private static final int REFRESH_INTERVAL = 60;

    /**
     * Lock object.
     */
    private Object refreshIdentitiesLock = new Object();

    /**
     * Reference to context of this manager.
     */
    private final Context mContext;

    /**
     * Listener to call when data has been changed.
     */
    private final DataManagerListener listener;

    /**
     * Executor for getting identities.
     */
    private ScheduledExecutorService identitiesExecutor;

    /**
     * Flag to indicate that we are currently synchronising identities.
     */
    private boolean identitySynchronisationInProgress;

    /**
     * Flag to indicate that an automatic login has already been tried.
     */
    private boolean loginTried;

    /**
     * Constructor.
     *
     * @param context  - context related to this data manager
     * @param listener - callback to is called upon a change in available credentials.
     */
    public DataManagerImpl(Context context, DataManagerListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public void refreshIdentities() {
        // The check and the set of the flag share one lock, so the poller and other callers start
        // at most one synchronisation round at a time.
        synchronized (this.refreshIdentitiesLock) {
            if (!this.identitySynchronisationInProgress) {
                this.identitySynchronisationInProgress = true;
                // Each new round gets exactly one automatic login attempt before the user is
                // redirected.
                this.loginTried = false;
                this.synchroniseIdentities();
            } else {
                Timber.i("Identity synchronization already in progress.");
            }
        }
    }

    @Override
    public void startPollingForIdentities() {
        // Stopping any earlier executor first keeps a single poller, so calling start twice does
        // not double the refresh rate.
        stopPollingForIdentities();
        identitiesExecutor = Executors.newSingleThreadScheduledExecutor();

        // An initial delay of 0 runs the first refresh at once, then every REFRESH_INTERVAL (60)
        // seconds; ticks that arrive while a round is still running are dropped by the in-progress
        // flag.
        identitiesExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                refreshIdentities();
            }
        }, 0, REFRESH_INTERVAL, TimeUnit.SECONDS);
    }

    @Override
    public void stopPollingForIdentities() {
        if (identitiesExecutor != null) {
            // Interrupts a tick that is running, but a synchronisation thread it has already
            // started keeps going.
            identitiesExecutor.shutdownNow();
            identitiesExecutor = null;
        }
    }

    /**
     * Method that calls identity service to synchronise identities.
     */
    private void synchroniseIdentities() {
        // Runs on its own thread because Future.get blocks, so the lock in refreshIdentities is
        // held only briefly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Future<Void> identitySyncResponse = AlleTor.getExistingInstance().getIdentityService().synchronizeIdentities();
                    identitySyncResponse.get();
                    identitiesSynced(null);
                } catch (LoginRequiredException e) {
                    // Only one automatic login per round; a second LoginRequiredException sends
                    // the redirect broadcast instead of looping through login and synchronisation.
                    if (!loginTried) {
                        login();

                        loginTried = true;
                    } else {
                        // If we already tried to login redirect user to login page.
                        identitySynchronisationInProgress = false;
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(REDIRECT_INTENT));
                    }
                } catch (InterruptedException e) {
                    handleSynchronizationError(e);
                } catch (ExecutionException e) {
                    // The SDK failure arrives wrapped; unwrapping it lets a LoginRequiredException
                    // raised inside the future reach the login branch below.
                    handleSynchronizationError(e.getCause());
                }
            }
        }).start();
    }

    /**
     * Handle error thrown when syncing identities.
     *
     * @param error - occured error
     */
    private void handleSynchronizationError(Throwable error) {
        if (error instanceof LoginRequiredException) {
            if (!loginTried) {
                login();

                loginTried = true;
            } else {
                // If we already tried to login redirect user to login page.
                identitySynchronisationInProgress = false;
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(REDIRECT_INTENT));
            }
        } else {
            Timber.w("Synchronizing identities failed!");
            Timber.w(error);

            // Any other error ends the round and is passed on to the listener.
            identitiesSynced(error);
        }
    }

    /**
     * Method which automatically attempts to login with the existing credentials.
     */
    private void login() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Future<Void> automaticLoginResponse = AlleTor.getExistingInstance().getUserService().loginWithExistingCredentials();
                    automaticLoginResponse.get();

                    // Retries the synchronisation after login; loginTried stays true, so another
                    // LoginRequiredException leads to the redirect.
                    synchroniseIdentities();
                } catch (NoExistingCredentialsException e) {
                    Timber.i("No existing credentials, login required.");

                    // No Credentials so redirect user to login page
                    identitySynchronisationInProgress = false;
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(REDIRECT_INTENT));
                } catch (InterruptedException e) {
                    handleSynchronizationError(e);
                } catch (ExecutionException e) {
                    handleLoginError(e.getCause());
                }
            }
        }).start();

    }

    /**
     * Handle error thrown when logging in.
     *
     * @param error - occured error
     */
    private void handleLoginError(Throwable error) {
        // These errors mean the stored credentials cannot be used, so the user is redirected
        // instead of the error being reported.
        if (error instanceof InvalidUserLoginException ||
                error instanceof SecureStorageException ||
                error instanceof NoExistingCredentialsException) {
            // Redirect to login page.
            identitySynchronisationInProgress = false;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(REDIRECT_INTENT));
        } else {
            Timber.w("Synchronizing identities failed!");
            Timber.w(error);

            identitiesSynced(error);
        }
    }

    /**
     * Indicates that the identities are successfully synchronised.
     *
     * @param error the error (or null)
     */
    private void identitiesSynced(final Throwable error) {
        // Clearing the flag first lets the next refresh start while the identity list is still
        // being loaded.
        identitySynchronisationInProgress = false;
        // The pending check runs on its own thread, and its result is posted to the listener
        // separately from this one.
        synchronizePendingIdentities();

        List<Identity> loadedIdentities = null;
        try {
            loadedIdentities = AlleTor.getExistingInstance().getIdentityService().getIdentities().get();
        } catch (InterruptedException e) {
            Timber.e(e.getCause(), "Get identities interrupted.");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof SecureStorageException) {
                Timber.e(e.getCause(), "Get identities failed because the storage could not be accessed.");
            } else {
                Timber.e(e.getCause(), "Get identities failed because of an unknown error.");
            }
        }

        // If loading fails the list is empty, and no active BLE or NFC identity counts as deleted
        // below.
        final List<Identity> list = loadedIdentities != null ? loadedIdentities : new ArrayList<>();
        final boolean loaded = loadedIdentities != null;

        Runnable myRunnable = new Runnable() {
            public void run() {
                listener.identitiesSyncComplete(error);

                String activeBle = AlleTor.getExistingInstance().getBLEService().getActiveBLEIdentityUUID();
                String activeNfc = AlleTor.getExistingInstance().getNFCService().getActiveNFCIdentityUUID();

                boolean activeBleFoundInList = false;
                boolean activeNfcFoundInList = false;

                // Identities are matched to the active ones by uuid only.
                for (Identity identity : list) {
                    if (activeBle != null && activeBle.equals(identity.uuid)) {
                        activeBleFoundInList = true;
                    }
                    if (activeNfc != null && activeNfc.equals(identity.uuid)) {
                        activeNfcFoundInList = true;
                    }
                }

                if (loaded && activeBle != null && !activeBleFoundInList) {
                    // active ble identity has been deleted so we'll assume BLE was deactivated
                    AlleTor.getExistingInstance().getBLEService().deactivateAutomaticBLE();
                    AlleTor.getExistingInstance().getBLEService().deactivateManualBLE();
                    // If both the BLE and the NFC identity are gone, the listener is told twice.
                    listener.activeIdentityDeleted();
                }

                if (loaded && activeNfc != null && !activeNfcFoundInList) {
                    // active nfc identity has been deleted so we'll assume NFC was deactivated
                    AlleTor.getExistingInstance().getNFCService().deactivateNFC();
                    listener.activeIdentityDeleted();
                }
            }
        };
        // The listener callbacks and the SDK deactivation calls run on the main thread.
        new Handler(mContext.getMainLooper()).post(myRunnable);
    }

    /**
     * Method to synchronize pending identities.
     */
    private void synchronizePendingIdentities() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Future<Boolean> pendingResponse = AlleTor.getExistingInstance().getIdentityService().checkForPendingIdentities();
                    pendingIdentitiesSynced(pendingResponse.get());
                } catch (LoginRequiredException e) {
                    // This path calls login without checking or setting loginTried.
                    login();
                } catch (InterruptedException e) {
                    Timber.w(e.getCause(), "Pending identities check interrupted.");
                    pendingIdentitiesSynced(false);
                } catch (ExecutionException e) {
                    Timber.w(e.getCause(), "Pending identities check has failed");
                    pendingIdentitiesSynced(false);
                }
            }
        }).start();
    }

    @Override
    public void pendingIdentitiesSynced(final boolean pendingIdentitiesPresent) {
        Runnable myRunnable = new Runnable() {
            public void run() {
                listener.pendingIdentitiesSynced(pendingIdentitiesPresent);
            }
        };
        // Posting keeps listener calls on the main looper, even when this method is called from a
        // background thread.
        new Handler(mContext.getMainLooper()).post(myRunnable);
    }
}
