/*
 * Holds process-wide static state with no initialisation of its own. The URL and string fields
 * stay null, and RESOURCES_SIZE stays 0, until loading code fills them. The enums fix the mapping
 * between the store's int codes and ResponseCode that BillingService and the native game rely on.
 */
package com.dorsafen.squids;

/**
 * Values shared by the download screen and the purchases: the download-screen strings and the archive
 * URLs read from the assets at first start, and the store's answer codes.
 */
public class Consts {
	// the four asset archives, in the order they are installed
	public enum ASSETS_TYPE { SOUNDS, MAPS, SPRITES, CHATTERS }

	// the store's answer codes, declared in the order of their int values
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// the int value of a response code, as the native game reads it
		public static int valueOf(ResponseCode pCode){
			// Unlike the enum's built-in valueOf(String), which looks up a name, this overload
			// maps a constant to its ordinal: RESULT_ITEM_UNAVAILABLE gives 4. BillingService maps
			// the other way with values()[code], so inserting or moving a constant changes both
			// directions.
			return pCode.ordinal();
		}
	}

	public enum PurchaseState { PURCHASED, CANCELED }

	// archive URLs and the space they need in MB (assets/downloadSDUrls.txt)
	public static String ASSETS_SOUNDS_URL;
	public static String ASSETS_MAPS_URL;
	public static String ASSETS_SPRITES_URL;
	public static String ASSETS_CHATTERS_URL;
	public static int RESOURCES_SIZE;

	// download screen strings (assets/<language>.lproj/downloadmanager.strings)
	public static String download_update;
	public static String download_error;
	public static String download_complete;
	public static String copy_update;
	public static String copy_error;
	public static String copy_complete;
	public static String storage_path_error;
	public static String network_error;
	public static String install_state_error;
	public static String no_wifi_download_title;
	public static String no_wifi_download_desc;
	public static String cancel_button;
	public static String quit_button;
	public static String wifisettings_button;
}
