package com.galneto.avi.hce.cardemulator.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Implementation of the {@link ConnectionManager} interface to check for availability
 * of an internet connection as well as register callbacks to those changes
 */
public class ConnectionManagerImpl implements ConnectionManager {
    private static final String CONNECTIVITY_CHANGE_EVENT = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Milliseconds (10 seconds); applied to the connect phase only.
     */
    private static final int URL_CONNECT_TIMEOUT = 10000;

    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // on connection state change, fire off the InternetTask
            new ConnectionManagerImpl.InternetTask().execute();
        }
    };

    private Context mContext;
    private ConnectionManagerListener mListener;
    private String mHostUrl;

    /**
     * Constructor with just the context, without a listener registerConnectionChangeListener throws.
     *
     * @param context
     */
    public ConnectionManagerImpl(Context context) {
        // Without a listener, registerConnectionChangeListener throws and InternetTask results are
        // dropped.
        mContext = context;
    }

    /**
     * Constructor with call back Listener parameter as a param, the host url stays null.
     * The connection check is done based on "https://www.google.com", or on the system property
     * "connection.check.url" when it is set
     *
     * @param context
     * @param listener
     */
    public ConnectionManagerImpl(Context context, ConnectionManagerListener listener) {
        this(context);
        mListener = listener;
    }

    /**
     * Primary Constructor with context, call back listener and specific host url as parameters. The connection check is done based on
     * the string host url parameter.
     *
     * @param context
     * @param hostUrl
     * @param listener
     */
    public ConnectionManagerImpl(Context context, String hostUrl, ConnectionManagerListener listener) {
        this(context, listener);
        // A null or empty host URL falls back to the default in hasActiveInternetConnection.
        mHostUrl = hostUrl;
    }

    /**
     * Static method to check if Mobile phone's network is available (is on and can get a connection)
     * Note: This method does not verify if there is an active connection to the internet. For that use {@link #hasActiveInternetConnection}
     *
     * @param context Application context
     * @return true if network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Method to check if application is actually connected to the internet by trying to
     * connect to the mHostUrl passed as a parameter in the constructor
     *
     * @return true if the url answers with response code 200
     */
    public boolean hasActiveInternetConnection() {
        // Performs blocking network I/O, so it must not run on the UI thread; InternetTask calls
        // it from doInBackground.
        boolean hasConnectionToUrl = false;
        // With no network, false is returned without any request.
        if (isNetworkAvailable(mContext)) {
            final String urlToUse = mHostUrl != null && !mHostUrl.isEmpty() ? mHostUrl : System.getProperty("connection.check.url", "https://www.google.com");
            try {
                URL url = new URL(urlToUse);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                // Asks the server to close the connection after this single check.
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(URL_CONNECT_TIMEOUT);
                urlc.connect();
                // Only status 200 counts; any other status, such as 204 or an unfollowed redirect,
                // means not connected.
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    hasConnectionToUrl = true;
                }
            } catch (IOException e) {
                Timber.e("Error checking internet connection", e);
            }
        }
        return hasConnectionToUrl;
    }

    @Override
    public void startCheckInternetTask() {
        new ConnectionManagerImpl.InternetTask().execute();
    }

    @Override
    public void registerConnectionChangeListener() throws IllegalStateException {
        // Fails fast, because without a listener connectivity changes would trigger checks whose
        // results go nowhere.
        if (mListener == null) {
            throw new IllegalStateException("no callback listener for status updates passed in constructor");
        }
        final IntentFilter filter = new IntentFilter(CONNECTIVITY_CHANGE_EVENT);
        mContext.registerReceiver(mConnectionReceiver, filter);
    }

    @Override
    public void unregisterConnectionChangeListener() {
        // Call only after registerConnectionChangeListener; Android throws when unregistering a
        // receiver that is not registered.
        mContext.unregisterReceiver(mConnectionReceiver);
    }


    /**
     * Async task to check if the host is reachable via
     * {@link ConnectionManagerImpl#hasActiveInternetConnection()}
     */
    private class InternetTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return hasActiveInternetConnection();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so the listener may touch views directly.
            if (mListener != null) {
                mListener.connectionStatusUpdate(result);
            }
        }
    }
}
