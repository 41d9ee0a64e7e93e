/*
 * Runs card emulation under Robolectric with host card emulation and the NFC adapter switched on
 * in shadows, feeding the APDUs of an NfcReader to CustomHostAdpuService.processCommandApdu
 * through tap. Before each test a new account signs up, the network is cut, the first card is
 * taken, and a receiver records NFC and identity-state broadcasts. Tests activate NFC through
 * MainActivity or NFCService and check the status words the service answers with. They also check
 * that deactivation, by the user or by the check for revoked or offline-expired identities, clears
 * the active uuid and leaves an empty key stored under nfc.
 */
package alletor.nedapaccess.com.nfc;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.galneto.avi.hce.cardemulator.MainActivity;
import com.galneto.avi.hce.cardemulator.MaceTestSupport;
import com.galneto.avi.hce.cardemulator.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.crypto.DiversifiedKeyStorage;
import alletor.nedapaccess.com.identity.Identity;
import alletor.nedapaccess.com.identity.impl.IdentityServiceImpl;
import alletor.nedapaccess.com.nfc.impl.NfcServiceImpl;
import alletor.nedapaccess.com.nfc.impl.apdu.CustomHostAdpuService;
import alletor.nedapaccess.com.storage.AuthenticationManager;
import stubs.mace.MaceServer;
import stubs.nfc.NfcReader;

