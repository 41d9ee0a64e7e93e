/*
 * Answers a reader's challenge and checks its finish message, each framed by a one-byte marker in
 * front of the payload. Both methods depend on the key and nonce inherited from
 * ChallengeResponder, and leave the cryptographic work to its buildChallenge and verifyResponse.
 */
package alletor.nedapaccess.com.ble.impl.challenge;

import java.util.Arrays;

import alletor.nedapaccess.com.crypto.ChallengeResponder;
import alletor.nedapaccess.com.crypto.HexUtils;

/**
 * Subclass that deals with the handling of the response and verifying the finish responses that are sent from the reader.
 */
public final class ChallengeHandler
		extends ChallengeResponder {
	@Override
	public final byte[] encrypt(byte[] challengeMessage)
	{
		byte[] response = null;

		new StringBuilder("ChallengeMessage: ").append(HexUtils.bytesToHex(challengeMessage));

		byte requestRSC = HexUtils.hexToBytes("41")[0];

		// Reading index 0 needs at least one byte; with a different marker or no key the method
		// returns null instead of throwing.
		if (challengeMessage[0] == requestRSC && this.key != null)
		{
			challengeMessage = Arrays.copyOfRange(challengeMessage, 1, challengeMessage.length);
			byte responseRSC = HexUtils.hexToBytes("42")[0];

			byte[] dataToSend = buildChallenge(challengeMessage);
			// The response is the response marker followed by the built payload, so it is one byte
			// longer than the payload.
			response = new byte[dataToSend.length + 1];
			response[0] = responseRSC;
			System.arraycopy(dataToSend, 0, response, 1, dataToSend.length);

			new StringBuilder("Response message:").append(HexUtils.bytesToHex(response));
		}
		return response;
	}

	@Override
	public final boolean verify(byte[] finishMessage)
	{
		new StringBuilder("Finish message:").append(HexUtils.bytesToHex(finishMessage));

		boolean validResult = false;

		byte finishRSC = HexUtils.hexToBytes("43")[0];

		// A wrong marker, a missing key or a missing nonce gives false without calling
		// verifyResponse.
		if (finishMessage[0] == finishRSC && this.key != null && this.nonce != null)
		{
			byte[] challengeResponseMessage = Arrays.copyOfRange(finishMessage, 1, finishMessage.length);

			validResult = verifyResponse(challengeResponseMessage);
		}
		return validResult;
	}
}
