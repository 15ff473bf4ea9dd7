/*
 * Tests the server side of the Bluetooth LE bridge under Robolectric by driving
 * BKBluetoothLEServerBridge's static methods and playing remote centrals through RemoteCentral.
 * Each test starts a Unity activity and routes the server's Unity callbacks into the calls list
 * through a proxy built by AndroidHost. What the server sends over the air shows up in
 * RemoteCentral.air. calls() runs the main looper before returning the list, so callbacks posted
 * to the main thread are counted. serving() builds the common running server and clears whatever
 * its setup reported.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Intent;
import android.os.ParcelUuid;

import com.elbetor.meccano.mca.UnityPlayerNativeActivity;
import com.obsazo.AndroidHost;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * The full UUID strings that the callbacks report for the short ids 180D and 2A37, as the
	 * expected call strings show.
	 */
	private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";

	/**
	 * Filled by the Unity proxy set in startUnity; JUnit builds a new test instance for each test,
	 * so each test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<String>();
	private Activity activity;

	@Before
	public void startUnity() {
		// The activity is the one that permission and enable-Bluetooth requests are started from
		// and answered on.
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		// The callbacks are set before any server call, so every callback from the test's own
		// calls lands in calls.
		BKBluetoothLEServerBridge.SetServerManagerCallbacks(AndroidHost.proxy(BKBluetoothLEServerUnityProxy.class, calls));
	}

	@After
	public void reset() throws Exception {
		// Cleanup is left to AndroidHost.reset, which runs after every test, including failed
		// ones.
		AndroidHost.reset();
	}

	/**
	 * Callbacks posted to the main looper appear only once it runs, so reading the field directly
	 * could miss them.
	 */
	private List<String> calls() {
		AndroidHost.runMainLooper();
		return calls;
	}

	/**
	 * A running server with location granted, serving 180D with 2A37 (read, write, notify) and
	 * 2A38 (read only), advertising, on the air.
	 */
	private void serving() throws Exception {
		// Location is granted before StartAdvertisement, so advertising starts without a
		// permission prompt.
		AndroidHost.bluetoothPhone(true);
		shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BKBluetoothLEServerBridge.StartServerManager();
		BKBluetoothLEServerBridge.AddService("180D", true);
		BKBluetoothLEServerBridge.AddCharacteristicForService("2A37", "180D", "PROPERTY_READ:PROPERTY_WRITE:PROPERTY_NOTIFY", "PERMISSION_READ:PERMISSION_WRITE");
		BKBluetoothLEServerBridge.AddCharacteristicForService("2A38", "180D", "PROPERTY_READ", "PERMISSION_READ");
		// openAir reads the gattServer field, so it must follow StartServerManager; it also
		// empties air before the advertisement starts.
		RemoteCentral.openAir();
		BKBluetoothLEServerBridge.StartAdvertisement("Robot", "LOW_LATENCY", "Receiver", "OnAdvertise");
		// Clearing after the looper has run drops the setup's own callbacks, so each test sees
		// only what it triggers.
		calls().clear();
	}

	@Test
	public void managerIsOnWithTheAdapterOnAndUnsupportedWithoutBluetoothLe() {
		// The first start runs before AndroidHost.bluetoothPhone(true) and the second after it;
		// the test expects state 2 and then state 5, in that order.
		BKBluetoothLEServerBridge.StartServerManager();
		AndroidHost.bluetoothPhone(true);
		BKBluetoothLEServerBridge.StartServerManager();
		assertEquals("[didChangeManagerState(2), didChangeManagerState(5)]", calls().toString());
		assertNotNull(RemoteCentral.server());
	}

	@Test
	public void managerAsksToEnableBluetoothAndAdvertisesOnceEnabled() {
		// With the adapter off, StartServerManager starts an ACTION_REQUEST_ENABLE activity for a
		// result instead of reporting the manager as on.
		AndroidHost.bluetoothPhone(false);
		BKBluetoothLEServerBridge.StartServerManager();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// A cancelled answer is given first, then the adapter is turned on and an OK answer
		// follows; the expected list checks the states reported through this sequence, then the
		// advertising result.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		shadowOf(AndroidHost.adapter()).setEnabled(true);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		// Location is granted here, so the StartAdvertisement below needs no permission answer to
		// report true.
		shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BKBluetoothLEServerBridge.AddService("180D", true);
		BKBluetoothLEServerBridge.StartAdvertisement("Robot", "LOW_LATENCY", "Receiver", "OnAdvertise");
		assertEquals("[didChangeManagerState(3), didChangeManagerState(5), didStartAdvertising(true)]", calls().toString());
	}

	@Test
	public void advertisingServesTheDatabaseUnderTheGivenName() throws Exception {
		AndroidHost.bluetoothPhone(true);
		BKBluetoothLEServerBridge.StartServerManager();
		BKBluetoothLEServerBridge.AddService("180D", true);
		BKBluetoothLEServerBridge.AddService("180F", true);
		// 1801 is added with false, while 180D and 180F are added with true; all three still end
		// up in the database, as the count of 3 below shows.
		BKBluetoothLEServerBridge.AddService("1801", false);
		BKBluetoothLEServerBridge.AddCharacteristicForService("2A37", "180D", "PROPERTY_NOTIFY", "PERMISSION_READ");
		BKBluetoothLEServerBridge.AddCharacteristicForService("2A19", "180F", "PROPERTY_READ", "PERMISSION_READ");
		// FFFF was never added, so this characteristic has no service to join and adds no service
		// of its own.
		BKBluetoothLEServerBridge.AddCharacteristicForService("2A38", "FFFF", "PROPERTY_READ", "PERMISSION_READ");
		BKBluetoothLEServerBridge.SetAdvertisingData("0", "TX_POWER_HIGH", true, 0x59, new byte[] {1, 2});

		BKBluetoothLEServerBridge.StartAdvertisement("Robot", "LOW_LATENCY", "Receiver", "OnAdvertise");
		// Location was not granted, so advertising waits on this answer; granting it leads to
		// didStartAdvertising(true).
		AndroidHost.answerPermission(activity, true);

		assertEquals("didStartAdvertising(true)", calls().get(calls.size() - 1));
		assertEquals(3, RemoteCentral.server().getServices().size());
		// Only the characteristic with PROPERTY_NOTIFY gets a client configuration descriptor; the
		// read-only 2A19 gets none.
		assertNotNull(RemoteCentral.characteristic("180D", "2A37").getDescriptor(BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR));
		assertNull(RemoteCentral.characteristic("180F", "2A19").getDescriptor(BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR));
		AdvertiseData data = shadowOf(AndroidHost.adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
		// Of the three services, only 180F is expected in the advertised service list.
		assertEquals(Arrays.asList(new ParcelUuid(BKBluetoothLEUtils.GetValidUUID("180F"))), data.getServiceUuids());
		assertEquals("0102", BKBluetoothLEUtils.BytesToString(data.getManufacturerSpecificData().get(0x59)));
		assertTrue(data.getIncludeDeviceName());
		// The advertisement includes the device name, so the adapter itself is renamed to the name
		// given to StartAdvertisement.
		assertEquals("Robot", AndroidHost.adapter().getName());

		BKBluetoothLEServerBridge.StopAdvertisement();
		assertEquals(0, shadowOf(AndroidHost.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

		// After ClearServices, advertising again serves an empty database.
		BKBluetoothLEServerBridge.ClearServices();
		BKBluetoothLEServerBridge.StartAdvertisement("Robot", "LOW_LATENCY", "Receiver", "OnAdvertise");
		assertEquals(0, RemoteCentral.server().getServices().size());
	}

	@Test
	public void advertisingAgainReplacesTheRunningAdvertisementWithTheNewSettings() throws Exception {
		serving();
		// The timeout arrives as the string "15000" and is expected in advSettings as the number
		// 15000.
		BKBluetoothLEServerBridge.SetAdvertisingData("15000", "TX_POWER_HIGH", true, 0x59, null);
		BKBluetoothLEServerBridge.StartAdvertisement("Lantern", "LOW_LATENCY", "Receiver", "OnAdvertise");
		AdvertiseSettings settings = ReflectionHelpers.getField(BKBluetoothLEServer.getInstance(), "advSettings");
		assertEquals(15000, settings.getTimeout());

		BKBluetoothLEServerBridge.StopAdvertisement();
		// A count of 0 after one stop shows that the second StartAdvertisement replaced the first
		// request instead of adding to it.
		assertEquals(0, shadowOf(AndroidHost.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
	}

	@Test
	public void refusedLocationSendsFalseToUnity() {
		AndroidHost.bluetoothPhone(true);
		BKBluetoothLEServerBridge.StartServerManager();
		BKBluetoothLEServerBridge.StartAdvertisement("Robot", "LOW_LATENCY", "Receiver", "OnAdvertise");
		// A refusal sends false to the given receiver and method, and no advertising request is
		// made.
		AndroidHost.answerPermission(activity, false);

		assertEquals("[Receiver.OnAdvertise: false]", AndroidHost.messages().toString());
		assertEquals(0, shadowOf(AndroidHost.adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
	}

	@Test
	public void readsAreAnsweredAndReported() throws Exception {
		serving();
		RemoteCentral central = new RemoteCentral("11:22:33:44:55:01");
		// false sets the value without notifying, so air holds only the read responses.
		BKBluetoothLEServerBridge.SetValueAndNotifyAll("180D", "2A37", new byte[] {7, 8}, false);

		// With the stored value 0708, offset 0 answers 0708 and offset 1 answers the tail 08.
		// Offset 3 lies past the two bytes, so it gets GATT_INVALID_OFFSET and is not reported to
		// Unity. Each reported read carries the full value and its offset.
		central.read(RemoteCentral.characteristic("180D", "2A37"), 0);
		central.read(RemoteCentral.characteristic("180D", "2A37"), 1);
		central.read(RemoteCentral.characteristic("180D", "2A37"), 3);

		assertEquals("[response " + BluetoothGatt.GATT_SUCCESS + " 0708, response " + BluetoothGatt.GATT_SUCCESS + " 08, response " + BluetoothGatt.GATT_INVALID_OFFSET + " 0708]", RemoteCentral.air.toString());
		assertEquals("[didReadValue(true, 11:22:33:44:55:01, " + SERVICE + ", " + CHARACTERISTIC + ", 0708, 0), "
				+ "didReadValue(true, 11:22:33:44:55:01, " + SERVICE + ", " + CHARACTERISTIC + ", 0708, 1)]", calls().toString());
	}

	@Test
	public void writesAreCheckedAnsweredAndReported() throws Exception {
		serving();
		RemoteCentral central = new RemoteCentral("11:22:33:44:55:01");
		BluetoothGattCharacteristic writable = RemoteCentral.characteristic("180D", "2A37");

		central.write(writable, false, 0, new byte[] {1});
		// 2A38 is read only, so this write is answered with GATT_WRITE_NOT_PERMITTED, echoing 02,
		// and is not reported to Unity.
		central.write(RemoteCentral.characteristic("180D", "2A38"), false, 0, new byte[] {2});
		assertEquals("[response " + BluetoothGatt.GATT_SUCCESS + " 01, response " + BluetoothGatt.GATT_WRITE_NOT_PERMITTED + " 02]", RemoteCentral.air.toString());
		assertEquals("01", BKBluetoothLEUtils.BytesToString(writable.getValue()));
		assertEquals("[didWriteValue(11:22:33:44:55:01, " + SERVICE + ", " + CHARACTERISTIC + ", 01, 0)]", calls().toString());

		calls.clear();
		// Prepared writes are held back: neither is reported to Unity and the stored value stays
		// 01 until the central executes them.
		central.write(writable, true, 0, new byte[] {3});
		central.write(writable, true, 1, new byte[] {4});
		assertEquals("[]", calls().toString());
		assertEquals("01", BKBluetoothLEUtils.BytesToString(writable.getValue()));

		// Executing reports each queued write in arrival order, with its own offset: 03 at 0, then
		// 04 at 1.
		central.execute();
		assertEquals("[didWriteValue(11:22:33:44:55:01, " + SERVICE + ", " + CHARACTERISTIC + ", 03, 0), "
				+ "didWriteValue(11:22:33:44:55:01, " + SERVICE + ", " + CHARACTERISTIC + ", 04, 1)]", calls().toString());
	}

	@Test
	public void subscriptionsAreReported() throws Exception {
		serving();
		RemoteCentral central = new RemoteCentral("11:22:33:44:55:01");

		// The value 0100 subscribes and 0000 unsubscribes; each write is reported as a separate
		// callback.
		central.configure(RemoteCentral.characteristic("180D", "2A37"), new byte[] {1, 0});
		central.configure(RemoteCentral.characteristic("180D", "2A37"), new byte[] {0, 0});

		assertEquals("[didSubscribeClient(11:22:33:44:55:01, " + SERVICE + ", " + CHARACTERISTIC + "), "
				+ "didUnsubscribeClient(11:22:33:44:55:01, " + SERVICE + ", " + CHARACTERISTIC + ")]", calls().toString());
	}

	@Test
	public void notificationsGoToSubscribersOneAtATime() throws Exception {
		serving();
		RemoteCentral first = new RemoteCentral("11:22:33:44:55:01");
		RemoteCentral second = new RemoteCentral("11:22:33:44:55:02");
		RemoteCentral stranger = new RemoteCentral("11:22:33:44:55:03");
		first.configure(RemoteCentral.characteristic("180D", "2A37"), new byte[] {1, 0});
		second.configure(RemoteCentral.characteristic("180D", "2A37"), new byte[] {1, 0});
		// The configure writes ask for responses, which land in air, so air is cleared to leave
		// only notifications.
		RemoteCentral.air.clear();

		BKBluetoothLEServerBridge.SetValueAndNotifyAll("180D", "2A37", new byte[] {1}, true);
		AndroidHost.runMainLooper();
		// Only the first subscriber is sent the notification; the second is sent one only after
		// the first acknowledges.
		assertEquals("[notify 11:22:33:44:55:01 01]", RemoteCentral.air.toString());
		first.acknowledge();
		AndroidHost.runMainLooper();
		assertEquals("[notify 11:22:33:44:55:01 01, notify 11:22:33:44:55:02 01]", RemoteCentral.air.toString());
		second.acknowledge();

		RemoteCentral.air.clear();
		// The central at ...03 never subscribed, so this notification sends nothing, while the one
		// to ...02 goes out.
		BKBluetoothLEServerBridge.NotifyDevice("11:22:33:44:55:03", "180D", "2A37", new byte[] {2});
		BKBluetoothLEServerBridge.NotifyDevice("11:22:33:44:55:02", "180D", "2A37", new byte[] {3});
		AndroidHost.runMainLooper();
		second.acknowledge();
		assertTrue(BKBluetoothLEServerBridge.SelectService("180D"));
		assertTrue(BKBluetoothLEServerBridge.SelectCharacteristic("2A37"));
		// SelectDevice returns false for the address that never subscribed and true for a
		// subscriber.
		assertFalse(BKBluetoothLEServerBridge.SelectDevice(stranger.device.getAddress()));
		assertTrue(BKBluetoothLEServerBridge.SelectDevice(first.device.getAddress()));
		BKBluetoothLEServerBridge.NotifyDevice(new byte[] {4});
		AndroidHost.runMainLooper();
		first.acknowledge();
		// Each of these sends waits for the previous acknowledgement. The second central's copy of
		// 05 would follow the first's acknowledgement, which never comes, so air ends with the
		// first's 05.
		BKBluetoothLEServerBridge.SetValueAndNotifyAll(new byte[] {5}, true);
		AndroidHost.runMainLooper();
		assertEquals("[notify 11:22:33:44:55:02 03, notify 11:22:33:44:55:01 04, notify 11:22:33:44:55:01 05]", RemoteCentral.air.toString());
	}

	@Test
	public void anUnsubscribedCentralGetsNoneOfItsQueuedNotifications() throws Exception {
		serving();
		RemoteCentral first = new RemoteCentral("11:22:33:44:55:01");
		// Both centrals subscribe, and notifying sends 55 to the first while the second waits in
		// the queue.
		first.configure(RemoteCentral.characteristic("180D", "2A37"), new byte[] {1, 0});
		new RemoteCentral("11:22:33:44:55:02").configure(RemoteCentral.characteristic("180D", "2A37"), new byte[] {1, 0});
		BKBluetoothLEServerBridge.SetValueAndNotifyAll("180D", "2A37", new byte[] {0x55}, true);
		AndroidHost.runMainLooper();

		// Android hands each callback a new object for the central.
		new RemoteCentral(ShadowBluetoothDevice.newInstance("11:22:33:44:55:02")).configure(RemoteCentral.characteristic("180D", "2A37"), new byte[] {0, 0});
		// Clearing here leaves in air only what the first central's acknowledgement triggers,
		// which is expected to be nothing.
		RemoteCentral.air.clear();
		first.acknowledge();
		AndroidHost.runMainLooper();
		assertEquals("[]", RemoteCentral.air.toString());
	}

	@Test
	public void destroyedServerIsBuiltAnew() throws Exception {
		serving();
		BKBluetoothLEServer old = BKBluetoothLEServer.getInstance();

		// After destruction IsRunning is false, and StartServerManager builds a new instance
		// instead of reusing the old one.
		BKBluetoothLEServerBridge.DestroyServerInstance();
		assertFalse(BKBluetoothLEServer.IsRunning());
		BKBluetoothLEServerBridge.StartServerManager();

		assertTrue(old != BKBluetoothLEServer.getInstance());
		// Neither destroying nor restarting is expected to send any callback to Unity.
		assertEquals("[]", calls().toString());
	}
}
