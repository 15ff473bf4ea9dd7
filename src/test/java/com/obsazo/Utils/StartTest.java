/*
 * Robolectric tests of app startup. The permission-check launcher asks for storage read access and
 * then starts the Unity native activity whatever the answer, or starts it at once if access is
 * already granted. Both Unity activities put a UnityPlayer and a RelativeLayout overlay in the
 * content frame and pass location-permission answers to a callback. Destroying the native activity
 * removes the Bluetooth state receiver that the client manager registered.
 */
package com.obsazo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elbetor.meccano.mca.UnityPlayerActivity;
import com.elbetor.meccano.mca.UnityPlayerNativeActivity;
import com.obsazo.AndroidHost;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClientBridge;
import com.obsazo.Utils.Activities.PermissionCheckActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void reset() throws Exception {
		// Runs after every test so that state set through AndroidHost in one test does not carry
		// into the next.
		AndroidHost.reset();
	}

	@Test
	public void launcherAsksForStorageThenStartsUnityWhateverTheAnswer() {
		PermissionCheckActivity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		// Before any answer, the started intent carries no component, so Unity has not been
		// launched yet.
		assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity().getComponent());

		// A refusal is the harder case: Unity must still start and the launcher must finish.
		AndroidHost.answerPermission(launcher, false);

		assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(AndroidHost.app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void launcherWithStorageGrantedStartsUnityAtOnce() {
		shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PermissionCheckActivity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();

		// With both storage permissions already granted, no request is made at all.
		assertNull(shadowOf(launcher).getLastRequestedPermission());
		assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(AndroidHost.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unityActivitiesLayTheOverlayAndForwardLocationResults() {
		// Both Unity activity classes go through the same checks.
		for (Class<? extends Activity> type : new Class[] {UnityPlayerNativeActivity.class, UnityPlayerActivity.class}) {
			Activity activity = Robolectric.buildActivity(type).setup().get();
			FrameLayout content = ViewUtils.GetCurrentMainLayout(activity);
			// The Unity view must be child 0 and the overlay child 1, so the overlay is drawn
			// above the game.
			assertTrue(content.getChildAt(0) instanceof UnityPlayer);
			assertTrue(content.getChildAt(1) instanceof RelativeLayout);

			final List<String> answers = new ArrayList<String>();
			BKBluetoothLEUtils.RequestLocationPermission(activity, new BKBluetoothLEUtils.CallBack() {
				public void callBack(String result) {
					answers.add(result);
				}
			});
			AndroidHost.answerPermission(activity, false);
			// The refusal must reach the callback exactly once, as the string "false".
			assertEquals("[false]", answers.toString());
		}
	}

	@Test
	public void unityActivityUnregistersTheBluetoothReceiverWhenDestroyed() {
		AndroidHost.bluetoothPhone(true);
		ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		// The client manager is started after setup, so its state receiver exists before the
		// activity is torn down.
		BKBluetoothLEClientBridge.StartClientManager();
		assertTrue(hasStateReceiver());

		// Steps the activity through pause and stop to destroy, the order Android uses, before
		// checking the receiver.
		controller.pause().stop().destroy();

		assertFalse(hasStateReceiver());
	}

	/**
	 * Matches on the ACTION_STATE_CHANGED filter action rather than the receiver class, so any
	 * receiver on the application with that action counts.
	 */
	private static boolean hasStateReceiver() {
		for (ShadowApplication.Wrapper wrapper : shadowOf(AndroidHost.app()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				return true;
			}
		}
		return false;
	}
}
