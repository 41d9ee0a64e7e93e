/*
 * Drives the about screen, the password reset screen and the widget configuration under
 * Robolectric, against one MaceServer that the class starts before Robolectric creates the app and
 * stops after all its tests. The first two tests register and log in through
 * MaceTestSupport.signUp before building their activity, since both screens show the stored user.
 * Asynchronous work is settled by idling the main looper, in MaceTestSupport.waitFor or await. The
 * widget test needs no server: it binds a widget id in the shadow AppWidgetManager, runs the
 * configure activity, and checks both the result it returns and the view the provider draws.
 */
package com.galneto.avi.hce.cardemulator;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.widget.AppWidgetConfigureActivity;
import com.galneto.avi.hce.cardemulator.widget.MaceWidgetProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutionException;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.user.UserService;
import stubs.mace.MaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 11 to 13: the about screen, the password reset screen against the MACE stand-in, and the
 * home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutResetWidgetTest {

    private static MaceServer server;

    @BeforeClass
    public static void startServer() {
        // Starts on a free port and sets the mace.endpoint and connection.check.url system
        // properties to its URL.
        server = MaceTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aboutShowsVersionAndUser() throws Exception {
        MaceTestSupport.signUp("about@example.com", "secret1");
        Activity activity = Robolectric.setupActivity(AboutActivity.class);
        // Lets callbacks posted during setup run before the text views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Version: 1.0", text(activity, R.id.text_version));
        assertEquals("User: about@example.com", text(activity, R.id.text_username));
    }

    @Test
    public void resetIsReceivedAndItsErrorsAreShown() throws Exception {
        String email = "reset@example.com";
        MaceTestSupport.signUp(email, "secret1");
        Activity activity = Robolectric.setupActivity(PasswordResetActivity.class);
        // The reset screen is prefilled with the address that signUp logged in.
        assertEquals(email, text(activity, R.id.password_reset_username));

        activity.findViewById(R.id.button_confirm_password_reset).performClick();
        // The click starts the reset request; waitFor idles the looper until the activity
        // finishes, failing after 10 seconds, after which the server must have counted one request
        // and the success toast must be the latest.
        MaceTestSupport.waitFor(activity::isFinishing);
        assertEquals(1, server.resetRequests(email));
        assertEquals(activity.getString(R.string.password_reset_sent), ShadowToast.getTextOfLatestToast());

        // The stand-in answers 429 after three requests for an address.
        UserService users = AlleTor.getExistingInstance().getUserService();
        // Two direct SDK calls bring the count to three, so the next request through the screen is
        // the fourth.
        MaceTestSupport.await(users.resetPassword(email));
        MaceTestSupport.await(users.resetPassword(email));
        Activity again = Robolectric.setupActivity(PasswordResetActivity.class);
        again.findViewById(R.id.button_confirm_password_reset).performClick();
        // The refusal is shown as an alert dialog, not a toast, so the wait is for a dialog to
        // exist.
        MaceTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(again.getString(R.string.password_reset_too_many_requests),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused fourth request is still counted by the server.
        assertEquals(4, server.resetRequests(email));

        // An address the server does not know.
        try {
            // await rethrows the failed future's ExecutionException, whose cause carries the SDK's
            // error for an unknown address.
            MaceTestSupport.await(users.resetPassword("nobody@example.com"));
            // Reached only if the reset for the unknown address succeeded.
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof InvalidArgumentException);
        }
    }

    @Test
    public void configuringTheWidgetReturnsItsIdAndDrawsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Any id works as long as the same one is used in the intent and in getViewFor; binding
        // ties it to MaceWidgetProvider.
        widgets.bindAppWidgetId(7, new ComponentName(app, MaceWidgetProvider.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // setup runs the whole create, start and resume cycle, and the configure activity must set
        // its result during it without any user input.
        ShadowActivity activity = shadowOf(
                Robolectric.buildActivity(AppWidgetConfigureActivity.class, configure).setup().get());
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        // The default of -1 makes a missing extra fail the comparison instead of matching.
        assertEquals(7, activity.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The widget is drawn and opens the app when tapped.
        View view = widgets.getViewFor(7);
        assertNotNull(view);
        // No activity started the app here, so the started intent is read from the application's
        // shadow.
        view.findViewById(R.id.widget_button).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Casts the found view to TextView; a ClassCastException means the id belongs to another view
     * type.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
