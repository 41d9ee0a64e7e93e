/*
 * Adapts BaseChallengeResponder to the identity APDU exchange. Both operations need a key set
 * through the base class first; without one, buildChallenge returns null and verifyResponse
 * returns false.
 */
package alletor.nedapaccess.com.nfc.impl;

import alletor.nedapaccess.com.crypto.BaseChallengeResponder;
import alletor.nedapaccess.com.crypto.HexUtils;

public final class ChallengeResponder extends BaseChallengeResponder {
    private static final byte[] challengePrefix = new byte[] { (byte)0x90, (byte)0xAF };

    @Override
    public final byte[] buildChallenge(byte[] challenge) {
        new StringBuilder("ChallengeMessage: ").append(HexUtils.bytesToHex(challenge));
        // The reply is the computed challenge response followed by the two challengePrefix bytes,
        // which are appended rather than prepended.
        return this.key != null ? HexUtils.concat(createChallengeResponse(challenge), challengePrefix) : null;
    }

    @Override
    public final boolean verifyResponse(byte[] response) {
        return this.key != null && checkResponse(response);
    }
}
