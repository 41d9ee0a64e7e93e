/*
 * Application object that sets up the AlleTor instance and decides how each Bluetooth reader
 * access request is granted. When createNotification is called with a reader's device address, the
 * app either authorizes at once (no secure lock screen), opens AuthenticationActivity (some
 * activity is started), or returns a notification (no activity started). The started-activity
 * list, kept by the lifecycle callbacks, is the shared state that picks between the last two
 * cases. Dismissing that notification fires a broadcast that denies the reader, and three
 * MaceBroadcasts actions on the local bus are shown as toasts.
 */
package com.galneto.avi.hce.cardemulator.app;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.galneto.avi.hce.cardemulator.AuthenticationActivity;
import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.util.FontUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.MaceEnvironment;
import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.ble.BLEReaderAccessNotificationBuilder;

public class MaceApp extends Application implements BLEReaderAccessNotificationBuilder, Application.ActivityLifecycleCallbacks {

    /**
     * Channel id used both by the channel created in onCreate and by the notification builder; on
     * Android O and later the two must match for the notification to be shown.
     */
    public static final String AUTHENTICATION_NOTIFICATION_CHANNEL = "authentication.notification";
    public static final String NOTIFICATION_DELETED_ACTION = "com.galneto.avi.hce.cardemulator.NOTIFICATION_DELETED";
    /**
     * Intent extra key that carries the reader's device address to AuthenticationActivity and to
     * the deletion broadcast.
     */
    public static final String AUTHENTICATION_READER_ADDRESS = "authentication_device_address";

    private final NotificationDeletedReceiver notificationDeletedReceiver = new NotificationDeletedReceiver();
    /**
     * Activities between onActivityStarted and onActivityStopped; an empty list means no activity
     * is visible, which routes a request to a notification instead of a screen.
     */
    private final List<Activity> activeActivities = new CopyOnWriteArrayList<>();
    private final MaceUIBroadcastReceiver maceUIBroadcastReceiver = new MaceUIBroadcastReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        FontUtils.load(this, "Rg");
        //TODO: enter a valid runtime key
        AlleTor.createNewInstance(MaceEnvironment.PRODUCTION, this, this, false, "MACE-API-KEY");
        // Registered in onCreate so the started-activity list is correct from the first activity
        // onward.
        registerActivityLifecycleCallbacks(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUTHENTICATION_NOTIFICATION_CHANNEL,
                    getString(R.string.authenticate_title), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Registered with the system rather than the local manager, because the delete
        // PendingIntent is sent by the notification system, which LocalBroadcastManager cannot
        // receive.
        registerReceiver(notificationDeletedReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MaceBroadcasts.NFC_NOT_SUPPORTED);
        intentFilter.addAction(MaceBroadcasts.BLE_NOT_SUPPORTED);
        intentFilter.addAction(MaceBroadcasts.USER_AUTHENTICATION_NOT_ENABLED);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // These three actions arrive only through LocalBroadcastManager, so only senders in this
        // process reach this receiver.
        localBroadcastManager.registerReceiver(maceUIBroadcastReceiver, intentFilter);
    }

    @Override
    public void onTerminate() {
        this.unregisterActivityLifecycleCallbacks(this);
        this.unregisterReceiver(notificationDeletedReceiver);
        super.onTerminate();
    }

    //this method is called whenever the MACE SDK wants to perform access over Bluetooth Low Energy
    //it's up to the app to determine the way the user wants to get access (a notification, a simple dialog or automatic access)
    @Override
    public Notification createNotification(String deviceAddress){

        Notification notification = null;

        // Without a secure lock screen, or below Lollipop, the user cannot be confirmed, so the
        // reader is authorized straight away and null is returned, meaning no notification.
        if(!canAuthenticate()){
            //user is not able to authenticate, so give permission by default
            AlleTor.getExistingInstance().getBLEService().readerAccessAuthorized(deviceAddress);
        } else {
            if(!appInBackground()){
                Intent intent = new Intent(this, AuthenticationActivity.class);
                intent.putExtra(AUTHENTICATION_READER_ADDRESS, deviceAddress);
                // Needed because startActivity is called from the Application context, which has
                // no task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // Only this branch returns a non-null notification; it is handed back to the
                // caller.
                notification = buildNotification(deviceAddress);
            }
        }

        return notification;
    }

    @Override
    public int notifcationId() {
        // Returns 1 for every call, whatever the device address.
        return 1;
    }

    private boolean canAuthenticate() {
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // True only when a PIN, pattern, password or similar secure lock is set; a swipe-only
            // lock screen counts as not secure.
            return (km.isKeyguardSecure());
        }
        return false;
    }

    private boolean appInBackground() {
        // Counts activities that are started but not stopped. When switching from one activity to
        // another, the next one starts before the previous one stops, so the list does not drop to
        // zero in between.
        return activeActivities.size() == 0;
    }

    private Notification buildNotification(String deviceAddress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AUTHENTICATION_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_asterisk_oranje)
                .setContentTitle(getString(R.string.authenticate_title))
                .setContentText(getString(R.string.authenticate_message));

        Intent resultIntent = new Intent(this, AuthenticationActivity.class);
        resultIntent.putExtra(AUTHENTICATION_READER_ADDRESS, deviceAddress);

        Intent notificationDeleted = new Intent(NOTIFICATION_DELETED_ACTION);
        notificationDeleted.putExtra(AUTHENTICATION_READER_ADDRESS, deviceAddress);

        // With request code 1 and FLAG_UPDATE_CURRENT, a later request replaces the extras of the
        // existing pending broadcast. Only the newest device address is denied on dismissal.
        PendingIntent deletedIntent = PendingIntent.getBroadcast(this, 1, notificationDeleted, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(deletedIntent);

        // Request code 0 keeps this PendingIntent separate from the deletion one; tapping the
        // notification opens AuthenticationActivity with the address.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //empty body without implementation
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The copy-on-write list accepts these writes while createNotification reads its size.
        activeActivities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //empty body without implementation
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //empty body without implementation
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Removes the first matching entry; if one activity had been added twice, one copy stays
        // until it stops again.
        activeActivities.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //empty body without implementation
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //empty body without implementation
    }

    private class NotificationDeletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NOTIFICATION_DELETED_ACTION.equals(intent.getAction())) {
                String deviceAddress = intent.getStringExtra(AUTHENTICATION_READER_ADDRESS);
                // A broadcast without the address extra is ignored, so no reader is denied.
                if (deviceAddress != null) {
                    AlleTor.getExistingInstance().getBLEService().readerAccessDenied(deviceAddress);
                }
            }
        }
    }

    private class MaceUIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action other than the three matched below passes through with no effect.
            switch (action){
                case MaceBroadcasts.NFC_NOT_SUPPORTED:
                    nfcNotSupported();
                    break;
                case MaceBroadcasts.BLE_NOT_SUPPORTED:
                    bleNotSupported();
                    break;
                case MaceBroadcasts.USER_AUTHENTICATION_NOT_ENABLED:
                    userAuthenticationNotEnabled();
                    break;
            }
        }
    }

    /**
     * Each toast uses the application context, so it shows whether or not an activity is visible.
     */
    public void nfcNotSupported(){
        Toast.makeText(this, getString(R.string.nfc_not_supported),
                Toast.LENGTH_SHORT).show();
    }

    private void bleNotSupported(){
        Toast.makeText(this, getString(R.string.ble_not_supported),
                Toast.LENGTH_SHORT).show();
    }

    private void userAuthenticationNotEnabled(){
        Toast.makeText(this, getString(R.string.authentication_not_enabled),
                Toast.LENGTH_SHORT).show();
    }
}
