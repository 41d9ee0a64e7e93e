/*
 * Walks the registration wizard through its new-user and existing-user branches under Robolectric,
 * against a MaceServer started once for the class. startWizard passes the intro and picks a branch
 * from the list; after that every text entry and Next click is followed by settle, which advances
 * the main looper's clock so page changes and field validation run. Next is asserted enabled
 * before each click, so the tests also catch a page that blocks progress, and server replies are
 * awaited with until. The failure test stops the server and restarts it on the same port in a
 * finally block, so later tests still reach it.
 */
package com.galneto.avi.hce.cardemulator;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.user.RegistrationInformation;
import stubs.mace.MaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 and 3: signing up and logging in through the registration wizard, against the MACE
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    private static MaceServer server;

    @BeforeClass
    public static void startServer() {
        server = MaceTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signUpStoresUserAndIdentitiesAndOpensCards() throws Exception {
        Activity wizard = startWizard(R.string.option_new_user);

        type(wizard, R.id.firstName, "Ada");
        // Next stays disabled while any field on the page is empty.
        assertFalse("next with an empty last name", next(wizard).isEnabled());
        type(wizard, R.id.lastName, "Lovelace");
        clickNext(wizard);

        type(wizard, R.id.email, "ada@example.com");
        type(wizard, R.id.password, "secret1");
        assertFalse("next with an empty confirmation", next(wizard).isEnabled());
        type(wizard, R.id.confirmPassword, "secret1");
        clickNext(wizard);

        // Registration, login and identity sync run asynchronously; Next turns enabled again on
        // the last page, labelled as the finish button, once they are done.
        until(() -> next(wizard).isEnabled());
        assertEquals(wizard.getString(R.string.button_finish), next(wizard).getText().toString());
        assertEquals("ada@example.com", AlleTor.getExistingInstance().getUserService().getUsername());
        // At least one identity was synced for the new user.
        assertFalse(MaceTestSupport.await(AlleTor.getExistingInstance().getIdentityService().getIdentities()).isEmpty());

        // Finish closes the wizard and starts MainActivity.
        clickNext(wizard);
        assertTrue(wizard.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void existingUserLogsIn() throws Exception {
        // Registered directly through the SDK, so only the login branch goes through the wizard.
        register("grace@example.com", "secret2");
        Activity wizard = startWizard(R.string.option_existing_user);

        type(wizard, R.id.email, "grace@example.com");
        assertFalse("next with an empty password", next(wizard).isEnabled());
        type(wizard, R.id.password, "secret2");
        clickNext(wizard);

        until(() -> next(wizard).isEnabled());
        assertEquals("grace@example.com", AlleTor.getExistingInstance().getUserService().getUsername());
        clickNext(wizard);
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenEmailWrongPasswordAndNoConnectionShowTheirErrors() throws Exception {
        register("taken@example.com", "secret3");

        Activity signUp = startWizard(R.string.option_new_user);
        type(signUp, R.id.firstName, "Ada");
        type(signUp, R.id.lastName, "Lovelace");
        clickNext(signUp);
        type(signUp, R.id.email, "taken@example.com");
        type(signUp, R.id.password, "other");
        type(signUp, R.id.confirmPassword, "other");
        clickNext(signUp);
        // The failure text is the process label and the server's reason, separated by a blank
        // line.
        assertFailure(signUp, signUp.getString(R.string.label_process_registration_failed) + "\n\n"
                + signUp.getString(R.string.error_username_already_exists));

        Activity login = startWizard(R.string.option_existing_user);
        type(login, R.id.email, "taken@example.com");
        type(login, R.id.password, "wrong");
        clickNext(login);
        assertFailure(login, login.getString(R.string.label_process_login_failed) + "\n\n"
                + login.getString(R.string.error_username_password));
        // After both failures no username is stored in the SDK.
        assertNull(AlleTor.getExistingInstance().getUserService().getUsername());

        // Server gone, so the connectivity check against it fails too: going back and on again tries
        // once more and says so.
        int port = java.net.URI.create(server.url()).getPort();
        server.stop();
        try {
            // Going back and on again repeats the attempt, now with no server and no connectivity;
            // the expected label here is the registration one.
            login.findViewById(R.id.prev_button).performClick();
            settle();
            clickNext(login);
            assertFailure(login, login.getString(R.string.label_process_registration_failed) + "\n\n"
                    + login.getString(R.string.label_process_no_internet));
        } finally {
            server.start(port);
        }
    }

    /**
     * Opens the wizard, goes past the intro and picks the branch.
     */
    private static Activity startWizard(int choice) {
        Activity wizard = Robolectric.setupActivity(WizardActivity.class);
        settle();
        clickNext(wizard);
        // Next stays disabled until a branch is picked.
        assertFalse("next before a choice", next(wizard).isEnabled());
        ListView choices = wizard.findViewById(android.R.id.list);
        // The item is found by its displayed text, so its position in the list does not matter.
        shadowOf(choices).performItemClick(shadowOf(choices).findIndexOfItemContainingText(wizard.getString(choice)));
        clickNext(wizard);
        return wizard;
    }

    private static void register(String email, String password) throws Exception {
        RegistrationInformation registration = new RegistrationInformation();
        registration.firstName = "Test";
        registration.lastName = "User";
        registration.emailAddress = email;
        registration.password = password;
        MaceTestSupport.await(AlleTor.getExistingInstance().getUserService().register(registration));
    }

    private static void assertFailure(Activity wizard, String expected) throws InterruptedException {
        TextView failed = wizard.findViewById(R.id.registrationFailed);
        // Waits for the exact failure text, then checks it is visible and that Next stays
        // disabled.
        until(() -> expected.equals(failed.getText().toString()));
        assertTrue(failed.isShown());
        assertFalse(next(wizard).isEnabled());
    }

    private static Button next(Activity wizard) {
        return wizard.findViewById(R.id.next_button);
    }

    private static void clickNext(Activity wizard) {
        // A disabled Next fails here with a message instead of the click silently doing nothing.
        assertTrue("next enabled", next(wizard).isEnabled());
        next(wizard).performClick();
        settle();
    }

    private static void type(Activity wizard, int field, String text) {
        ((EditText) wizard.findViewById(field)).setText(text);
        settle();
    }

    /**
     * Runs the main looper, frames included.
     */
    private static void settle() {
        // Advances the main looper's clock by 500 ms, so posts and frame callbacks due within that
        // span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Settles and sleeps each pass so background threads can answer; fails after 20 seconds of
        // wall time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            settle();
            Thread.sleep(20);
        }
    }
}
