/*
 * Wraps the inherited createChallengeResponse and checkResponse in final public methods, leaving
 * Codec's encrypt and verify to subclasses.
 */
package alletor.nedapaccess.com.crypto;

public abstract class ChallengeResponder extends BaseChallengeResponder implements Codec {

    public final byte[] buildChallenge(byte[] plainText) {
        return createChallengeResponse(plainText);
    }

    public final boolean verifyResponse(byte[] encryptedMsg) {
        return checkResponse(encryptedMsg);
    }
}