import static com.galneto.avi.hce.cardemulator.MaceTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: card emulation against the NFC reader stand-in, with the identity from the MACE stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * 90 00 is the ISO 7816 success status and 6F 00 its status for an error with no precise
     * diagnosis; the service ends its answers with one of these.
     */
    private static final byte[] OK = {(byte) 0x90, 0};
    private static final byte[] ERROR = {0x6F, 0};
    private static MaceServer server;
    /**
     * Counts sign-ups across the class, so each test gets a new address.
     */
    private static int accounts;
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private Context context;
    private NFCService nfc;
    private Identity identity;

    @BeforeClass
    public static void startServer() {
        server = MaceTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test: host card emulation and the adapter are switched on before sign-up,
     * so NFC activation finds them available.
     */
    @Before
    public void signUpWithNfcEnabled() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        MaceTestSupport.signUp("nfc" + (++accounts) + "@example.com", "Secret-123");
        MaceTestSupport.disconnectNetwork();
        nfc = AlleTor.getExistingInstance().getNFCService();
        identity = await(AlleTor.getExistingInstance().getIdentityService().getIdentities()).get(0);
        IntentFilter filter = new IntentFilter(MaceBroadcasts.NFC_IDENTIFICATION_COMPLETE);
        filter.addAction(MaceBroadcasts.NFC_IDENTITY_ACTIVATED);
        filter.addAction(MaceBroadcasts.NFC_IDENTITY_DEACTIVATED);
        filter.addAction(MaceBroadcasts.IDENTITY_REVOKED);
        filter.addAction(MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void nfcToggleLetsTheReaderIdentifyAndTogglingAgainClearsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaceTestSupport.waitFor(() -> ((ListView) activity.findViewById(R.id.cards_list_view)).getChildCount() > 0);
        ((ListView) activity.findViewById(R.id.cards_list_view)).getChildAt(0).findViewById(R.id.card_container).performClick();
        activity.findViewById(R.id.nfc_container).performClick();
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.NFC_IDENTITY_ACTIVATED));
        assertEquals(identity.uuid, nfc.getActiveNFCIdentityUUID());

        NfcReader reader = new NfcReader(identity.key);
        // A tap against a freshly set up service must end in 90 00, after which the reader holds
        // the card's uuid and has verified the phone.
        assertArrayEquals(OK, tap(reader, Robolectric.setupService(CustomHostAdpuService.class)));
        assertTrue(identity.uuid.equalsIgnoreCase(reader.uuid));
        assertTrue(reader.phoneVerified);
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.NFC_IDENTIFICATION_COMPLETE));

        activity.findViewById(R.id.nfc_container).performClick();
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.NFC_IDENTITY_DEACTIVATED));
        assertNull(nfc.getActiveNFCIdentityUUID());
        // Deactivation leaves an empty string stored under nfc rather than removing it, so loadKey
        // returns empty, not null.
        assertEquals("", DiversifiedKeyStorage.loadKey(context, "nfc"));
    }

    /**
     * Checks that a wrong reader key, a command before any select, a select of another AID, and a
     * tap with no active identity each get no identification.
     */
    @Test
    public void wrongKeyOrNoActiveIdentityGetsNoIdentification() throws Exception {
        await(nfc.activateNFC(identity.uuid));
        CustomHostAdpuService service = Robolectric.setupService(CustomHostAdpuService.class);
        // The reader's proof made with another key is refused.
        NfcReader wrongKey = new NfcReader("000102030405060708090A0B0C0D0E0F");
        assertArrayEquals(ERROR, tap(wrongKey, service));
        assertFalse(wrongKey.phoneVerified);
        // A command before the select, or a select of another AID, is refused.
        assertArrayEquals(ERROR, service.processCommandApdu(new byte[]{0, (byte) 0xB2, 1, 12, 0}, null));
        assertArrayEquals(ERROR, service.processCommandApdu(new byte[]{0, (byte) 0xA4, 4, 0, 1, 0x42}, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcasts.contains(MaceBroadcasts.NFC_IDENTIFICATION_COMPLETE));

        // Without an active identity there is no key, so the challenge gets no answer, in the
        // session that had the key too.
        nfc.deactivateNFC();
        // The answer is null rather than ERROR because the service has no key, and the same
        // service object that had the key is reused.
        assertNull(tap(new NfcReader(identity.key), service));
    }

    /**
     * Sets the revocation time one second in the past, then restores it and pushes the last sync
     * one second past maxOfflineUsage; each case must deactivate NFC and broadcast its own reason.
     */
    @Test
    public void periodicCheckDeactivatesRevokedAndOfflineExpiredIdentities() throws Exception {
        await(nfc.activateNFC(identity.uuid));
        Long revocation = identity.automaticRevocationTime;
        identity.automaticRevocationTime = System.currentTimeMillis() - 1000;
        assertDeactivatedWith(MaceBroadcasts.IDENTITY_REVOKED);

        identity.automaticRevocationTime = revocation;
        // The restored identity is stored before reactivation, so the next activation does not
        // meet the revoked record.
        storeIdentity();
        await(nfc.activateNFC(identity.uuid));
        // maxOfflineUsage is taken in seconds: with a limit of 3600 the last sync is set 3601000
        // ms back, one second past the limit.
        identity.lastSynchronised = System.currentTimeMillis() - (identity.maxOfflineUsage + 1) * 1000L;
        assertDeactivatedWith(MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
    }

    /**
     * Stores the changed identity, then lets the check run as it does when the service starts.
     */
    private void assertDeactivatedWith(String reason) {
        broadcasts.clear();
        storeIdentity();
        // Building a new NfcServiceImpl runs its startup check against the stored identity; the
        // object is not kept because only its broadcasts and storage changes are checked.
        new NfcServiceImpl((IdentityServiceImpl) AlleTor.getExistingInstance().getIdentityService(), (Application) context);
        MaceTestSupport.waitFor(() -> broadcasts.contains(MaceBroadcasts.NFC_IDENTITY_DEACTIVATED));
        assertTrue(broadcasts.contains(reason));
        assertNull(nfc.getActiveNFCIdentityUUID());
        assertEquals("", DiversifiedKeyStorage.loadKey(context, "nfc"));
    }

    private void storeIdentity() {
        // Writes the changed in-memory identity to storage, where the startup check reads it.
        new AuthenticationManager(context, false).storeIdentities(Collections.singletonList(identity));
    }

    /**
     * Hands each APDU the reader sends to the service with null extras and returns whatever the
     * reader's tap returns.
     */
    private static byte[] tap(NfcReader reader, CustomHostAdpuService service) throws Exception {
        return reader.tap(apdu -> service.processCommandApdu(apdu, null));
    }
}
