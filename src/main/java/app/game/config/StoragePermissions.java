package app.game.config;

import app.compat.DeviceCompat;

/**
 * The permission that reading the device's music needs: READ_MEDIA_AUDIO from API 33, before it
 * READ_EXTERNAL_STORAGE.
 */
public final class StoragePermissions {
	/**
	 * Chosen once, when the class loads; API 33 is Android 13, which split media reads into
	 * per-type permissions.
	 */
	public static final String storagePermission = DeviceCompat.API_LEVEL >= 33
			? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
}
