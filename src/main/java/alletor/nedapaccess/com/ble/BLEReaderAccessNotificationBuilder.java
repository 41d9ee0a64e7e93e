package alletor.nedapaccess.com.ble;

import android.app.Notification;

/**
 * Decides how a reader access request is shown; a null notification leaves answering the request
 * to the app.
 */
public interface BLEReaderAccessNotificationBuilder {

    /**
     * Create a notification for giving an authorizing / denying access to a reader.
     * The address of the reader to identify the reader is supplied.
     *
     * @param readerAddress Address of the reader requesting authorization
     * @return The Notification to display. null means its handled by the app
     */
    Notification createNotification(String readerAddress);

    /**
     * Id used to show the notification.
     */
    int notifcationId();
}
