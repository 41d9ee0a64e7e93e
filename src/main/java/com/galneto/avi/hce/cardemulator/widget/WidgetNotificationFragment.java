/*
 * Shows the widget's layout as the content of a low-importance notification each time the fragment
 * starts. onCreate gets the notification manager and, on Android 8 and later, registers the
 * channel that the builder names. It has to run before displayNotification, which uses both.
 */
package com.galneto.avi.hce.cardemulator.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galneto.avi.hce.cardemulator.R;

public class WidgetNotificationFragment extends Fragment {
    private static final String WIDGET_NOTIFICATION_CHANNEL = "widget.notification";
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNotificationManager = NotificationManager.class.cast(getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
        // From Android 8 a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists adds no second channel, so calling
            // onCreate again is harmless.
            mNotificationManager.createNotificationChannel(new NotificationChannel(WIDGET_NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        displayNotification();
    }

    private void displayNotification() {
        final RemoteViews remoteViews = new RemoteViews(getActivity().getPackageName(), R.layout.widget_appwidget);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity(), WIDGET_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_asterisk_oranje).setContent(remoteViews);
        // The fixed id 100 means each start replaces the earlier notification instead of adding
        // another.
        mNotificationManager.notify(100, mBuilder.build());
    }
}
