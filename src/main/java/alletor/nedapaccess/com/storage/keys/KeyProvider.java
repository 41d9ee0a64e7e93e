/*
 * Supplies a secret key through a Future, with initialize and fail hooks.
 */
package alletor.nedapaccess.com.storage.keys;

import java.util.concurrent.Future;

import javax.crypto.SecretKey;

public interface KeyProvider {

    void initialize();

    void fail(Exception e);

    Future<SecretKey> requestKey();

}
