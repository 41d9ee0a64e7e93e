/*
 * For each widget id the system asks to update, builds RemoteViews from widget_appwidget whose
 * button opens MainActivity through a PendingIntent, and hands them to the AppWidgetManager. The
 * static overload does the work for one id, and the override only loops over the ids it is given.
 */
package com.galneto.avi.hce.cardemulator.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.galneto.avi.hce.cardemulator.MainActivity;
import com.galneto.avi.hce.cardemulator.R;

/**
 * Home-screen widget: a button that opens the app.
 */
public class MaceWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            onUpdate(context, appWidgetManager, appWidgetId);
        }
    }

    static void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        // Every widget id uses request code 0 and the same intent, so all widgets get the same
        // click action.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_appwidget);
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
