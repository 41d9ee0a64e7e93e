package com.galneto.avi.hce.cardemulator.connection;

/**
 *
 * Inner Callback listener for the current state of being connected
 *
 * Contract between the class checking for connection status and the
 * activities that want to know about this state
 *
 */
public interface ConnectionManagerListener {
    /**
     * Method called in main thread of activity when the task
     * checking connection status updates
     * @param result true if connected to the internet
     */
    void connectionStatusUpdate(boolean result);
}
