/*
 * Keeps one identity active for NFC card emulation by storing its key in the "nfc" slot of
 * DiversifiedKeyStorage and its UUID in default shared preferences, where an empty string means
 * none is active. activateNFC validates an identity on a background thread before writing both
 * values, and deactivateNFC clears both; each change is announced with a local broadcast. A
 * scheduled task rechecks the active identity every 30 seconds. As an observer of NfcStateMonitor,
 * the class deactivates the identity when NFC becomes unsupported or disabled.
 */
package alletor.nedapaccess.com.nfc.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.crypto.DiversifiedKeyStorage;
import alletor.nedapaccess.com.crypto.SettableFuture;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;
import alletor.nedapaccess.com.exception.IdentityRevokedException;
import alletor.nedapaccess.com.exception.IdentitySyncRequiredException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.identity.impl.IdentityServiceImpl;
import alletor.nedapaccess.com.nfc.NFCService;
import alletor.nedapaccess.com.sdk.R;

public final class NfcServiceImpl implements Application.ActivityLifecycleCallbacks, Observer, NFCService {
    /**
     * Holds activities that have started and not yet stopped; its size decides when the NFC state
     * receiver is registered or unregistered.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private final Context context;
    private final IdentityServiceImpl identityManager;
    private final SharedPreferences preferences;
    private ScheduledExecutorService scheduler;
    private final NfcStateMonitor stateMonitor;

    /**
     * Only the application context is kept. The monitor reads the current NFC state in its own
     * constructor, before any activity starts.
     */
    public NfcServiceImpl(IdentityServiceImpl identityManager, Application application) {
        this.identityManager = identityManager;
        this.context = application.getApplicationContext();
        this.stateMonitor = new NfcStateMonitor(this.context);
        this.stateMonitor.addObserver(this);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        application.registerActivityLifecycleCallbacks(this);
        // The single thread runs the check below at once and then every 30 seconds. A run that
        // blocks on getIdentity delays the next run instead of overlapping it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // Periodically checks that the active identity may still be used
        this.scheduler.scheduleAtFixedRate(new Runnable() {
            public final void run() {
                // getActiveNFCIdentityUUID already maps an empty preference to null, so null here
                // means no identity is active and nothing is checked.
                String activeUUID = NfcServiceImpl.this.getActiveNFCIdentityUUID();
                if(activeUUID != null && !activeUUID.equals("")) {
                    Identity identity;
                    try {
                        // Blocks the scheduler thread until the lookup ends. A failed or
                        // interrupted lookup is handled like a missing identity.
                        identity = NfcServiceImpl.this.identityManager.getIdentity(activeUUID).get();
                    } catch (InterruptedException | ExecutionException e) {
                        String.format("Active Identity with UUID: %s cannot be found, deactivating NFC", activeUUID);
                        NfcServiceImpl.this.deactivateNFC();
                        return;
                    }

                    // A missing identity is deactivated with only the deactivated broadcast,
                    // unlike the revoked and offline cases below.
                    if(identity == null) {
                        String.format("Active Identity with UUID: %s cannot be found, deactivating NFC", activeUUID);
                        NfcServiceImpl.this.deactivateNFC();
                    } else {
                        // A revoked identity is deactivated once, with the revoked broadcast only.
                        if(IdentityServiceImpl.isRevoked(identity)) {
                            String.format("Active Identity with UUID: %s has been revoked, deactivating NFC", activeUUID);
                            Intent revokedIntent = new Intent(MaceBroadcasts.IDENTITY_REVOKED);
                            revokedIntent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, activeUUID);
                            LocalBroadcastManager.getInstance(NfcServiceImpl.this.context).sendBroadcast(revokedIntent);
                            // deactivateNFC then also sends NFC_IDENTITY_DEACTIVATED, so listeners
                            // get IDENTITY_REVOKED first and the deactivation second.
                            NfcServiceImpl.this.deactivateNFC();
                            return;
                        }

                        // This check runs after the revocation check, so a revoked identity never
                        // also triggers OFFLINE_IDENTITY_DISABLED.
                        if(!IdentityServiceImpl.isUsableOffline(identity)) {
                            String.format("Active Identity with UUID: %s can no longer be used offline, deactivating NFC", activeUUID);
                            Intent disabledIntent = new Intent(MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
                            disabledIntent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, activeUUID);
                            LocalBroadcastManager.getInstance(NfcServiceImpl.this.context).sendBroadcast(disabledIntent);
                            NfcServiceImpl.this.deactivateNFC();
                            return;
                        }
                    }
                }
            }
        }, 0L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Only state 0 counts as unsupported, so the unknown state -1 reports true.
     */
    public final boolean nfcSupported() {
        return this.stateMonitor.state != 0;
    }

    /**
     * Returns at once, and a new thread per call completes the future. Exceptions on the future: a
     * null or empty UUID or a missing identity gives IdentityNotFoundException, a failed lookup
     * gives SecureStorageException, revocation gives IdentityRevokedException, and lost offline
     * use gives IdentitySyncRequiredException. Any identity that passes these checks completes the
     * future with null, even when NFC is off and nothing is activated.
     */
    public final Future<Void> activateNFC(final String identityUUID) {
        final SettableFuture<Void> future = new SettableFuture<>();
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                if (identityUUID != null && !identityUUID.isEmpty()) {
                    Identity identity;
                    try {
                        identity = NfcServiceImpl.this.identityManager.getIdentity(identityUUID).get();
                    } catch (InterruptedException | ExecutionException e) {
                        future.setException(new SecureStorageException());
                        return;
                    }

                    if (identity == null) {
                        future.setException(new IdentityNotFoundException());
                    } else if (IdentityServiceImpl.isRevoked(identity)) {
                        future.setException(new IdentityRevokedException());
                        Intent revokedIntent = new Intent(MaceBroadcasts.IDENTITY_REVOKED);
                        revokedIntent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, identityUUID);
                        LocalBroadcastManager.getInstance(NfcServiceImpl.this.context).sendBroadcast(revokedIntent);
                    } else if (!IdentityServiceImpl.isUsableOffline(identity)) {
                        future.setException(new IdentitySyncRequiredException());
                        Intent disabledIntent = new Intent(MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
                        disabledIntent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, identityUUID);
                        LocalBroadcastManager.getInstance(NfcServiceImpl.this.context).sendBroadcast(disabledIntent);
                    } else {
                        // Reads the adapter state just before deciding. If the state changed,
                        // observers are notified on this thread, so update may deactivate the
                        // current identity first.
                        NfcServiceImpl.this.stateMonitor.refreshState(NfcServiceImpl.this.context);
                        // On false, checkNfcEnabled has already broadcast NFC_NOT_SUPPORTED or
                        // NFC_NOT_ENABLED.
                        if (NfcServiceImpl.this.checkNfcEnabled()) {
                            // Writes the key before the UUID. Activating over an existing identity
                            // overwrites both without a deactivated broadcast for the old one. The
                            // preference stores identity.uuid, while the broadcast carries the
                            // UUID the caller passed.
                            DiversifiedKeyStorage.saveKey(identity.key, NfcServiceImpl.this.context, "nfc");
                            NfcServiceImpl.this.preferences.edit()
                                    .putString(NfcServiceImpl.this.context.getString(R.string.pref_active_nfc_uuid),
                                            identity.uuid).apply();
                            Intent activatedIntent = new Intent(MaceBroadcasts.NFC_IDENTITY_ACTIVATED);
                            activatedIntent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, identityUUID);
                            LocalBroadcastManager.getInstance(NfcServiceImpl.this.context).sendBroadcast(activatedIntent);
                        } else {
                            // NFC is unavailable, so any active identity is cleared, and the
                            // deactivated broadcast names the requested UUID even if a different
                            // identity, or none, was active.
                            DiversifiedKeyStorage.saveKey("", NfcServiceImpl.this.context, "nfc");
                            NfcServiceImpl.this.preferences.edit()
                                    .putString(NfcServiceImpl.this.context.getString(R.string.pref_active_nfc_uuid), "")
                                    .apply();
                            NfcServiceImpl.this.broadcastIdentityDeactivated(identityUUID);
                        }

                        future.set(null);
                    }
                } else {
                    future.setException(new IdentityNotFoundException());
                }
            }
        });
        thread.start();
        return future;
    }

    /**
     * A call with no active identity changes nothing and sends no broadcast.
     */
    public final void deactivateNFC() {
        String activeUUID = this.getActiveNFCIdentityUUID();
        if(activeUUID != null && !activeUUID.isEmpty()) {
            DiversifiedKeyStorage.saveKey("", this.context, "nfc");
            this.preferences.edit().putString(this.context.getString(R.string.pref_active_nfc_uuid), "").apply();
            this.broadcastIdentityDeactivated(activeUUID);
        }

    }

    public final String getActiveNFCIdentityUUID() {
        String activeUUID = this.preferences.getString(this.context.getString(R.string.pref_active_nfc_uuid), "");
        return activeUUID.equals("")?null:activeUUID;
    }

    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * The receiver is registered on the first started activity, only if NFC is not marked
     * unsupported; receiverRegistered prevents a second registration.
     */
    public final void onActivityStarted(Activity activity) {
        this.activities.add(activity);
        if(this.activities.size() == 1) {
            if(this.stateMonitor.state != 0 && !this.stateMonitor.receiverRegistered) {
                this.context.registerReceiver(this.stateMonitor.receiver, NfcStateMonitor.stateFilter);
                this.stateMonitor.receiverRegistered = true;
            }
        }

    }

    public final void onActivityResumed(Activity activity) {
    }

    public final void onActivityPaused(Activity activity) {
    }

    /**
     * After the last activity stops, adapter changes reach the monitor only through a later
     * refreshState call.
     */
    public final void onActivityStopped(Activity activity) {
        this.activities.remove(activity);
        if(this.activities.size() == 0) {
            if(this.stateMonitor.receiverRegistered) {
                this.context.unregisterReceiver(this.stateMonitor.receiver);
                this.stateMonitor.receiverRegistered = false;
            }
        }

    }

    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public final void onActivityDestroyed(Activity activity) {
    }

    /**
     * Called by NfcStateMonitor after a state change. Example: the user turns NFC off, the state
     * becomes 1, checkNfcEnabled broadcasts NFC_NOT_ENABLED and returns false, and the identity is
     * deactivated. A change to -1 keeps the identity active.
     */
    public final void update(Observable observable, Object arg) {
        if(observable instanceof NfcStateMonitor && this.stateMonitor.state != 2 && !this.checkNfcEnabled()) {
            this.deactivateNFC();
        }

    }

    private void broadcastIdentityDeactivated(String identityUUID) {
        Intent intent = new Intent(MaceBroadcasts.NFC_IDENTITY_DEACTIVATED);
        intent.putExtra(MaceBroadcasts.EXTRA_IDENTITY, identityUUID);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Returns false for states 0 and 1 and broadcasts the reason. Any other state, including -1,
     * returns true without a broadcast.
     */
    private boolean checkNfcEnabled() {
        if(this.stateMonitor.state == 0) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(MaceBroadcasts.NFC_NOT_SUPPORTED));
            return false;
        } else if(this.stateMonitor.state == 1) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(MaceBroadcasts.NFC_NOT_ENABLED));
            return false;
        } else {
            return true;
        }
    }
}
