package com.galneto.avi.hce.cardemulator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.mace.MaceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the README says: the MACE stand-in on 127.0.0.1 (port from -Dmace.port, 0 for a
 * free one; pending identities from -Dmace.seed), Robolectric as the Android host creating MaceApp,
 * then the launcher activity, following the screens it opens, and prints what each shows.
 * Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static MaceServer server;

    /**
     * Runs before Robolectric creates MaceApp, so the SDK it creates is pointed at the stand-in.
     */
    @BeforeClass
    public static void startServer() {
        server = new MaceServer("MACE-API-KEY");
        String seed = System.getProperty("mace.seed");
        if (seed != null) {
            server.seed(java.nio.file.Paths.get(seed));
        }
        MaceTestSupport.startServer(server, Integer.getInteger("mace.port", 0));
    }

    @Test
    public void start() {
        System.out.println("MACE stand-in at " + server.url());
        Intent next = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        while (next != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(next), next).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            next = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
