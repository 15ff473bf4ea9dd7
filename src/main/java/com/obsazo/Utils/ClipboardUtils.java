package com.obsazo.Utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.obsazo.Utils.Callbacks.GenericCallback;

/**
 * Plain text clipboard access. Unity calls from its own thread, so the clipboard is used on the UI
 * thread.
 */
public class ClipboardUtils {

	/**
	 * Calls back with the clipboard's text, or "" when it holds none.
	 */
	public static void ReadFromClipboard(final Activity activity, final GenericCallback callback) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				CharSequence text = null;
				if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
					text = clipboard.getPrimaryClip().getItemAt(0).getText();
				}
				callback.callBack(text == null ? "" : text.toString());
			}
		});
	}

	public static void CopyToClipboard(final Activity activity, final String label, final String text) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
			}
		});
	}
}
