package alletor.nedapaccess.com.identity;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.LoginRequiredException;

public interface IdentityService {
    /**
     * Gets the list of Identity objects of the user.
     */
    Future<List<Identity>> getIdentities();

    /**
     * Get an Identity for the specified UUID
     *
     * @param uuid - The location uuid (of the identity).
     */
    Future<Identity> getIdentity(String uuid);

    /**
     * Synchronises the current identities with MACE server.
     */
    Future<Void> synchronizeIdentities() throws LoginRequiredException;

    /**
     * Check whether there are identities pending synchronisation.
     *
     * @return true if pending identities, false if not.
     */
    Future<Boolean> checkForPendingIdentities() throws LoginRequiredException;

    /**
     * Fetches the company logo for the given location uuid
     *
     * @param identityUuid - The location uuid (of the identity)
     * @param mode - Render mode
     * @return - The image as a Bitmap
     * @throws InvalidArgumentException if an argument is missing or invalid
     * @throws LoginRequiredException   the user needs to log in again
     */
    Future<Bitmap> getIdentityLogo(String identityUuid, int mode) throws InvalidArgumentException,
            LoginRequiredException;

    /**
     * Validates the identity with the given uuid.
     */
    Future<Void> validateIdentity(String identityUuid) throws LoginRequiredException;

}
