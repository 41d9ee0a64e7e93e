package com.galneto.avi.hce.cardemulator.connection;

/**
 * Interface contract for a checker on Internet connection
 */
public interface ConnectionManager {
	/**
	 * Starts an a-synchronous task that checks internet connectivity and updates a listener when ready
	 */
	void startCheckInternetTask();

	/**
	 * Registers a connection state change listener. Does not start the a-synchronous task,
	 *
	 * @throws java.lang.IllegalStateException when no callback listener is passed in constructor.
	 */
	void registerConnectionChangeListener() throws IllegalStateException;

	/**
	 * Unregisters the connection state change listener
	 */
	void unregisterConnectionChangeListener();
}
