/*
 * Binds the user's identities to a ListView and keeps their rows current. The activity drives it
 * through setActive from its resume and pause steps. While active, it listens for local identity
 * broadcasts, redraws the NFC and BLE icons on the rows the adapter reported through
 * updateViewReferences, and refetches identities on a worker thread before applying them to the
 * adapter on the UI thread. The listener, the error view and the add button must be set before
 * clicks, setConnectionStatus or sync reach them, since each is used without a null check.
 */
package com.galneto.avi.hce.cardemulator.cardview.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galneto.avi.hce.cardemulator.adapter.IdentityCardListAdapter;
import com.galneto.avi.hce.cardemulator.fragment.SyncableComponent;

import java.util.List;
import java.util.concurrent.ExecutionException;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.exception.InvalidSDKVersionException;
import alletor.nedapaccess.com.exception.InvalidUserLoginException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.Identity;

import timber.log.Timber;

/**
 * Specific class to manage the CardList activity/view lifecycle
 * <p/>
 * activity is used for creating the adapter in the constructor
 */
public class CardListView extends BroadcastReceiver implements SyncableComponent, ListAdapterHolder {

    private final Activity activity;
    /**
     * Created once in the constructor, so it exists before setListView attaches it to the
     * ListView.
     */
    private IdentityCardListAdapter adapter;

    private FloatingActionButton addIdentitiyButton;

    private CardListViewListener listener;
    private ListView cardsListView;
    private RelativeLayout internetErrorView;
    /**
     * Only sync reads this, so a change stored by setPendingIdentitiesStatus shows on the button
     * only after the next sync.
     */
    private boolean pendingIdentitiesAvailable;
    /**
     * Supplied by the adapter; it stays null until the adapter first calls updateViewReferences,
     * which is why updateIcons checks it.
     */
    private List<View> viewReferences;

    /**
     * Starts true, so sync and the broadcast handlers redraw icons even before the first setActive
     * call.
     */
    private boolean isActive = true;
    /**
     * Pairs registration with unregistration, so repeated setActive(true) calls add the receiver
     * only once.
     */
    private boolean broadcastReceiverRegistered = false;

    /**
     * Public constructor
     *
     * @param activity
     */
    public CardListView(Activity activity) {
        this.activity = activity;
        // Passing this as the holder lets the adapter report its row views and identity selections
        // back to this class.
        this.adapter = new IdentityCardListAdapter(activity, this);
    }

    /**
     * @param isActive true if the activity is currently active
     *                 Therefore onResume, false if the activity is pausing or has paused onPause
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;

        // On activation the receiver is registered first, then icons are redrawn and the list
        // refetched, so changes missed while paused are picked up.
        if (this.isActive) {
            if (!this.broadcastReceiverRegistered) {
                this.broadcastReceiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MaceBroadcasts.NFC_IDENTITY_ACTIVATED);
                intentFilter.addAction(MaceBroadcasts.NFC_IDENTITY_DEACTIVATED);
                intentFilter.addAction(MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED);
                intentFilter.addAction(MaceBroadcasts.BLE_AUTOMATIC_DEACTIVATED);
                intentFilter.addAction(MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
                intentFilter.addAction(MaceBroadcasts.IDENTITY_REVOKED);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                localBroadcastManager.registerReceiver(this, intentFilter);
            }
            updateIcons();
            refreshAdapter();
        } else {
            // On deactivation only the receiver is removed; the adapter contents and view
            // references are kept.
            if (this.broadcastReceiverRegistered) {
                this.broadcastReceiverRegistered = false;
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
                localBroadcastManager.unregisterReceiver(this);
            }
        }
    }

    /**
     * Setter for the ListView that will be managed
     *
     * @param listView
     */
    public void setListView(ListView listView) {
        this.cardsListView = listView;
        if (adapter != null) {
            // The adapter is attached here rather than in the constructor because the ListView is
            // only known once this setter is called.
            cardsListView.setAdapter(adapter);
        }
    }

