package alletor.nedapaccess.com;

/**
 * <p>
 * Class <code>MaceBroadcasts</code> holds constants which represent Actions or Extras of the broadcast Intents
 * sent by {@link AlleTor} to indicate that the underlying services are changing state.
 * </p>
 */
public class MaceBroadcasts {

	/**
	 * Receivers match these action strings exactly, so changing a value stops any receiver that
	 * filters on the old string from matching. Actions share the "AlleTor.broadcast." prefix.
	 */
	public static final String IDENTITY_REVOKED = "AlleTor.broadcast.identity.revoked";
	public static final String OFFLINE_IDENTITY_DISABLED = "AlleTor.broadcast.offline.identity.disabled";
	public static final String BLE_READER_DETECTED = "AlleTor.broadcast.ble.reader.detected";
	/**
	 * Extra key under which a reader is passed.
	 */
	public static final String EXTRA_READER = "AlleTor.broadcast.extra.reader";
	public static final String BLE_MANUAL_ACTIVATED = "AlleTor.broadcast.ble.manual.activated";
	public static final String BLE_MANUAL_DEACTIVATED = "AlleTor.broadcast.ble.manual.deactivated";
	public static final String BLE_AUTOMATIC_ACTIVATED = "AlleTor.broadcast.ble.automatic.activated";
	public static final String BLE_AUTOMATIC_DEACTIVATED = "AlleTor.broadcast.ble.automatic.deactivated";
	public static final String BLE_IDENTIFICATION_COMPLETE = "AlleTor.broadcast.ble.identification.complete";
	public static final String BLE_NOT_ENABLED = "AlleTor.broadcast.ble.not.enabled";
	public static final String BLE_NOT_SUPPORTED = "AlleTor.broadcast.ble.not.supported";
	/**
	 * Extra key under which an identity is passed.
	 */
	public static final String EXTRA_IDENTITY = "AlleTor.broadcast.extra.identity";
	public static final String LOCATION_PERMISSION_REQUIRED = "AlleTor.broadcast.location.permission.required";
	public static final String LOCATION_NOT_ENABLED = "AlleTor.broadcast.location.not.enabled";
	public static final String NFC_IDENTITY_DEACTIVATED = "AlleTor.broadcast.nfc.identity.deactivated";
	public static final String NFC_IDENTITY_ACTIVATED = "AlleTor.broadcast.nfc.identity.activated";
	public static final String NFC_IDENTIFICATION_COMPLETE = "AlleTor.broadcast.nfc.identification.complete";
	public static final String NFC_NOT_ENABLED = "AlleTor.broadcast.nfc.not.enabled";
	public static final String NFC_NOT_SUPPORTED = "AlleTor.broadcast.nfc.not.supported";
	/**
	 * These two values leave out the "broadcast" segment the other actions use, so compare them by
	 * constant rather than by prefix.
	 */
	public static final String USER_AUTHENTICATION_NOT_ENABLED = "AlleTor.user.authentication.not.enabled";
	public static final String USER_AUTHENTICATION_REQUIRED = "AlleTor.user.authentication.required";
}
