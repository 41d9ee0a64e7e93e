/*
 * Handles widget configuration without asking the user anything. onCreate reads the widget id from
 * the launching intent, and onStart draws the widget once, returns RESULT_OK with that id, and
 * finishes.
 */
package com.galneto.avi.hce.cardemulator.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AppWidgetConfigureActivity extends AppCompatActivity {
    private int mAppWidgetId;
    private AppWidgetManager mManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the result to CANCELED.
        setResult(RESULT_CANCELED);

        mManager = AppWidgetManager.getInstance(this);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, mAppWidgetId keeps Java's default of 0 rather than INVALID_APPWIDGET_ID.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When a configure activity is declared, the host does not send the first update itself,
        // so the widget is drawn here before success is reported.
        MaceWidgetProvider.onUpdate(this, mManager, mAppWidgetId);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
