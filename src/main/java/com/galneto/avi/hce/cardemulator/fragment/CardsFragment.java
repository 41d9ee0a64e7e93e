/*
 * Hosts the identity list and a fold-out detail panel for the selected identity, and connects
 * these view objects to a connection monitor and a data manager in onCreateView. The connection
 * manager reports through connectionStatusUpdate, which starts identity polling when connected;
 * sync results come back through identitiesSyncComplete and pendingIdentitiesSynced and are pushed
 * into the list. Selecting an identity unfolds the panel and deactivates the list, and
 * closeDetails reverses this when triggered by the home button, a back press or a local broadcast.
 * Both kinds of change end by telling every registered SyncableComponent to sync. onAttach must
 * run before onCreateView because the list object is created there.
 */
package com.galneto.avi.hce.cardemulator.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.VerificationActivity;
import com.galneto.avi.hce.cardemulator.WizardActivity;
import com.galneto.avi.hce.cardemulator.cardview.FoldableViewManager;
import com.galneto.avi.hce.cardemulator.cardview.FoldableViewManagerImpl;
import com.galneto.avi.hce.cardemulator.cardview.detail.CardDetailView;
import com.galneto.avi.hce.cardemulator.cardview.list.CardListView;
import com.galneto.avi.hce.cardemulator.cardview.list.CardListViewListener;
import com.galneto.avi.hce.cardemulator.connection.ConnectionManager;
import com.galneto.avi.hce.cardemulator.connection.ConnectionManagerImpl;
import com.galneto.avi.hce.cardemulator.connection.ConnectionManagerListener;
import com.galneto.avi.hce.cardemulator.data.DataManager;
import com.galneto.avi.hce.cardemulator.data.DataManagerImpl;
import com.galneto.avi.hce.cardemulator.data.DataManagerListener;
import com.galneto.avi.hce.cardemulator.layout.UnfoldableView;

import java.util.ArrayList;
import java.util.List;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.identity.Identity;

import timber.log.Timber;

