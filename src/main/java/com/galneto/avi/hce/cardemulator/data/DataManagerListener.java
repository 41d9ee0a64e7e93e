package com.galneto.avi.hce.cardemulator.data;

/**
 * DataManager listener interface.
 */
public interface DataManagerListener {
    /**
     * Method that is called when the identity synchronization has completed.
     *
     * @param error error that occurred during synchronization
     */
    void identitiesSyncComplete(Throwable error);

    /**
     * Method that is called when the currently active BLE or NFC identity has been deleted.
     */
    void activeIdentityDeleted();

    /**
     * Method to get notified about the pending identities.
     *
     * @param pendingIdentitiesPresent Indicates if pending identities are present.
     */
    void pendingIdentitiesSynced(boolean pendingIdentitiesPresent);
}
