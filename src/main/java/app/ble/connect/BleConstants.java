package app.ble.connect;

/**
 * Build constants.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public final class BleConstants {

	/**
	 * Whether this is a debug build.
	 */
	public static final boolean DEBUG = false;
	/**
	 * Current build type
	 */
	public static final String BUILD_TYPE = "release";

	/**
	 * Library package name
	 */
	public static final String PACKAGE_PREFIX = "com.norterix.ble";
}