    /**
     * Sets the extending activity / fragment as listener
     *
     * @param listener
     */
    public void setCardListViewListener(CardListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Setter for the alert view that is displayed when no internet is available
     *
     * @param internetErrorView
     */
    public void setInternetErrorView(RelativeLayout internetErrorView) {
        this.internetErrorView = internetErrorView;
    }

    /**
     * Setter for the button that can be pressed to add an Identity
     *
     * @param addIdentitiyButton
     */
    public void setAddIdentitiyButton(FloatingActionButton addIdentitiyButton) {
        this.addIdentitiyButton = addIdentitiyButton;
        this.addIdentitiyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws if setCardListViewListener has not been called before the first click.
                listener.onAddIdentityButtonClicked();
            }
        });
    }

    /**
     * Changes the visibility of the internetErrorView based on the result of a connection check
     *
     * @param error Set to null if connection to the Mace Server was successful
     */
    public void setConnectionStatus(final Throwable error) {
        // A null error hides the banner and drops its click handler; any other throwable shows it
        // and picks a toast message by exception type when tapped.
        if (error == null) {
            internetErrorView.setVisibility(View.GONE);
            internetErrorView.setOnClickListener(null);
        } else {
            internetErrorView.setVisibility(View.VISIBLE);
            // The error is captured as final, so a later tap reports the failure passed in this
            // call until setConnectionStatus is called again.
            internetErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //print specific error messages
                    if (error instanceof InvalidSDKVersionException) {
                        Toast.makeText(activity, "You are using an old version of the application that can no longer be supported by the Mace server.", Toast.LENGTH_SHORT).show();
                    } else if (error instanceof ConnectionTimedOutException) {
                        Toast.makeText(activity, "The app cannot get a connection to the Mace server, please check if you have a working internet connection.", Toast.LENGTH_SHORT).show();
                    } else if (error instanceof InvalidUserLoginException) {
                        Toast.makeText(activity, "The credentials saved on this device have become invalid. Please logout and login with valid credentials.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "Synchonisation failed due to an unknown error.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Updates the NFC and BLE icons to the correct state for each view that is kept as reference
     */
    public void updateIcons() {
        //the viewReferences may not have been set yet
        if (viewReferences != null) {
            for (int index = 0; index < viewReferences.size(); index++) {
                View v = viewReferences.get(index);
                // Each referenced row is made visible before its icons are reset.
                v.setVisibility(View.VISIBLE);
                // Relies on the adapter having stored a ViewHolder as each row's tag; any other
                // tag makes this cast throw.
                IdentityCardListAdapter.ViewHolder viewHolder = (IdentityCardListAdapter.ViewHolder) v.getTag();
                viewHolder.setIcons();
            }
        }
    }

    public void setPendingIdentitiesStatus(boolean pendingIdentitiesPresent) {
        pendingIdentitiesAvailable = pendingIdentitiesPresent;
    }

    /**
     * The list is kept by reference, so updateIcons sees whatever views the adapter last reported.
     */
    @Override
    public void updateViewReferences(List<View> views) {
        viewReferences = views;
    }

    @Override
    public void onIdentitySelected(View view, int i, Identity identity) {
        listener.onIdentitySelected(view, i, identity);
    }

    /**
     * Refetches identities from Mace SDK and inserts in adapter
     */
    public void refreshAdapter() {
        // The identity fetch blocks on get(), so it runs on its own thread; only the adapter
        // update is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Identity> identitiesRetrieved = null;
                try {
                    identitiesRetrieved = AlleTor.getExistingInstance().getIdentityService().getIdentities().get();
                } catch (InterruptedException e) {
                    Timber.e(e.getCause(), "Get identities interrupted.");
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof SecureStorageException) {
                        Timber.e(e.getCause(), "Get identities failed because the storage could not be accessed.");
                    } else {
                        Timber.e(e.getCause(), "Get identities failed because of an unknown error.");
                    }
                }
                // Copied into a final variable so the UI-thread runnable can read it; it is null
                // when the fetch was interrupted or failed.
                final List<Identity> identities = identitiesRetrieved;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is always cleared, so a failed fetch shows an empty list
                        // instead of stale rows.
                        adapter.clear();
                        if (identities != null) {
                            adapter.addAll(identities);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Performs all actions that should be triggered at the end of a successful sync
     */
    @Override
    public void sync() {
        if (isActive) updateIcons();
        // The button is shown only when both flags are true; for example, pending identities while
        // paused gives GONE, and no pending identities while active also gives GONE.
        addIdentitiyButton.setVisibility(pendingIdentitiesAvailable && isActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the six actions registered in setActive arrive here; any other action falls through
        // and is ignored.
        switch (intent.getAction()) {
            case MaceBroadcasts.NFC_IDENTITY_ACTIVATED:
                identityNFCActivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;
            case MaceBroadcasts.NFC_IDENTITY_DEACTIVATED:
                identityNFCDeactivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;
            case MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED:
                identityBLEActivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;
            case MaceBroadcasts.BLE_AUTOMATIC_DEACTIVATED:
                identityBLEDeactivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;
            case MaceBroadcasts.OFFLINE_IDENTITY_DISABLED:
                // Disabling an offline identity only redraws the existing rows from data the
                // adapter already holds.
                adapter.notifyDataSetChanged();
                break;
            case MaceBroadcasts.IDENTITY_REVOKED:
                // A revoked identity needs a full refetch, since the adapter's list would still
                // contain it.
                refreshAdapter();
                break;
        }
    }

    /**
     * Each NFC and BLE handler redraws the icons on all referenced rows, and only while the view
     * is active.
     */
    public void identityNFCActivated(String id) {
        if (isActive) {
            this.updateIcons();
        }
    }

    public void identityNFCDeactivated(String id) {
        if (isActive) {
            this.updateIcons();
        }
    }

    public void identityBLEActivated(String id) {
        if (isActive) {
            this.updateIcons();
        }
    }

    public void identityBLEDeactivated(String id) {
        if (isActive) {
            this.updateIcons();
        }
    }

}
