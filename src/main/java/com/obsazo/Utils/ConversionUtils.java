package com.obsazo.Utils;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

/**
 * Turns values into the text Unity receives.
 */
public class ConversionUtils {

	/**
	 * Two lowercase hex digits per byte, the same form the Bluetooth code uses.
	 */
	public static String BytesToString(byte[] bytes) {

		return BKBluetoothLEUtils.BytesToString(bytes);
	}

	/**
	 * Joins the elements with "/", the form in which Unity hands lists in.
	 */
	public static String ArrayToString(Object[] array) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append("/");
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}
}
