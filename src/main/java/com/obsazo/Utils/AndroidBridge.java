/*
 * Static entry points that Unity calls for the clipboard, the camera roll, runtime permissions,
 * dialogs, file opening and the app version. Most methods pass UnityPlayer.currentActivity, plus a
 * UnityCallback built from a Unity object name and method name, on to ClipboardUtils, MiscUtils,
 * ViewUtils or FileUtils. Those classes do the work and answer Unity through that callback.
 * SetAndroidOBB instead writes two static fields on FileUtils, and the version getters query the
 * PackageManager directly.
 */
package com.obsazo.Utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obsazo.Utils.Callbacks.UnityCallback;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge {

	//Generic
	//region
	public static void GetClipboard (final String callbackObjectName, final String callbackMethodName) {

		ClipboardUtils.ReadFromClipboard(UnityPlayer.currentActivity, new UnityCallback(callbackObjectName, callbackMethodName));
	}

	public static void SetCliboardText(String label, String text) {

		ClipboardUtils.CopyToClipboard(UnityPlayer.currentActivity, label, text);
	}

	public static void TransferToCameraRoll(String pathToImage, final String callbackObjectName, final String callbackMethodName) {

		MiscUtils.TransferToCameraRoll(UnityPlayer.currentActivity, pathToImage, new UnityCallback( callbackObjectName,  callbackMethodName));
	}

	public static void RequestPermission(String permissions, final String callbackObjectName, final String callbackMethodName) {

		// Unity sends all permissions as one string split on "/", so
		// "android.permission.CAMERA/android.permission.RECORD_AUDIO" becomes a two-entry array
		// for MiscUtils.RequestPermission.
		MiscUtils.RequestPermission(UnityPlayer.currentActivity, permissions.split("/"), new UnityCallback( callbackObjectName,  callbackMethodName));
	}
	//endregion

	//GUI
	//region
	/**
	 * Pauses or resumes unity
	 * @param state the pause state passed on to the view utilities
	 */
	public static void PauseUnity(boolean state) {

		ViewUtils.PauseUnity(state);
	}

	public static void HidePopup() {

		ViewUtils.HidePopup();
	}

	public static void ShowTimePicker(String doneButtonText, String cancelButtontext, int currentHour, int currentMinute, boolean is24HourView, final String callbackObjectName, final String callbackMethodName) {

		ViewUtils.ShowTimePicker(UnityPlayer.currentActivity, doneButtonText, cancelButtontext, currentHour, currentMinute, is24HourView, new UnityCallback( callbackObjectName,  callbackMethodName));
	}

	public static void ShowDatePicker(String doneButtonText, String cancelButtontext, int defaultYear, int defaultMonth, int defaultDay, int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay, final String callbackObjectName, final String callbackMethodName) {

		ViewUtils.ShowDatePicker(UnityPlayer.currentActivity, doneButtonText, cancelButtontext, defaultYear, defaultMonth, defaultDay, minYear, minMonth, minDay, maxYear, maxMonth, maxDay, new UnityCallback( callbackObjectName,  callbackMethodName));
	}

	public static void ShowLoadingPopup(String title) {

		ViewUtils.ShowLoadingPopup(UnityPlayer.currentActivity, title);
	}

	public static void ShowPopup(String title, String message, String firstButtonText, String secondButtonText, final String callbackObjectName, final String callbackMethodName) {

		ViewUtils.ShowPopup(UnityPlayer.currentActivity, title, message, firstButtonText, secondButtonText, new UnityCallback( callbackObjectName,  callbackMethodName));
	}
	//endregion

	//Files
	//region
	public static void SetAndroidOBB(boolean _isOBB, String _dataPath) {

		FileUtils.isOBB = _isOBB;
		FileUtils.dataPath = _dataPath;
	}

	public static void OpenFile(String pathToFile, String type) {

		FileUtils.OpenFile(pathToFile, type, UnityPlayer.currentActivity);
	}
	//endregion

	public static String GetVersionName() {

		PackageInfo pInfo = null;
		try {
			// Flag 0 asks for no extra package details, since only the version fields are read.
			pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			return pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, the error is printed and an empty string is returned
			// instead of a name.
			return "";
		}
	}

	public static String GetVersionCode() {

		PackageInfo pInfo = null;
		try {
			pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			// The integer version code is returned as decimal text, for example 42 becomes "42",
			// so both getters give Unity a string.
			return String.valueOf(pInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
