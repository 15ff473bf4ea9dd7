/*
 * Drives the client bridge against one peripheral that is already connected before each test, and
 * checks what reaches Unity's proxy and what the peripheral's gatt shadow was sent. Reports travel
 * through the main looper, so calls() runs it before the list is read, and written() steps it one
 * task at a time to catch each write in turn. connect() fills calls with the connection's reports,
 * keeps a copy in connectCalls and clears the list, so each test sees only the reports its own
 * steps cause. reset() detaches the peripheral and clears the plug-in's static state.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientDeviceTest {

	private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
	/**
	 * How reports name the device: its name, a comma, then its address. Bridge calls name it by
	 * RemotePeripheral.FULL_NAME instead.
	 */
	private static final String DEVICE = RemotePeripheral.NAME + ", " + RemotePeripheral.ADDRESS;

	private final List<String> calls = new ArrayList<String>();
	private List<String> connectCalls;
	private RemotePeripheral peripheral;

	@Before
	public void connect() {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		peripheral = RemotePeripheral.connected(calls);
		// Copied before the clear below, so connectingReportsTheDeviceOrTheFailure can still check
		// the connection's own report.
		connectCalls = new ArrayList<String>(calls());
		calls.clear();
	}

	@After
	public void reset() throws Exception {
		peripheral.detach();
		AndroidHost.reset();
	}

	private List<String> calls() {
		AndroidHost.runMainLooper();
		return calls;
	}

	/**
	 * Runs the main looper a task at a time and lists what the peripheral received, in order.
	 */
	private List<String> written() {
		List<String> packets = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		byte[] last = null;
		// Checked before each task, so a write the bridge started synchronously is seen first. At
		// most 100 tasks run, which bounds work that posts itself again.
		for (int i = 0; i < 100; i++) {
			byte[] bytes = shadowOf(peripheral.gatt()).getLatestWrittenBytes();
			// Compared by reference: the same array seen again is not counted twice, while a
			// different array counts even if its bytes are equal.
			if (bytes != null && bytes != last) {
				packets.add(BKBluetoothLEUtils.BytesToString(bytes));
				last = bytes;
			}
			if (looper.isIdle()) {
				break;
			}
			looper.runOneTask();
		}
		return packets;
	}

	@Test
	public void connectingReportsTheDeviceOrTheFailure() {
		assertTrue(connectCalls.contains("didConnectToDevice(" + DEVICE + ", " + RemotePeripheral.ADDRESS + ")"));

		BKBluetoothLEClientBridge.ConnnectToDevice("Ghost/11:22:33:44:55:66", false);
		// An unknown device fails with the string exactly as it was passed in, and that failure is
		// the latest report.
		assertEquals("didFailToConnect(Ghost/11:22:33:44:55:66)", calls().get(calls.size() - 1));
	}

	@Test
	public void disconnectingForgetsTheDevice() {
		// Two writes queue up: the first reaches the gatt at once, and the second waits until the
		// looper runs.
		BKBluetoothLEClientBridge.WriteCharacteristic(new byte[] {1}, (byte) 0);
		BKBluetoothLEClientBridge.WriteCharacteristic(new byte[] {2}, (byte) 0);
		peripheral.detach();
		BKBluetoothLEClientBridge.DisonnnectFromDevice(RemotePeripheral.FULL_NAME);

		assertTrue(shadowOf(peripheral.gatt()).isClosed());
		assertFalse(BKBluetoothLEClientBridge.SelectDevice(RemotePeripheral.FULL_NAME));
		// A closed gatt starts no write.
		shadowOf(peripheral.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED);
		// Only the first write reached the peripheral and only it was reported, so the disconnect
		// dropped the queued second one.
		assertEquals("[01]", written().toString());
		assertEquals("[didWriteCharacteristic(true)]", calls().toString());
	}

	@Test
	public void droppedPeerIsReported() {
		peripheral.drop();

		// The drop is reported once, naming the device, and afterwards the device can no longer be
		// selected.
		assertEquals("[deviceWasDisconnected(" + DEVICE + ")]", calls().toString());
		assertFalse(BKBluetoothLEClientBridge.SelectDevice(RemotePeripheral.FULL_NAME));
	}

	@Test
	public void selectionAndListsFollowTheDiscoveredServices() {
		assertFalse(BKBluetoothLEClientBridge.SelectDevice("Ghost/11:22:33:44:55:66"));
		assertTrue(BKBluetoothLEClientBridge.SelectDevice(RemotePeripheral.FULL_NAME));
		assertTrue(BKBluetoothLEClientBridge.SelectService("180D"));
		// 2A38 is not a characteristic of the selected service, so selecting it fails.
		assertFalse(BKBluetoothLEClientBridge.SelectCharacteristic("2A38"));
		assertTrue(BKBluetoothLEClientBridge.SelectCharacteristic("2A37"));
		assertFalse(BKBluetoothLEClientBridge.SelectService("FFFF"));
		// After the failed service selection, 2A37 can no longer be selected either, so the
		// failure left 180D unselected.
		assertFalse(BKBluetoothLEClientBridge.SelectCharacteristic("2A37"));

		// Short forms such as 180D select a service, but lists give each UUID in full and
		// uppercase, followed by "+"-separated numbers. An unknown service lists as an empty
		// string.
		assertEquals(SERVICE.toUpperCase() + "+1", BKBluetoothLEClientBridge.GetServices(RemotePeripheral.FULL_NAME));
		assertEquals(CHARACTERISTIC.toUpperCase() + "+26+17", BKBluetoothLEClientBridge.GetCharacteristicsForService(RemotePeripheral.FULL_NAME, "180D"));
		assertEquals("", BKBluetoothLEClientBridge.GetCharacteristicsForService(RemotePeripheral.FULL_NAME, "FFFF"));
	}

	@Test
	public void writesGoOutOneAtATimeInOrder() {
		BKBluetoothLEClientBridge.WriteCharacteristic(new byte[] {1}, (byte) 0);
		BKBluetoothLEClientBridge.WriteCharacteristic(new byte[] {2}, (byte) 0);
		// Right after the two calls only the first write has reached the gatt; the second is still
		// queued.
		assertEquals("01", BKBluetoothLEUtils.BytesToString(shadowOf(peripheral.gatt()).getLatestWrittenBytes()));

		assertEquals("[01, 02]", written().toString());
		assertEquals("[didWriteCharacteristic(true), didWriteCharacteristic(true)]", calls().toString());

		BKBluetoothLEClientBridge.WriteCharacteristic(new byte[] {3}, (byte) 0);
		BKBluetoothLEClientBridge.WriteCharacteristic(new byte[] {4}, (byte) 0);
		BKBluetoothLEClientBridge.ClearPacketQueue();
		// ClearPacketQueue dropped 04, which was still waiting, while 03 had already gone out.
		assertEquals("[03]", written().toString());
	}

	@Test
	public void readsNotificationsAndDescriptorsReachUnity() {
		peripheral.characteristic.setValue(new byte[] {0x2A});
		BKBluetoothLEClientBridge.ReadCharacteristic();
		// The value comes back as lowercase hex, so 0x2A is reported as 2a.
		assertEquals("[didReceiveCharacteristicMessage(" + DEVICE + ", " + SERVICE + ", " + CHARACTERISTIC + ", 2a)]", calls().toString());

		calls.clear();
		BKBluetoothLEClientBridge.RegisterNotificationCharacteristic(true);
		// Registering writes the bytes 01 00 to the descriptor before any notification is
		// forwarded.
		assertEquals("0100", BKBluetoothLEUtils.BytesToString(shadowOf(peripheral.gatt()).getLatestWrittenBytes()));
		peripheral.notify(new byte[] {0x10, 0x20});
		assertEquals("[didRegisterNotification(" + DEVICE + ", " + SERVICE + ", " + CHARACTERISTIC + ", true), "
				+ "didReceiveCharacteristicMessage(" + DEVICE + ", " + SERVICE + ", " + CHARACTERISTIC + ", 1020)]", calls().toString());

		calls.clear();
		BKBluetoothLEClientBridge.WriteDescriptor("2902", new byte[] {2, 0});
		BKBluetoothLEClientBridge.ReadDescriptor("2902");
		// The short form 2902 names the client characteristic configuration descriptor, which is
		// reported by its full lowercase UUID. The read returns the 02 00 just written.
		assertEquals("[didWriteDescriptor(true), didReceiveDescriptorMessage(" + DEVICE + ", " + SERVICE + ", " + CHARACTERISTIC + ", "
				+ BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR.toString().toLowerCase() + ", 0200)]", calls().toString());
	}

	@Test
	public void rssiIsReadEverySecond() throws Exception {
		shadowOf(peripheral.gatt()).setRssi(-42);
		BKBluetoothLEClientBridge.EnableRSSIUpdate();
		// RSSI is read on a timer, so this polls up to 50 times at 100 ms, five seconds in all,
		// running the looper each time, until the first report arrives.
		for (int i = 0; i < 50 && calls().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Stopped before the assertion, so no later timer read runs into the next test.
		BKBluetoothLEClientBridge.DisableRSSIUpdate();
		assertEquals("didReadRSSIValue(" + DEVICE + ", true, -42)", calls.get(0));
	}

	@Test
	public void fastTransferIsPacedByAcknowledgements() {
		// The 105 bytes hold the values 0 to 104, so each packet's contents show which slice of
		// the file it carries.
		byte[] file = new byte[105];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) i;
		}
		BKBluetoothLEClientBridge.PrepareFastTransfer(file, 0);
		BKBluetoothLEClientBridge.WriteFastCharacteristic((byte) 0x7E);
		List<String> packets = written();
		// Bytes go out in 20-byte packets, with bytes 20 to 39 second. Four leave before an
		// acknowledgement is needed, and progress then reads 66.
		assertEquals(4, packets.size());
		assertEquals(BKBluetoothLEUtils.BytesToString(Arrays.copyOfRange(file, 20, 40)), packets.get(1));
		assertEquals("[onFastTransferUpdate(66)]", progress().toString());

		// A notification starting with the 0x7E passed to WriteFastCharacteristic releases the
		// rest: the last two packets, the final one holding bytes 100 to 104. Progress then
		// reaches 100, and the notification is not passed on as a characteristic message.
		peripheral.notify(new byte[] {0x7E, 2});
		packets = written();
		assertEquals(BKBluetoothLEUtils.BytesToString(Arrays.copyOfRange(file, 100, 105)), packets.get(packets.size() - 1));
		assertEquals(2, packets.size());
		assertEquals("[onFastTransferUpdate(66), onFastTransferUpdate(100)]", progress().toString());
		assertFalse(calls.toString().contains("didReceiveCharacteristicMessage"));
	}

	/**
	 * Keeps only the fast-transfer progress reports, after calls() has run the looper.
	 */
	private List<String> progress() {
		List<String> progress = new ArrayList<String>();
		for (String call : calls()) {
			if (call.startsWith("onFastTransferUpdate")) {
				progress.add(call);
			}
		}
		return progress;
	}
}
