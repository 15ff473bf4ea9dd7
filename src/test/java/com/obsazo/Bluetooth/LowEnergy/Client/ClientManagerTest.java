/*
 * Covers the client manager's life on a Unity activity built fresh for each test, with the client
 * callbacks set to a proxy that records into calls. Each test sets up the phone's Bluetooth
 * through AndroidHost and calls the bridge. It then plays the user's or the system's part: it
 * answers the permission or enable request, broadcasts adapter state, feeds advertisements or
 * fails the scan. calls() runs the main looper first, since reports are posted there, and reset()
 * clears the static client state after each test.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elbetor.meccano.mca.UnityPlayerNativeActivity;
import com.obsazo.AndroidHost;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.RemotePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientManagerTest {

	private final List<String> calls = new ArrayList<String>();
	private Activity activity;

	@Before
	public void startUnity() {
		// Kept because the permission requests and the enable request are made from this activity
		// and answered on it.
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		BKBluetoothLEClientBridge.SetClientManagerCallbacks(AndroidHost.proxy(BKBluetoothLEClientUnityProxy.class, calls));
	}

	@After
	public void reset() throws Exception {
		AndroidHost.reset();
	}

	private List<String> calls() {
		AndroidHost.runMainLooper();
		return calls;
	}

	/**
	 * A running client, scanning once location was granted.
	 */
	private void scanning() {
		AndroidHost.bluetoothPhone(true);
		BKBluetoothLEClientBridge.StartClientManager();
		BKBluetoothLEClientBridge.StartScanning("LOW_LATENCY", "Receiver", "OnScan");
		// StartScanning asked for location first, and granting it lets the scan start. The clear
		// that follows also drops the manager's start report, since calls() runs the looper before
		// the list is emptied.
		AndroidHost.answerPermission(activity, true);
		calls().clear();
	}

	@Test
	public void managerStateFollowsTheAdapter() {
		AndroidHost.bluetoothPhone(true);
		BKBluetoothLEClientBridge.StartClientManager();
		assertEquals("[didChangeManagerState(5)]", calls().toString());

		// The adapter turning off is announced by broadcast, as Android does it. Its report is the
		// second one, after the report from starting.
		Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
		AndroidHost.app().sendBroadcast(off);
		assertEquals("didChangeManagerState(4)", calls().get(1));
	}

	@Test
	public void managerWithoutBluetoothLeIsUnsupported() {
		// bluetoothPhone is never called here, so Bluetooth LE is not declared as a feature.
		BKBluetoothLEClientBridge.StartClientManager();
		assertEquals("[didChangeManagerState(2)]", calls().toString());
	}

	@Test
	public void managerAsksToEnableBluetoothAndReportsTheAnswer() {
		AndroidHost.bluetoothPhone(false);
		BKBluetoothLEClientBridge.StartClientManager();
		// With the adapter off, starting asks Android to enable Bluetooth through an activity for
		// result, and nothing is reported until the answer comes.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertEquals("[]", calls().toString());

		// A refusal, then an acceptance with the adapter switched on in between, each give one
		// state report, in that order.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		shadowOf(AndroidHost.adapter()).setEnabled(true);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("[didChangeManagerState(3), didChangeManagerState(5)]", calls().toString());
	}

	@Test
	public void scanReportsDevicesAfterLocationPermission() {
		scanning();

		new RemotePeripheral().advertise();
		// An advertisement seen while scanning is reported once, with its name and address.
		assertEquals("[didDetectDevice(Robot, " + RemotePeripheral.ADDRESS + ", 590001)]", calls().toString());

		BKBluetoothLEClientBridge.StopScanning();
		// Stopping leaves no scan callback registered.
		assertEquals(0, shadowOf(AndroidHost.adapter().getBluetoothLeScanner()).getScanCallbacks().size());
	}

	@Test
	public void scanFiltersLetOnlyMatchingAdvertisementsThrough() {
		scanning();
		// The third record's 128-bit service UUID, built from the same digits as the filter added
		// further down.
		byte[] uuid128 = BKBluetoothLEUtils.LittleToBigEndian(BKBluetoothLEUtils.StringToBytes("6e400001b5a3f393e0a9e50e24dcca9e"));
		byte[][] records = {
			RemotePeripheral.advertisement("Robot", new byte[] {0x0D, 0x18}, null, null),
			RemotePeripheral.advertisement("Other", new byte[] {0x0F, 0x18}, null, null),
			RemotePeripheral.advertisement("Uart", null, uuid128, null)
		};

		// The name filter lets only Other through; Robot and Uart are advertised too but are not
		// reported.
		BKBluetoothLEClientBridge.AddAcceptedDeviceName("Other");
		advertiseAll(records);
		assertEquals("[didDetectDevice(Other, 00:00:00:00:00:01, )]", calls().toString());

		BKBluetoothLEClientBridge.ClearAcceptedDeviceNames();
		// With the names cleared, the short form matches only the record carrying 0x0D, 0x18;
		// Other's 0x0F, 0x18 does not match.
		BKBluetoothLEClientBridge.AddServiceUUID("180D");
		calls().clear();
		advertiseAll(records);
		assertEquals("[didDetectDevice(Robot, 00:00:00:00:00:00, )]", calls().toString());

		BKBluetoothLEClientBridge.ClearServicesUUID();
		// The previous UUID is cleared first, and the full 128-bit form then matches only Uart.
		BKBluetoothLEClientBridge.AddServiceUUID("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
		calls().clear();
		advertiseAll(records);
		assertEquals("[didDetectDevice(Uart, 00:00:00:00:00:02, )]", calls().toString());
	}

	private static void advertiseAll(byte[][] records) {
		for (int i = 0; i < records.length; i++) {
			// Each address ends in the record's index, 00:00:00:00:00:00 for the first, which
			// works for up to ten records.
			RemotePeripheral.advertise(AndroidHost.adapter().getRemoteDevice("00:00:00:00:00:0" + i), records[i]);
		}
	}

	@Test
	public void refusedLocationSendsFalseToUnity() {
		AndroidHost.bluetoothPhone(true);
		BKBluetoothLEClientBridge.StartClientManager();
		BKBluetoothLEClientBridge.StartScanning("LOW_LATENCY", "Receiver", "OnScan");
		// An interrupted dialog delivers empty arrays; Unity asks again.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
		// The interrupted request sent nothing to Unity, so a second StartScanning asks again, and
		// this time the user denies.
		BKBluetoothLEClientBridge.StartScanning("LOW_LATENCY", "Receiver", "OnScan");
		AndroidHost.answerPermission(activity, false);

		// The denial reaches Unity as one message to the receiver and method given to
		// StartScanning, and no scan was started.
		assertEquals("[Receiver.OnScan: false]", AndroidHost.messages().toString());
		assertEquals(0, shadowOf(AndroidHost.adapter().getBluetoothLeScanner()).getScanCallbacks().size());
	}

	@Test
	public void failingScanTellsUnityScanningStopped() {
		scanning();

		for (ScanCallback callback : shadowOf(AndroidHost.adapter().getBluetoothLeScanner()).getScanCallbacks()) {
			// Every registered callback fails, and the client reports a single state change.
			callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		}
		assertEquals("[didChangeManagerState(0)]", calls().toString());
	}

	@Test
	public void destroyedClientIsBuiltAnew() {
		List<String> oldCalls = new ArrayList<String>();
		// This peripheral reports into its own list, so anything the rebuilt client still sent to
		// it would show there.
		RemotePeripheral peripheral = RemotePeripheral.connected(oldCalls);
		peripheral.detach();
		AndroidHost.runMainLooper();
		oldCalls.clear();

		BKBluetoothLEClientBridge.DestroyClientInstance();
		assertFalse(BKBluetoothLEClient.IsRunning());
		// Destroying stops the client and disconnects the gatt it held.
		assertFalse(shadowOf(peripheral.gatt()).isConnected());

		BKBluetoothLEClientBridge.StartClientManager();
		AndroidHost.runMainLooper();
		// The new client sends nothing to the old list and knows no services of the old device.
		assertEquals("[]", oldCalls.toString());
		assertEquals("", BKBluetoothLEClientBridge.GetServices(RemotePeripheral.FULL_NAME));
	}
}