public class CardsFragment extends Fragment implements ConnectionManagerListener, DataManagerListener, CardListViewListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Local broadcast action that closes the detail panel; mBroadcastReceiver only hears it
     * between onResume and onPause.
     */
    public static final String CLOSE_DETAILS = "close-details";

    /**
     * Filled by setSyncableComponents with the list and detail views, and walked by
     * syncComponents, so any view that must refresh after a change belongs here.
     */
    private List<SyncableComponent> syncableComponents = new ArrayList<>();
    private FoldableViewManager foldableView;
    private CardDetailView cardDetailView;
    private CardListView cardListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ConnectionManager connectionManager;
    private DataManager dataManager;
    /**
     * Application context taken in onCreate and handed to the data manager; starting
     * WizardActivity from it needs FLAG_ACTIVITY_NEW_TASK, which the redirect dialog adds.
     */
    private Context mContext;
    /**
     * The hosting activity, cast in onCreate; the cast throws ClassCastException if the activity
     * does not implement MainActivityCallbacks.
     */
    private MainActivityCallbacks mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here so the object exists before onCreateView sets its views and listener.
        cardListView = new CardListView(activity);
    }

    /**
     * Implemented by the hosting activity, which is told true when an identity's details open and
     * false when they close.
     */
    public interface MainActivityCallbacks {
        void onIdentitySelected(boolean identitySelected);
    }

    /**
     * A fold broadcast carrying true deactivates the list, while false closes details; false is
     * also the default when the extra is missing. The redirect action logs out and shows the
     * wizard dialog.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("onReceive: " + intent.getAction());
            if (intent.getAction().equals(FoldableViewManagerImpl.FOLDABLEVIEW_INTENT)) {
                final boolean unfolding = intent.getBooleanExtra(FoldableViewManagerImpl.FOLDABLE_VIEW_EXTRA, false);
                if (unfolding) {
                    cardListView.setActive(false);
                } else {
                    closeDetails();
                }
            } else if (intent.getAction().equals(DataManager.REDIRECT_INTENT)) {
                redirectUserToRegister();
            } else if (intent.getAction().equals(CLOSE_DETAILS)) {
                closeDetails();
            }
        }
    };

    /**
     * To sync the components that need synchronizing when there is a change in data
     */
    private void syncComponents() {
        // Null entries are skipped, so one unset component does not stop the others from syncing.
        for (SyncableComponent component : syncableComponents) {
            if (component != null) {
                component.sync();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate: ");
        // Needed for onOptionsItemSelected to be called, which lets the home button close details.
        setHasOptionsMenu(true);
        mContext = getActivity().getApplicationContext();
        mainActivity = (MainActivityCallbacks) getActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        // Home closes details and reports the item as handled; every other item goes to the
        // default handling and returns its result.
        if (id == android.R.id.home) {
            closeDetails();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cards, null);
        cardListView.setListView(ListView.class.cast(root.findViewById(R.id.cards_list_view)));
        cardListView.setInternetErrorView(RelativeLayout.class.cast(root.findViewById(R.id.internet_connection_error)));
        // The add button is looked up in the activity's layout, not in this fragment's root, so
        // the activity's view must already contain it when this runs.
        cardListView.setAddIdentitiyButton(FloatingActionButton.class.cast(getActivity().findViewById(R.id.fab)));
        cardListView.setCardListViewListener(this);
        foldableView = new FoldableViewManagerImpl(getActivity(),
                (UnfoldableView) root.findViewById(R.id.unfoldable_view),
                root.findViewById(R.id.touch_interceptor_view),
                root.findViewById(R.id.details_layout));
        // Built from the BLE and NFC containers and the QR image and message views of this root.
        this.cardDetailView = new CardDetailView(CardView.class.cast(root.findViewById(R.id.ble_container)), CardView.class.cast(root.findViewById(R.id.nfc_container)),
                View.class.cast(root.findViewById(R.id.qrcode_image)), TextView.class.cast(root.findViewById(R.id.qr_message)),
                getActivity());
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Both managers take this fragment as their listener, and those callbacks use cardListView
        // and swipeRefreshLayout, which are assigned above.
        connectionManager = new ConnectionManagerImpl(getActivity(), this);
        dataManager = new DataManagerImpl(mContext, this);
        setSyncableComponents();
        return root;
    }

    private void setSyncableComponents() {
        // Cleared first because onCreateView can run again for the same fragment; without this the
        // list would keep the views from the previous root as well.
        syncableComponents.clear();
        syncableComponents.add(cardListView);
        syncableComponents.add(cardDetailView);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FoldableViewManagerImpl.FOLDABLEVIEW_INTENT);
        filter.addAction(DataManager.REDIRECT_INTENT);
        filter.addAction(CLOSE_DETAILS);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mBroadcastReceiver, filter);
        // Redraws from current data on every resume and ends any leftover refresh spinner.
        refreshScreen();
        // Listen for internet connection changes and start/stop syncing device
        connectionManager.registerConnectionChangeListener();
        // Its result arrives in connectionStatusUpdate, where a live connection starts identity
        // polling.
        connectionManager.startCheckInternetTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause: ");
        // Polling stops here and the receiver is unregistered, so no list updates or broadcasts
        // are handled while paused.
        dataManager.stopPollingForIdentities();
        connectionManager.unregisterConnectionChangeListener();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart: ");
    }

    private void redirectUserToRegister() {
        // The user is logged out before the dialog appears. The dialog cannot be cancelled, so OK
        // is its only way out; it opens the wizard in a new task and finishes this activity.
        AlleTor.getExistingInstance().getUserService().logout();
        // Redirect user to WizardActivity
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.redirect_title)).
                setMessage(getString(R.string.redirect_message)).setCancelable(false).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mContext.startActivity(new Intent(mContext, WizardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                getActivity().finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void closeDetails() {
        // Undoes onIdentitySelected step by step: the activity is told nothing is selected, the
        // detail view is cleared, the panel folds, the list is re-enabled, and then all components
        // resync.
        mainActivity.onIdentitySelected(false);
        // Clean up the identity id and name in the detail view
        this.cardDetailView.setActive(null);
        foldableView.foldBack();
        this.cardListView.setActive(true);
        syncComponents();
    }

    @Override
    public void onAddIdentityButtonClicked() {
        // Clears the pending-identities indicator before leaving for verification.
        cardListView.setPendingIdentitiesStatus(false);
        startActivity(new Intent(getActivity(), VerificationActivity.class));
    }

    @Override
    public void onIdentitySelected(View view, int position, Identity identity) {
        mainActivity.onIdentitySelected(true);
        ((AppCompatActivity) getActivity()).setTitle(identity.name);
        this.cardListView.setActive(false);
        // The tapped view must be a CardView, because it is cast here and kept as the card the
        // panel folds back to.
        this.foldableView.setLastOpened((CardView) view);
        this.foldableView.unfold(view);
        // Update the identity id and name on the detail view
        this.cardDetailView.setActive(identity);
        syncComponents();
    }

    @Override
    public void connectionStatusUpdate(boolean isConnected) {
        if (isConnected) {
            // Only a live connection starts polling.
            dataManager.startPollingForIdentities();
        } else {
            // Sync should be paused, and internet error view show
            cardListView.setConnectionStatus(new ConnectionTimedOutException());
        }
    }

    @Override
    public void identitiesSyncComplete(Throwable e) {
        // The error, or null, goes to the list as is; refreshScreen then also stops any spinner
        // that onRefresh started.
        cardListView.setConnectionStatus(e);
        refreshScreen();
    }

    @Override
    public void pendingIdentitiesSynced(boolean pendingIdentityChanged) {
        // Only the list is synced here; the detail view is left as it is.
        cardListView.setPendingIdentitiesStatus(pendingIdentityChanged);
        cardListView.sync();
    }

    public void refreshScreen() {
        // The spinner is turned off before the adapter reloads and the components sync.
        swipeRefreshLayout.setRefreshing(false);
        cardListView.refreshAdapter();
        syncComponents();
    }

    /**
     * Lets the activity route back presses: when the panel is open it closes details and returns
     * true, and otherwise returns false so the activity handles the press.
     */
    public boolean handlesOnBackPress() {
        if (this.foldableView.isOpened()) {
            closeDetails();
            return true;
        }
        return false;
    }

    @Override
    public void activeIdentityDeleted() {
        // Folds the panel back and shows a dialog whose OK button only dismisses it.
        foldableView.foldBack();
        // Show dialog which explains the active identity was deleted
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_identity_deleted_title))
                .setMessage(getString(R.string.dialog_identity_deleted_text))
                .setPositiveButton(getString(R.string.button_ok), null)
                .show();
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until refreshScreen runs, which identitiesSyncComplete and onResume
        // call.
        swipeRefreshLayout.setRefreshing(true);
        dataManager.refreshIdentities();
    }
}
