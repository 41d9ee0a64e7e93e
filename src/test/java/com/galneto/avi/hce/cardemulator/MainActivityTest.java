/*
 * Drives MainActivity and the screens it opens under Robolectric against a MaceServer started once
 * for the class, covering the launch redirect, card sync and adding by code, the unfolding details
 * with the QR code, session renewal and failed login, NFC switching, and cards closed by
 * revocation, offline expiry or server deletion. Each test signs up a fresh address through
 * MaceTestSupport.signUp, seeds pending identities on the server, and then waits with until, which
 * advances the main looper's clock so animations and posted callbacks run. Network presence is
 * switched through the shadow ConnectivityManager: with none, the connectivity check makes no
 * request and the error banner shows; restoring it and pausing and resuming the activity starts
 * the sync poll. The server field is replaced mid-test by an empty server on the same port, so
 * @AfterClass stops whichever instance is current.
 */
package com.galneto.avi.hce.cardemulator;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.fragment.CardsFragment;
import com.galneto.avi.hce.cardemulator.layout.UnfoldableView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.nfc.NFCService;
import alletor.nedapaccess.com.storage.AuthenticationManager;
import stubs.mace.MaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 4, 5, 6 and 7: the launcher, the cards screen and its sync, adding a card by code, the
 * unfolding details and the QR screen, and job 8's identity switch, against the MACE stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned by expiredSessionLogsInAgainAndFailedLoginSendsToWizard; tests running after it
     * get the new, empty server on the same port.
     */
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
    public void launcherOpensWizardWithoutStoredUser() {
        // Only create runs: with no stored user, MainActivity finishes itself in onCreate and
        // starts the wizard.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals(WizardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardsSyncAddByCodeDetailsAndQrCode() throws Exception {
        MaceTestSupport.signUp("cards@example.com", "secret1");
        // This pending card exists only on the server until its code is entered below, so the
        // first sync still shows one card.
        server.addPendingIdentity("cards@example.com", "AB1234", "Office");
        // With a network, the connectivity check reaches the stand-in and the poll's first tick syncs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.cards_list_view);
        View fab = main.findViewById(R.id.fab);
        // Waits for both the single card from sign-up and the add button, without relying on which
        // appears first.
        until(() -> list.getChildCount() == 1 && fab.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.internet_connection_error).getVisibility());
        Identity identity = (Identity) list.getItemAtPosition(0);
        View card = list.getChildAt(0);
        assertEquals(identity.name, text(card, android.R.id.text1));
        // The human-readable number shown on the card is ten characters long.
        assertEquals(10, text(card, android.R.id.text2).length());
        assertEquals(identity.humanReadable, text(card, android.R.id.text2));
        // The cast fails if the left bar's background stops being a plain ColorDrawable.
        assertEquals(Color.parseColor("#E8630A"), ((ColorDrawable) card.findViewById(R.id.left_bar).getBackground()).getColor());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 100 must be posted, and on the next line its channel must exist, as Android
        // requires channels from API 26 on.
        assertNotNull("widget notification", shadowOf(notifications).getNotification(100));
        assertNotNull("its channel", notifications.getNotificationChannel(shadowOf(notifications).getNotification(100).getChannelId()));
        for (Class<?> screen : new Class<?>[]{AboutActivity.class, PasswordResetActivity.class}) {
            // Each started intent is taken from the queue before the next click, so the two checks
            // never see each other's intents.
            shadowOf(main).clickMenuItem(screen == AboutActivity.class ? R.id.action_about : R.id.action_password_reset);
            assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Add by code: a malformed code is refused on the spot, a valid one adds the card.
        fab.performClick();
        // Robolectric records started activities without launching them, so the FAB's intent is
        // built into its own activity here.
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText code = verification.findViewById(R.id.txt_verification);
        code.setText("abcdef");
        verification.findViewById(R.id.btn_confirm).performClick();
        assertEquals(verification.getString(R.string.validation_code_error), ShadowToast.getTextOfLatestToast());
        // abcdef is refused locally: the toast appears and no progress dialog exists, showing
        // nothing was sent.
        assertNull("no progress dialog: nothing sent", ShadowDialog.getLatestDialog());
        code.setText("AB1234");
        verification.findViewById(R.id.btn_confirm).performClick();
        until(verification::isFinishing);
        // Pausing and resuming makes MainActivity reload its cards, picking up the one just
        // verified.
        controller.pause().resume();
        until(() -> list.getChildCount() == 2);
        // The first row's view must be reused when the list grows from one to two rows, not
        // inflated again.
        assertSame("the card's view is used again", card, list.getChildAt(0));

        // Details: tapping the card unfolds them with the QR code; back folds them again.
        card = list.getChildAt(0);
        // Read again because the reload replaced the adapter's items.
        identity = (Identity) list.getItemAtPosition(0);
        card.findViewById(R.id.card_container).performClick();
        UnfoldableView unfoldable = main.findViewById(R.id.unfoldable_view);
        ImageView qr = main.findViewById(R.id.qrcode_image);
        // The QR drawable is set asynchronously, so the unfold state, details and title are
        // checked only once it is present.
        until(() -> qr.getDrawable() != null);
        assertTrue(unfoldable.isUnfolded());
        assertEquals(View.VISIBLE, main.findViewById(R.id.details_layout).getVisibility());
        assertEquals(identity.name, main.getTitle().toString());

        qr.performClick();
        QrCodeActivity qrScreen = Robolectric.buildActivity(QrCodeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView big = qrScreen.findViewById(R.id.qr_code);
        until(() -> big.getDrawable() != null && big.getVisibility() == View.VISIBLE);
        assertEquals(identity.name, qrScreen.getTitle().toString());
        // The full-size QR bitmap is decoded with ZXing and must hold MACE: followed by the card's
        // uuid.
        assertEquals("MACE:" + identity.uuid, decode(((BitmapDrawable) big.getDrawable()).getBitmap()));

        // The first back press only folds the details and restores the app title; only the second
        // one finishes the activity.
        main.onBackPressed();
        until(() -> main.findViewById(R.id.details_layout).getVisibility() == View.INVISIBLE);
        assertFalse(unfoldable.isUnfolded());
        assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredSessionLogsInAgainAndFailedLoginSendsToWizard() throws Exception {
        // Disconnecting first makes MainActivity start with the error banner; signUp still reaches
        // the server through the SDK.
        MaceTestSupport.disconnectNetwork();
        MaceTestSupport.signUp("session@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = main.findViewById(R.id.internet_connection_error);
        // A height above zero means layout has run, which the position check below needs.
        until(() -> error.getVisibility() == View.VISIBLE && error.getHeight() > 0);
        int[] banner = new int[2];
        int[] list = new int[2];
        error.getLocationInWindow(banner);
        main.findViewById(R.id.cards_list_view).getLocationInWindow(list);
        // Compares window y coordinates: with the banner at y 100 and 48 high, the list must start
        // at y 148 or further down.
        assertTrue("the list starts below the banner", list[1] >= banner[1] + error.getHeight());

        server.expireSessions();
        // After every session is expired, a manual refresh makes the app log in again with the
        // stored credentials; the banner turning GONE marks the round as done.
        cards(main).onRefresh();
        until(() -> error.getVisibility() == View.GONE);
        // checkForPendingIdentities succeeding through the SDK shows the renewed session was
        // stored; false means nothing is pending.
        assertFalse("the new session works", MaceTestSupport.await(
                AlleTor.getExistingInstance().getIdentityService().checkForPendingIdentities()));

        // A server that no longer knows the account refuses the stored credentials.
        int port = URI.create(server.url()).getPort();
        // An empty server on the same port keeps the app's stored URL valid while the account no
        // longer exists.
        server.stop();
        server = new MaceServer("MACE-API-KEY");
        server.start(port);
        cards(main).onRefresh();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // the failed round is over, so another refresh runs and redirects again
        cards(main).onRefresh();
        // Waiting for a dialog other than first tells the second round's redirect apart from the
        // first.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.redirect_title), shadowOf(dialog).getTitle().toString());
        // Confirming finishes MainActivity and starts the wizard, whose intent is recorded on the
        // application's shadow.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(WizardActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingNfcAsksAndRevokedExpiredOrDeletedCardsCloseWithDialogs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Makes the shadow device report host card emulation and an enabled NFC adapter, as the
        // NFC switch below expects.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        // Kept so the network can be restored at the end; until then the app makes no connectivity
        // request.
        NetworkInfo network = MaceTestSupport.disconnectNetwork();
        MaceTestSupport.signUp("paths@example.com", "secret1");
        server.addPendingIdentity("paths@example.com", "CD5678", "Garage");
        AlleTor sdk = AlleTor.getExistingInstance();
        // Validating the pending card directly through the SDK makes the list start with two cards
        // without the verification screen.
        MaceTestSupport.await(sdk.getIdentityService().validateIdentity("CD5678"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.cards_list_view);
        View details = main.findViewById(R.id.details_layout);
        NFCService nfc = sdk.getNFCService();
        until(() -> list.getChildCount() == 2);
        String first = ((Identity) list.getItemAtPosition(0)).uuid;
        String second = ((Identity) list.getItemAtPosition(1)).uuid;

        // Job 8: NFC for the first card at once; for the second only after asking. Home folds.
        open(main, 0);
        // No card is active yet, so this switch happens without a dialog.
        main.findViewById(R.id.nfc_container).performClick();
        until(() -> first.equals(nfc.getActiveNFCIdentityUUID()));
        // The home menu item folds the details just as back does.
        shadowOf(main).clickMenuItem(android.R.id.home);
        until(() -> details.getVisibility() == View.INVISIBLE);
        open(main, 1);
        main.findViewById(R.id.nfc_container).performClick();
        // With a card already active, switching asks first; the positive button confirms.
        dialog(main.getString(R.string.nfc_switch_msg)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> second.equals(nfc.getActiveNFCIdentityUUID()));
        shadowOf(main).clickMenuItem(android.R.id.home);
        until(() -> details.getVisibility() == View.INVISIBLE);

        // Job 6: a revoked card, and a card whose offline time runs out while open, close with a dialog.
        List<Identity> stored = MaceTestSupport.await(sdk.getIdentityService().getIdentities());
        // Writes the changed identities straight to local storage, so the app sees them without
        // any server change.
        AuthenticationManager store = new AuthenticationManager(context, false);
        // A revocation time one second in the past makes the first card count as revoked when next
        // opened.
        stored.get(0).automaticRevocationTime = System.currentTimeMillis() - 1000;
        store.storeIdentities(stored);
        open(main, 0);
        dialog(main.getString(R.string.identity_revoked)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the revoked card also removes it from the list, leaving one row.
        until(() -> details.getVisibility() == View.INVISIBLE && list.getChildCount() == 1);
        open(main, 0);
        // lastSynchronised of 0 puts the last sync at the epoch, so the open card's offline time
        // has run out; pause and resume make the app check again.
        stored.get(1).lastSynchronised = 0L;
        store.storeIdentities(stored);
        controller.pause().resume();
        dialog(main.getString(R.string.identity_sync_required)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> details.getVisibility() == View.INVISIBLE);

        // Job 4: back on the network, the check starts the poll, whose first tick syncs at once; the
        // server dropped the active NFC card, so NFC goes off with a dialog. (The 60 s repeat runs on
        // wall-clock time.)
        server.revokeIdentities("paths@example.com");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        controller.pause().resume();
        // The server revoked every identity, including the active NFC one; this only waits for the
        // deletion dialog, pressing no button.
        dialog(main.getString(R.string.dialog_identity_deleted_text));
        // NFC is already off by the time the dialog is showing.
        assertNull(nfc.getActiveNFCIdentityUUID());
        until(() -> list.getChildCount() == 0);
        controller.pause();
    }

    /**
     * Taps the row at the position, which must be laid out or getChildAt returns null, then waits
     * for the unfold to finish.
     */
    private static void open(MainActivity main, int position) throws InterruptedException {
        ((ListView) main.findViewById(R.id.cards_list_view)).getChildAt(position).findViewById(R.id.card_container).performClick();
        until(((UnfoldableView) main.findViewById(R.id.unfoldable_view))::isUnfolded);
    }

    /**
     * Waits for a showing dialog with the message.
     */
    private static AlertDialog dialog(String message) throws InterruptedException {
        // isShowing and the message are checked, not just existence, because an earlier dialog
        // stays the latest until a new one appears.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CardsFragment cards(MainActivity main) {
        // The cards screen is the fragment in fragment_container; tests call its onRefresh
        // directly in place of a swipe.
        return (CardsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Copies the bitmap's ARGB pixels for ZXing's luminance source; QRCodeReader throws if it
        // finds no code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Runs the main looper, frames and animations included, until the condition holds.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Each pass advances the main looper's clock by 100 ms so animations and delayed posts
        // progress, and sleeps so SDK background threads can work; fails after 20 seconds of wall
        // time.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
