package com.galneto.avi.hce.cardemulator.data;

/**
 * Interface to main data manager.
 * <p>
 * Contains methods for updating and getting the data necessary for the functioning of our application.
 */
public interface DataManager {
    /**
     * Action of the local broadcast sent when the user has to be sent to the login page; receivers
     * must register for exactly this string.
     */
    String REDIRECT_INTENT = "redirect-user-broadcast";

    /**
     * Refreshes cached identities. If a synchronisation is already in progress don't start a new one.
     */
    void refreshIdentities();

    /**
     * Starts polling for the identities.
     */
    void startPollingForIdentities();

    /**
     * Stops polling for the identities.
     */
    void stopPollingForIdentities();

    /**
     * Indicates that the pending identities are successfully synchronised.
     *
     * @param pendingIdentitiesPresent Indicates if there are pending identities.
     */
    void pendingIdentitiesSynced(boolean pendingIdentitiesPresent);
}
