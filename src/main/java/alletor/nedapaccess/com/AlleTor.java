package alletor.nedapaccess.com;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import alletor.nedapaccess.com.api.ApiClient;
import alletor.nedapaccess.com.ble.BLEReaderAccessNotificationBuilder;
import alletor.nedapaccess.com.ble.BLEService;
import alletor.nedapaccess.com.ble.impl.BleServiceImpl;
import alletor.nedapaccess.com.exception.NoExistingInstanceException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.IdentityService;
import alletor.nedapaccess.com.identity.impl.IdentityServiceImpl;
import alletor.nedapaccess.com.nfc.NFCService;
import alletor.nedapaccess.com.nfc.impl.NfcServiceImpl;
import alletor.nedapaccess.com.qr.QRService;
import alletor.nedapaccess.com.qr.impl.QRCodeProvider;
import alletor.nedapaccess.com.storage.AuthenticationManager;
import alletor.nedapaccess.com.user.UserService;
import alletor.nedapaccess.com.user.impl.UserServiceImpl;

/**
 * <p>
 * The <code>AlleTor</code> is the starting point when integrating MACE functionality into an Android Application.
 * The AlleTor manages all services. To obtain a reference use {@link #getExistingInstance()} which
 * returns a Singleton instance of the Mace SDK. To create an instance use
 * {@link #createNewInstance(MaceEnvironment, Application, BLEReaderAccessNotificationBuilder, boolean, String)}.
 * </p>
 */
public class AlleTor {
	/**
	 * Holds the most recently created instance. Each createNewInstance call replaces it, and
	 * getExistingInstance returns the newest one.
	 */
	private static AlleTor instance = null;

	private final BLEService bleService;
	private final IdentityService identityService;
	private final NFCService nfcService;
	private final QRService qrService;
	private final UserService userService;
	private final AuthenticationManager authentication;


	/**
	 * <p>
	 * Create a new AlleTor instance and store it as the Singleton instance.
	 * </p>
	 *
	 * @param maceEnvironment                    The backend environment to use.
	 * @param application                        Android Application
	 * @param bleReaderAccessNotificationBuilder {@link BLEReaderAccessNotificationBuilder} for the notification used by the BLE service
	 * @param useSecureStorage                   - use secure storage?
	 * @param clientToken                        - client token passed to the API client.
	 * @return MACE Client SDK
	 */
	public static AlleTor createNewInstance( final MaceEnvironment maceEnvironment,
											final Application application,
											BLEReaderAccessNotificationBuilder bleReaderAccessNotificationBuilder,
											boolean useSecureStorage,
											String clientToken ) {
		// The static field is assigned before returning, so later getExistingInstance calls see
		// this instance.
		return instance = new AlleTor( maceEnvironment, application, bleReaderAccessNotificationBuilder, useSecureStorage, clientToken );
	}

	/**
	 * <p>
	 *     Return the AlleTor instance created by:
	 *     {@link #createNewInstance(MaceEnvironment, Application, BLEReaderAccessNotificationBuilder, boolean, String)}
	 * </p>
	 *
	 * @return AlleTor
	 */
	public static AlleTor getExistingInstance() {
		// Throws until createNewInstance has run at least once.
		if ( instance == null ) {
			throw new NoExistingInstanceException();
		}
		return instance;
	}

	@SuppressWarnings("ConstantConditions")
	private AlleTor( final MaceEnvironment maceEnvironment,
					 final Application application,
					 BLEReaderAccessNotificationBuilder bleReaderAccessNotificationBuilder,
					 final boolean useSecureStorage,
					 final String clientToken
	) {
		Context context = application.getApplicationContext();
		final ApiClient apiClient = new ApiClient( maceEnvironment.getEndpointUrl(), context, clientToken );
		authentication = new AuthenticationManager( context, useSecureStorage );
		// ANDROID_ID identifies this device to the user and identity services. The same value is
		// passed to both.
		final String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

		// Built before the identity service because IdentityServiceImpl takes the user service as
		// a dependency.
		userService = new UserServiceImpl( apiClient, authentication, androidId );

		final String versionName = Build.VERSION.RELEASE;
		// Device description in the form manufacturer/model/device
		final String deviceName = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE;
		identityService = new IdentityServiceImpl( apiClient, authentication, userService, androidId, versionName, deviceName, context );

		// The QR, NFC and BLE services require the concrete IdentityServiceImpl. These casts hold
		// only while identityService is created as that type above.
		qrService = new QRCodeProvider( context, (IdentityServiceImpl) identityService );

		nfcService = new NfcServiceImpl( (IdentityServiceImpl) identityService, application );

		bleService = new BleServiceImpl( application, context, (IdentityServiceImpl) identityService, bleReaderAccessNotificationBuilder );

		((UserServiceImpl) userService).nfcService = nfcService;
		((UserServiceImpl) userService).bleService = bleService;
	}

	/**
	 * @return {@link BLEService}
	 */
	public BLEService getBLEService() {
		return bleService;
	}

	/**
	 * @return {@link IdentityService}
	 */
	public IdentityService getIdentityService() {
		return identityService;
	}

	/**
	 * @return {@link NFCService}
	 */
	public NFCService getNFCService() {
		return nfcService;
	}

	/**
	 * @return {@link QRService}
	 */
	public QRService getQrService() {
		return qrService;
	}

	/**
	 * @return {@link UserService}
	 */
	public UserService getUserService() {
		return userService;
	}

	/**
	 * Signals that user authentication has finished successfully.
	 */
	public void userAuthenticationComplete() {
		// Forwards to the callback held by AuthenticationManager. If no callback is set, this
		// throws NullPointerException.
		authentication.authenticationCallback.onSuccess();
	}

	/**
	 * Signals that user authentication was not successful.
	 */
	public void userAuthenticationFailed() {
		// A failure is reported to the same callback as a SecureStorageException.
		authentication.authenticationCallback.onError( new SecureStorageException() );
	}
}
