/*
 * Tests AndroidBridge and the ViewUtils helpers under Robolectric with a Unity activity running.
 * Messages that AndroidBridge sends to Unity receivers are read back through AndroidHost.messages,
 * and last() picks the newest one. Dialogs are driven through ShadowDialog and permission requests
 * are answered through AndroidHost.answerPermission. One test registers LegacyMediaStore as the
 * media store so that inserts into the camera roll succeed and can be inspected.
 */
package com.obsazo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.elbetor.meccano.mca.UnityPlayerNativeActivity;
import com.obsazo.AndroidHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {

	private Activity activity;

	@Before
	public void startUnity() {
		// The built activity is the one that dialogs, permission requests and started activities
		// are checked on.
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	@After
	public void reset() throws Exception {
		AndroidHost.reset();
	}

	/**
	 * Returns null rather than throwing when nothing has been sent yet.
	 */
	private static String last() {
		List<String> messages = AndroidHost.messages();
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/**
	 * Assumes the latest dialog is an AlertDialog; any other dialog makes the cast fail.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	@Test
	public void clipboardIsReadAndWritten() {
		// With nothing copied yet, the message carries empty text after the colon.
		AndroidBridge.GetClipboard("Receiver", "OnClipboard");
		assertEquals("Receiver.OnClipboard: ", last());

		AndroidBridge.SetCliboardText("label", "Hello from Unity");
		AndroidBridge.GetClipboard("Receiver", "OnClipboard");
		assertEquals("Receiver.OnClipboard: Hello from Unity", last());
	}

	/**
	 * The media store of a device where this app, targeting API 23, keeps legacy storage: the
	 * file path is accepted. Robolectric's own fake refuses it, as it does for newer apps.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Holds the values of the latest insert. It is static because Robolectric builds the
		 * provider itself, so the test reads the values through the class.
		 */
		static ContentValues inserted;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		/**
		 * Returns the given URI with id 1 appended, so the caller gets a non-null result for every
		 * insert.
		 */
		public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 1); }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void transferToCameraRollNeedsStorageAndAnExistingImage() throws Exception {
		// Registers LegacyMediaStore under the media store's authority, so the bridge's inserts
		// reach it.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		File image = File.createTempFile("shot", ".png");

		// Storage is denied here, so even an existing image reports false.
		AndroidBridge.TransferToCameraRoll(image.getPath(), "Receiver", "OnTransfer");
		AndroidHost.answerPermission(activity, false);
		assertEquals("Receiver.OnTransfer: false", last());

		// Permission is granted this time, but the path names no file, so the result is still
		// false.
		AndroidBridge.TransferToCameraRoll(image.getPath() + ".missing", "Receiver", "OnTransfer");
		AndroidHost.answerPermission(activity, true);
		assertEquals("Receiver.OnTransfer: false", last());

		// The permission granted by the previous answer still holds, so this call reports true
		// without a new answer.
		AndroidBridge.TransferToCameraRoll(image.getPath(), "Receiver", "OnTransfer");
		assertEquals("Receiver.OnTransfer: true", last());
		assertEquals(image.getPath(), LegacyMediaStore.inserted.getAsString(MediaStore.Images.ImageColumns.DATA));
		// The expected description matches the app_name string checked in
		// viewUtilsServeOtherJavaCode.
		assertEquals("Unity Android Bridge", LegacyMediaStore.inserted.getAsString(MediaStore.Images.Media.DESCRIPTION));
	}

	@Test
	public void requestPermissionAsksOnlyForMissingOnesAndFailsOnOneDenial() {
		// Two permissions joined by "/" are asked for in a single request, since neither is
		// granted yet.
		AndroidBridge.RequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO, "Receiver", "OnPermission");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestedPermissions.length);
		// Asked while the dialog is open: Android answers with empty arrays.
		AndroidBridge.RequestPermission(Manifest.permission.READ_CONTACTS, "Receiver", "OnContacts");
		// One grant and one denial (0 and -1) make the whole request fail.
		AndroidHost.answerPermission(activity, request, new int[] {0, -1});
		assertEquals("Receiver.OnPermission: false", last());

		AndroidBridge.RequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO, "Receiver", "OnPermission");
		// CAMERA was granted by the earlier answer, so only RECORD_AUDIO is asked for.
		assertEquals("[" + Manifest.permission.RECORD_AUDIO + "]", Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		AndroidHost.answerPermission(activity, true);
		assertEquals("Receiver.OnPermission: true", last());

		AndroidBridge.RequestPermission(Manifest.permission.CAMERA + "/" + Manifest.permission.RECORD_AUDIO, "Receiver", "OnPermission");
		// With both permissions held, the test expects three messages in total at this point.
		assertEquals(3, AndroidHost.messages().size());
	}

	@Test
	public void pauseUnityFollowsTheState() {
		AndroidBridge.PauseUnity(true);
		assertTrue(ViewUtils.IsUnityPaused());
		AndroidBridge.PauseUnity(false);
		assertFalse(ViewUtils.IsUnityPaused());
	}

	@Test
	public void popupsReportTheirButtonsAndStayOneAtATime() {
		AndroidBridge.ShowPopup("Title", "A message", "Close", "OK", "Receiver", "OnPopup");
		// The positive button reports 1 and the negative button reports 0.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Receiver.OnPopup: 1", last());

		AndroidBridge.ShowPopup("Title", "A message", "Close", "OK", "Receiver", "OnPopup");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Receiver.OnPopup: 0", last());

		AndroidBridge.ShowPopup("Title", "A message", "Close", "", "Receiver", "OnPopup");
		// An empty positive label hides the positive button.
		assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		Dialog popup = ShadowDialog.getLatestDialog();

		AndroidBridge.ShowLoadingPopup("Loading");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		// Showing the loading popup closes the open popup, so only one is shown at a time.
		assertFalse(popup.isShowing());

		AndroidBridge.HidePopup();
		assertFalse(loading.isShowing());
	}

	@Test
	public void pickersReportTheChosenValueOrNothing() {
		AndroidBridge.ShowTimePicker("Done", "Cancel", 7, 5, true, "Receiver", "OnTime");
		press(AlertDialog.BUTTON_POSITIVE);
		// Hour 7 and minute 5 are reported zero-padded as 07:05, and cancelling reports empty
		// text.
		assertEquals("Receiver.OnTime: 07:05", last());

		AndroidBridge.ShowTimePicker("Done", "Cancel", 7, 5, true, "Receiver", "OnTime");
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("Receiver.OnTime: ", last());

		AndroidBridge.ShowDatePicker("Done", "Cancel", 2026, 3, 9, 2026, 1, 1, 2026, 12, 31, "Receiver", "OnDate");
		press(AlertDialog.BUTTON_POSITIVE);
		// Year 2026, month 3 and day 9 are reported as 2026-03-09, with month and day zero-padded.
		assertEquals("Receiver.OnDate: 2026-03-09", last());

		AndroidBridge.ShowDatePicker("Done", "Cancel", 2026, 3, 9, -1, 0, 0, -1, 0, 0, "Receiver", "OnDate");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Receiver.OnDate: ", last());
		// Each of the four pickers above sends exactly one message.
		assertEquals(4, AndroidHost.messages().size());

		// Other Java code may pass no callback.
		ViewUtils.ShowTimePicker(activity, "Done", "Cancel", 7, 5, true, null);
		ShadowDialog.getLatestDialog().cancel();
		ViewUtils.ShowDatePicker(activity, "Done", "Cancel", 2026, 3, 9, -1, 0, 0, -1, 0, 0, null);
		press(AlertDialog.BUTTON_NEGATIVE);
		ViewUtils.ShowDatePicker(activity, "Done", "Cancel", 2026, 3, 9, -1, 0, 0, -1, 0, 0, null);
		ShadowDialog.getLatestDialog().cancel();
		AndroidHost.runMainLooper();
	}

	@Test
	public void openFileShowsAFileOrAnEntryOfTheExpansionFile() throws Exception {
		AndroidBridge.SetAndroidOBB(false, "");
		AndroidBridge.OpenFile("/sdcard/manual.pdf", "application/pdf");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file:///sdcard/manual.pdf", view.getDataString());
		assertEquals("application/pdf", view.getType());

		File obb = File.createTempFile("main", ".obb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		zip.putNextEntry(new ZipEntry("assets/readme.txt"));
		zip.write("inside".getBytes("UTF-8"));
		zip.close();
		// With the expansion file on, the path names an entry inside the zip. The intent's data
		// points to a file holding that entry's bytes.
		AndroidBridge.SetAndroidOBB(true, obb.getPath());
		AndroidBridge.OpenFile("assets/readme.txt", "text/plain");
		view = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", view.getType());
		assertEquals("inside", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void versionsComeFromTheManifest() {
		assertEquals("1.0", AndroidBridge.GetVersionName());
		assertEquals("1", AndroidBridge.GetVersionCode());
	}

	@Test
	public void viewUtilsServeOtherJavaCode() throws Exception {
		TextView view = new TextView(activity);
		ViewUtils.ShowView(activity, view);
		// The shown view's parent is expected to be the main layout's second child; hiding it
		// detaches it.
		assertSame(ViewUtils.GetCurrentMainLayout(activity).getChildAt(1), view.getParent());
		ViewUtils.HideView(activity, view);
		assertNull(view.getParent());

		ViewUtils.ShowUnity(false);
		// ShowUnity(false) makes the UnityPlayer's first child invisible.
		assertEquals(View.INVISIBLE, ((UnityPlayer) ViewUtils.GetCurrentMainLayout(activity).getChildAt(0)).getChildAt(0).getVisibility());

		assertEquals("Unity Android Bridge", ViewUtils.GetString(activity, "app_name"));

		final boolean[] ran = new boolean[2];
		// The caller thread blocks in RunOnUIThreadAndJoin until the task has run on the UI
		// thread. Robolectric's main looper runs only when pumped, so the test pumps it up to 50
		// times, waiting up to 100 ms each time. ran[1] copies ran[0] only after the call returns,
		// which proves that the caller waited.
		Thread caller = new Thread(() -> {
			ViewUtils.RunOnUIThreadAndJoin(activity, new Thread(() -> ran[0] = true));
			ran[1] = ran[0];
		});
		caller.start();
		for (int i = 0; i < 50 && caller.isAlive(); i++) {
			AndroidHost.runMainLooper();
			caller.join(100);
		}
		assertTrue("the caller waits for the UI thread", ran[1]);
		// An unknown resource name yields id 0.
		assertEquals(0, ViewUtils.GetResourceId(activity, "missing", ViewUtils.ResourceType.string));

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ViewUtils.GetScreenOrientation(activity));
		ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
		// Rotated by 90 degrees with width 470 over height 320, the display is reported as
		// landscape.
		display.setRotation(Surface.ROTATION_90);
		display.setWidth(470);
		display.setHeight(320);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ViewUtils.GetScreenOrientation(activity));
	}
}
