/*
 * Answers a reader's identity exchange after SELECT of its fixed AID. A read-record command
 * returns the active UUID, converted by HexUtils.hexToBytes, followed by SW_OK. An
 * identity-request command returns ChallengeResponder's answer. A verify command checks the
 * reader's reply and, on success, broadcasts NFC_IDENTIFICATION_COMPLETE. Any other command gets
 * SW_UNKNOWN_ERROR, which makes CustomHostAdpuService drop this handler.
 */
package alletor.nedapaccess.com.nfc.impl.apdu;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.crypto.DiversifiedKeyStorage;
import alletor.nedapaccess.com.crypto.HexUtils;
import alletor.nedapaccess.com.nfc.impl.ChallengeResponder;
import alletor.nedapaccess.com.sdk.R;

public final class IdentityApduHandler extends BaseApduHandler {
    private static final byte[] readRecordApdu = new byte[] { (byte)0, (byte) 0xB2, (byte)1, (byte)12, (byte)0 };
    private static final byte[] identityRequestApdu = new byte[] { (byte)0x80, (byte)0xAF, (byte)0, (byte)0 };
    private static final byte[] verifyChallengeApdu = new byte[] { (byte)0x80, (byte)0xAF, (byte)1, (byte)0 };
    protected final byte[] identityResponse;
    private ChallengeResponder challengeResponder = new ChallengeResponder();

    public IdentityApduHandler(Context context) {
        super(context, ByteBuffer.allocate(7).put((byte) 0xA0).put((byte)0).put((byte)0).put((byte)7).put((byte)0x15).put((byte)16).put((byte)1).array());

        // This is built once at construction, so a later activation is not reflected until a new
        // handler is created.
        byte[] uuidBytes = HexUtils.hexToBytes(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_active_nfc_uuid), ""));
        ByteBuffer buffer = ByteBuffer.allocate(uuidBytes.length + 2);
        buffer.put(uuidBytes);
        buffer.put(SW_OK);
        this.identityResponse = buffer.array();
    }

    public final byte[] process(byte[] apdu) {
        if(Arrays.equals(this.selectApdu, apdu)) {
            return SW_OK;
        } else if(Arrays.equals(readRecordApdu, apdu)) {
            return this.identityResponse;
        } else if(apdu.length < 5) {
            return SW_UNKNOWN_ERROR;
        } else {
            // Only the four header bytes pick the command, and byte 4 is skipped. The key is
            // reloaded for each such command, so it matches the latest stored key.
            byte[] header = Arrays.copyOf(apdu, 4);
            String key = DiversifiedKeyStorage.loadKey(this.context, "nfc");
            this.challengeResponder.setKey(key);
            if(Arrays.equals(identityRequestApdu, header)) {
                // Bytes 5 to 12 form the 8-byte challenge. copyOfRange pads a shorter command with
                // zeros: a 10-byte command gives 5 data bytes and 3 zeros.
                byte[] challenge = Arrays.copyOfRange(apdu, 5, 13);
                return this.challengeResponder.buildChallenge(challenge);
            } else if(Arrays.equals(verifyChallengeApdu, header)) {
                byte[] response = Arrays.copyOfRange(apdu, 5, apdu.length);
                if(this.challengeResponder.verifyResponse(response)) {
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(MaceBroadcasts.NFC_IDENTIFICATION_COMPLETE));
                    return SW_OK;
                } else {
                    return SW_UNKNOWN_ERROR;
                }
            } else {
                return SW_UNKNOWN_ERROR;
            }
        }
    }
}
